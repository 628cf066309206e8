/*
 * Enumerates two scratch-directory choices, each pairing a stable numeric id with a filesystem
 * path and a message key for its display label, as MessageKeyedEnum requires.
 */
package com.ralreza.server.partner;

import com.ralreza.util.MessageKeyedEnum;

public enum ClamAVTempDir implements MessageKeyedEnum<ClamAVTempDir> {
    SYSTEM_DEFAULT(0, "/tmp", "CLAM_EV_TEMP_DIR_SYSTEM_DIRECTORY"),
    RAM_DISK(1, "/mnt/ramdisk", "CLAM_EV_TEMP_DIR_RAM_DISK");

    private final int _id;
    private final String _directory;
    private final String _messageKey;

    ClamAVTempDir(int id, String directory, String messageKey) {
        _id = id;
        _directory = directory;
        _messageKey = messageKey;
    }

    public String getDirectory() {
        return _directory;
    }

    @Override
    public int getId() {
        return _id;
    }

    @Override
    public String getMessageKey() {
        return _messageKey;
    }

    /**
     * Identity comparison is enough because enum constants are singletons.
     */
    public boolean isRamDisk() {
        return RAM_DISK == this;
    }
}

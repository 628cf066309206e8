/*
 * Event whose source is the backup file that was written; getBackupFile returns that source as a
 * File.
 */
package com.ralreza.server.repository;

import java.io.File;
import java.util.EventObject;

/**
 * Sent to the {@link BackupEventListener}s after {@link BackupManager} has written a backup; the
 * source is the backup file.
 */
public class BackupEvent extends EventObject
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    public BackupEvent(File backupFile)
    {
        // EventObject rejects a null source with IllegalArgumentException, so every event names a
        // file.
        super(backupFile);
    }

    /**
     * Returns the backup file that was written.
     */
    public File getBackupFile()
    {
        return (File) getSource();
    }
}

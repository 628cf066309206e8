/*
 * A FileFilter for directory listings that keeps regular files whose names start with
 * SecurityWorldManager.KEY_FILE_PREFIX followed by a key store id. The no-argument form uses an
 * empty id and so matches every key file.
 */
package com.ralreza.server.security.hsm.nfast;

import java.io.File;
import java.io.FileFilter;

/**
 * Selects the nCipher key files ("key_jcecsp_..." in the local key management data), all of them
 * or those of one key store.
 */
public final class NfastAliasFilter implements FileFilter {

    private final String prefix;

    /**
     * Selects all key files.
     */
    public NfastAliasFilter() {
        this("");
    }

    /**
     * Selects the key files of one key store.
     *
     * @param keystoreId the id of the key store, as written in its key store file
     */
    public NfastAliasFilter(final String keystoreId) {
        // The id is trimmed, so stray whitespace from the key store file does not stop matches.
        // keystoreId must not be null.
        prefix = SecurityWorldManager.KEY_FILE_PREFIX + keystoreId.trim();
    }

    @Override
    public boolean accept(final File file) {
        // Directories are rejected even when their names match.
        return file.isFile() && file.getName().startsWith(prefix);
    }
}

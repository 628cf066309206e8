/*
 * Supplies a key store's password protection and the streams to read and write it, both on the
 * same file. A missing file yields a null input stream, which KeyStore.load accepts to start an
 * empty store; the output stream overwrites the file.
 */
package com.ralreza.server.security.pki;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;

/**
 * Loads a key store from a file and saves it to the same file.
 */
public class FsLoadStoreParameter implements KeyStoreLoadParameter {

    private final File file;
    private final KeyStore.PasswordProtection protection;

    /**
     * @param file the key store file
     * @param password the key store password, or <b>null</b>
     */
    public FsLoadStoreParameter(File file, char[] password) {
        this.file = file;
        // A null password leaves no protection parameter at all, rather than one that wraps null.
        this.protection = password == null ? null : new KeyStore.PasswordProtection(password);
    }

    /**
     * Returns the key store file.
     */
    public File getFile() {
        return file;
    }

    @Override
    public KeyStore.PasswordProtection getProtectionParameter() {
        return protection;
    }

    /**
     * Returns a stream on the file, or <b>null</b> if the file does not exist yet.
     */
    @Override
    public InputStream getInputStream() throws IOException {
        return file.exists() ? new FileInputStream(file) : null;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // FileOutputStream truncates an existing file as soon as it opens, so it should be opened
        // only when the new contents are ready to write.
        return new FileOutputStream(file);
    }
}

package com.ralreza.server.security.pki;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;

/**
 * Where a key store is loaded from and saved to, and the password that protects it.
 */
public interface KeyStoreLoadParameter extends KeyStore.LoadStoreParameter {

    /**
     * Returns the password protection of the key store, or <b>null</b>.
     */
    @Override
    KeyStore.PasswordProtection getProtectionParameter();

    /**
     * Returns the stream the key store is read from, or <b>null</b> for an empty key store.
     */
    InputStream getInputStream() throws IOException;

    /**
     * Returns the stream the key store is written to, or <b>null</b> if it is not saved.
     */
    OutputStream getOutputStream() throws IOException;
}

/*
 * Holds the streams and password a caller hands to key store loading and saving. It neither opens
 * nor closes the streams, so their owner must close them. Each getter returns the same object on
 * every call, so a stream that has been read once stays consumed.
 */
package com.ralreza.server.security.pki;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;

/**
 * Loads a key store from a stream (or from bytes) and saves it to a stream.
 */
public class StreamLoadParameter implements KeyStoreLoadParameter {

    private final InputStream in;
    private final OutputStream out;
    private final KeyStore.PasswordProtection protection;

    /**
     * @param in the stream to read from, or <b>null</b>
     * @param out the stream to write to, or <b>null</b>
     * @param password the key store password, or <b>null</b>
     */
    public StreamLoadParameter(InputStream in, OutputStream out, char[] password) {
        this.in = in;
        this.out = out;
        // A null password gives a null protection parameter, not a PasswordProtection that wraps
        // null.
        this.protection = password == null ? null : new KeyStore.PasswordProtection(password);
    }

    /**
     * @param bytes the encoded key store to read, or <b>null</b>
     * @param out the stream to write to, or <b>null</b>
     * @param password the key store password, or <b>null</b>
     */
    public StreamLoadParameter(byte[] bytes, OutputStream out, char[] password) {
        // ByteArrayInputStream wraps the array without copying it, so changes made to the bytes
        // before the store is read show up in what is read.
        this(bytes == null ? null : new ByteArrayInputStream(bytes), out, password);
    }

    @Override
    public KeyStore.PasswordProtection getProtectionParameter() {
        return protection;
    }

    @Override
    public InputStream getInputStream() {
        return in;
    }

    @Override
    public OutputStream getOutputStream() {
        return out;
    }
}

/*
 * Closes the wrapped stream as soon as its end is read, and answers every later read with -1. This
 * releases the stream even when the reader never calls close.
 */
package com.ralreza.server.listener.sftp;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream handed to a reader that may not close it: the wrapped stream is closed as soon as its
 * end is read.
 */
public class InputStreamWrapper extends FilterInputStream {

    private boolean closed;

    /**
     * @param in the wrapped stream
     */
    public InputStreamWrapper(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        // Once closed, reads return -1 without touching the wrapped stream.
        int result = closed ? -1 : super.read();
        if (result < 0) {
            close();
        }
        return result;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // A zero-length read returns 0, not -1, so it does not close the stream.
        int result = closed ? -1 : super.read(b, off, len);
        if (result < 0) {
            close();
        }
        return result;
    }

    @Override
    public void close() throws IOException {
        // The flag makes repeated close calls close the wrapped stream only once.
        if (!closed) {
            closed = true;
            super.close();
        }
    }
}

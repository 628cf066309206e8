/*
 * Writes bytes to a domain socket's file descriptor through a native call and loops until every
 * byte is out; closing shuts down only the output side.
 */
package com.ralreza.util.comm;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes to the file descriptor of a {@link DomainSocketImpl} through the same native library.
 */
public class DomainSocketOutputStream extends OutputStream {

    private final DomainSocketImpl socket;

    DomainSocketOutputStream(DomainSocketImpl socket) {
        this.socket = socket;
    }

    @Override
    public void write(int b) throws IOException {
        // Single-byte writes reuse the array path, and only the low eight bits of the int are
        // sent.
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Checks the range before native code sees it, in the same form as the input stream.
        if (off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        }
        int written = 0;
        while (written < len) {
            // Each call continues after the bytes already written: for 100 bytes where the first
            // call writes 60, the second starts at off + 60 with 40 left.
            written += nativeWrite(socket.getFd(), b, off + written, len - written);
        }
    }

    /**
     * Shuts down the output side of the socket.
     */
    @Override
    public void close() throws IOException {
        socket.shutdownOutput();
    }

    /**
     * @return The number of bytes written.
     */
    private static native int nativeWrite(int fd, byte[] b, int off, int len) throws IOException;
}

/*
 * Reads bytes from a domain socket's file descriptor through a native call, checking the arguments
 * in Java first; closing shuts down only the input side.
 */
package com.ralreza.util.comm;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads from the file descriptor of a {@link DomainSocketImpl} through the same native library.
 */
public class DomainSocketInputStream extends InputStream {

    private final DomainSocketImpl socket;

    DomainSocketInputStream(DomainSocketImpl socket) {
        this.socket = socket;
    }

    @Override
    public int read() throws IOException {
        // The single-byte read goes through the array read, so all reads share one native path.
        byte[] one = new byte[1];
        int n = read(one, 0, 1);
        return n <= 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // Bad offsets and lengths are rejected before they reach native code; writing the test as
        // len > b.length - off avoids the overflow that off + len could produce.
        if (off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        }
        // A zero-length request returns 0 without touching the socket, as the InputStream contract
        // asks.
        if (len == 0) {
            return 0;
        }
        return nativeRead(socket.getFd(), b, off, len);
    }

    /**
     * Shuts down the input side of the socket.
     */
    @Override
    public void close() throws IOException {
        socket.shutdownInput();
    }

    /**
     * @return The number of bytes read, or -1 at the end of the stream.
     */
    private static native int nativeRead(int fd, byte[] b, int off, int len) throws IOException;
}

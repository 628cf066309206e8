/*
 * Wraps a non-blocking Unix domain socket channel in blocking streams. Reads and writes loop on
 * the channel and, when it makes no progress, wait on a selector for readiness. Reads and writes
 * each have their own selector, key and lock, so one thread can read while another writes without
 * sharing selector state. Only the read wait is bounded by the timeout, and it ends in
 * SocketTimeoutException; closing either stream closes the whole connection.
 */
package com.ralreza.util.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * One connection over a local (Unix domain) socket, either opened to a socket path or handed out
 * by {@link ServerSocketWrapper#accept()}. Reads wait at most the timeout set with
 * {@link #setTimeout(int)} and then fail with {@link SocketTimeoutException}.
 */
public class SocketConnection {

    private final SocketChannel channel;

    private final Selector selector;

    /**
     * Registered with no interest; await enables the wanted operation only for the length of a
     * wait.
     */
    private final SelectionKey key;

    private final Selector writeSelector;

    private final SelectionKey writeKey;

    private final Object readLock = new Object();

    private final Object writeLock = new Object();

    /**
     * Volatile, so a timeout set from another thread applies to the next read wait.
     */
    private volatile int timeoutMillis;

    /**
     * Connects to the socket at the given path.
     *
     * @param path The file system path of the listening socket.
     * @throws IOException If no socket listens there.
     */
    public SocketConnection(String path) throws IOException {
        this(openChannel(path));
    }

    SocketConnection(SocketChannel channel) throws IOException {
        this.channel = channel;
        try {
            // A channel must be non-blocking before it can be registered with a selector; the
            // streams rebuild blocking behaviour on top of it.
            channel.configureBlocking(false);
            selector = Selector.open();
            key = channel.register(selector, 0);
            writeSelector = Selector.open();
            writeKey = channel.register(writeSelector, 0);
        } catch (IOException e) {
            // On failed setup the channel is closed here, because no caller will ever get a
            // reference to it.
            channel.close();
            throw e;
        }
    }

    private static SocketChannel openChannel(String path) throws IOException {
        SocketChannel channel = SocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            channel.connect(UnixDomainSocketAddress.of(path));
            return channel;
        } catch (IOException | RuntimeException e) {
            channel.close();
            throw e;
        }
    }

    /**
     * @param timeoutMillis The longest time a read waits for data; 0 waits without limit.
     */
    public void setTimeout(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                int n = read(one, 0, 1);
                // Masking the byte to 0..255 keeps it apart from -1, the end-of-stream signal.
                return n < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // The wrapped buffer covers only b[off..off+len), so the channel reads into
                // exactly that range; a bad range makes ByteBuffer.wrap throw
                // IndexOutOfBoundsException.
                return SocketConnection.this.read(ByteBuffer.wrap(b, off, len));
            }

            @Override
            public void close() throws IOException {
                // Closing the input stream closes the whole connection, its output included.
                SocketConnection.this.close();
            }
        };
    }

    public OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                SocketConnection.this.write(ByteBuffer.wrap(b, off, len));
            }

            @Override
            public void close() throws IOException {
                SocketConnection.this.close();
            }
        };
    }

    private int read(ByteBuffer buffer) throws IOException {
        synchronized (readLock) {
            // A zero-length request returns 0 at once instead of waiting on a buffer that can
            // never be filled.
            if (!buffer.hasRemaining()) {
                return 0;
            }
            int n;
            // A read of 0 means no data yet; -1 at end of stream or a positive count leaves the
            // loop and is returned.
            while ((n = channel.read(buffer)) == 0) {
                // With timeout 0, select waits without limit; otherwise, no readiness within
                // timeoutMillis gives 0 ready keys and the read fails.
                if (await(SelectionKey.OP_READ, timeoutMillis) == 0) {
                    throw new SocketTimeoutException("Read timed out");
                }
            }
            return n;
        }
    }

    private void write(ByteBuffer buffer) throws IOException {
        synchronized (writeLock) {
            while (buffer.hasRemaining()) {
                // Partial writes are normal on a non-blocking channel; the loop resumes from the
                // buffer's position until nothing remains.
                if (channel.write(buffer) == 0) {
                    // Writes wait without limit for room in the socket's send buffer.
                    await(SelectionKey.OP_WRITE, 0);
                }
            }
        }
    }

    private int await(int ops, int timeout) throws IOException {
        Selector sel = ops == SelectionKey.OP_WRITE ? writeSelector : selector;
        SelectionKey k = ops == SelectionKey.OP_WRITE ? writeKey : key;
        // Interest is raised only for this wait and dropped in finally, so the key is never
        // reported ready between calls.
        k.interestOps(ops);
        try {
            int ready = sel.select(timeout);
            // Clearing the selected keys lets the next select count this key again; a key left in
            // the set would not be added anew, and select would return 0.
            sel.selectedKeys().clear();
            return ready;
        } finally {
            k.interestOps(0);
        }
    }

    /**
     * Closes the connection; further reads and writes fail.
     */
    public void close() throws IOException {
        try {
            // The nested finally blocks close both selectors even when closing the channel or the
            // first selector throws.
            channel.close();
        } finally {
            try {
                selector.close();
            } finally {
                writeSelector.close();
            }
        }
    }
}

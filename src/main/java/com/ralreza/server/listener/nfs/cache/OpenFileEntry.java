/*
 * Wraps a Closeable stream together with the time of its last use, which InodeState compares
 * against a cutoff to close streams left unused; getStream and touch move that time forward, and
 * close passes straight to the stream.
 */
package com.ralreza.server.listener.nfs.cache;

import java.io.Closeable;
import java.io.IOException;

/**
 * A stream open on a file for a client, with the time it was last used.
 */
public final class OpenFileEntry implements Closeable {

    private final Closeable stream;
    /**
     * volatile, so a use recorded on one thread is seen by another thread that checks the time.
     */
    private volatile long lastAccess;

    /**
     * @param stream the open stream
     */
    public OpenFileEntry(Closeable stream) {
        this.stream = stream;
        this.lastAccess = System.currentTimeMillis();
    }

    /**
     * @return the open stream
     */
    public Closeable getStream() {
        touch();
        return stream;
    }

    /**
     * Records a use of the stream.
     */
    public void touch() {
        lastAccess = System.currentTimeMillis();
    }

    /**
     * @return when the stream was last used, in milliseconds since the epoch
     */
    public long getLastAccess() {
        return lastAccess;
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }
}

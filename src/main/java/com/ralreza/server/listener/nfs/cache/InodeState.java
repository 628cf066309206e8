/*
 * Holds at most one open stream of a file and closes it once its last use is older than a given
 * time. Every method locks this object, so the test and the close in closeIdleBefore cannot
 * interleave with a get or a set.
 */
package com.ralreza.server.listener.nfs.cache;

import com.cloudera.hadoop.hdfs.nfs.nfs4.state.OpenResource;

import java.io.IOException;

/**
 * What is open on one file: at most one stream, which is closed once it is left unused.
 */
public final class InodeState {

    private OpenResource<OpenFileEntry> openResource;

    /**
     * @return the open stream of the file, or null
     */
    public synchronized OpenResource<OpenFileEntry> getOpenResource() {
        return openResource;
    }

    /**
     * @param entry the stream opened on the file, or null when it was closed
     */
    public synchronized void setOpenResource(OpenFileEntry entry) {
        // Setting null or a new entry drops the reference without closing the stream that was held
        // before.
        openResource = (entry == null) ? null : new OpenResource<OpenFileEntry>(entry);
    }

    /**
     * @return true when a stream is open that may have been left unused
     */
    public synchronized boolean isIdle() {
        return openResource != null;
    }

    /**
     * Closes the open stream if it was last used before a time.
     *
     * @param time the time, in milliseconds since the epoch
     * @throws IOException if the stream cannot be closed
     */
    public synchronized void closeIdleBefore(long time) throws IOException {
        // The test is strict: a stream last used at 1000 is closed for time 1500 but kept for time
        // 1000.
        if (openResource != null && openResource.get().getLastAccess() < time) {
            OpenFileEntry entry = openResource.get();
            // The field is cleared before close runs, so the state no longer holds the stream even
            // when close throws.
            openResource = null;
            entry.close();
        }
    }
}

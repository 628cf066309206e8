/*
 * Pairs a file's inode state with the write stream a client opened. The stream is registered on
 * the inode state while the file is open and cleared on close. OpenHandler creates these, the
 * engine holds them by handle, and CLOSE and COMMIT flush or close them.
 */
package com.ralreza.server.listener.nfs;

import com.ralreza.server.listener.nfs.cache.InodeState;
import com.ralreza.server.listener.nfs.cache.OpenFileEntry;

import java.io.Flushable;
import java.io.IOException;

/**
 * A file a client opened for writing: the stream it writes to, until the file is closed.
 */
public final class OpenFileState {

    private final InodeState inodeState;
    private final OpenFileEntry entry;

    /**
     * @param inodeState what is open on the file
     * @param entry the stream the client writes to
     */
    public OpenFileState(InodeState inodeState, OpenFileEntry entry) {
        this.inodeState = inodeState;
        this.entry = entry;
        // The entry is registered at once, so the inode state shows the file as open as soon as
        // this object exists.
        inodeState.setOpenResource(entry);
    }

    /**
     * @return the stream the client writes to
     */
    public OpenFileEntry getEntry() {
        return entry;
    }

    /**
     * Writes what the stream holds through to the file.
     *
     * @throws IOException if it cannot be written
     */
    public void flush() throws IOException {
        // A stream that isn't Flushable is left alone, so flush then does nothing.
        if (entry.getStream() instanceof Flushable) {
            ((Flushable) entry.getStream()).flush();
        }
    }

    /**
     * Closes the file.
     *
     * @param force true to close it without writing through what the stream still holds first
     * @throws IOException if the file cannot be closed
     */
    public void close(boolean force) throws IOException {
        // The inode state is cleared first, and the finally block runs entry.close even when flush
        // throws. A failed close therefore still leaves nothing registered.
        inodeState.setOpenResource(null);
        try {
            if (!force) {
                flush();
            }
        } finally {
            entry.close();
        }
    }
}

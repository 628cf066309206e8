/*
 * Wraps ZipInputStream so every block of uncompressed entry data is charged to a ZipBudget that
 * several streams can share. Those are, for example, one for an archive and others for archives
 * inside it. The depth is only stored for callers.
 */
package com.ralreza.server.process;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

/**
 * Reads a zip archive, counting the uncompressed bytes against a budget shared with the archives
 * nested in it. Once the budget is used up, reads return the end of the data.
 */
public class BudgetedZipInputStream extends ZipInputStream {
    private final int _depth;
    private final ZipBudget _budget;

    /**
     * @param in the archive
     * @param depth the nesting depth of the archive, 1 for the outermost
     * @param budget the shared budget
     */
    public BudgetedZipInputStream(InputStream in, int depth, ZipBudget budget) {
        super(in);
        _depth = depth;
        _budget = budget;
    }

    public int getDepth() {
        return _depth;
    }

    /**
     * Single-byte reads inherited from InflaterInputStream go through this method too, so they are
     * charged as well.
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        long remaining = _budget.getRemaining();
        // A spent budget looks like the end of the entry, not an error.
        if (remaining <= 0) {
            return -1;
        }
        // The request is cut to what is left: with 100 bytes remaining and len 8192, at most 100
        // bytes are read. The cast is safe because the minimum is never above len.
        int read = super.read(b, off, (int) Math.min(len, remaining));
        // Only bytes actually read are charged; -1 and 0 leave the budget as it is.
        if (read > 0) {
            _budget.consume(read);
        }
        return read;
    }

    /**
     * Closes the archive and the stream beneath it.
     *
     * @throws IOException if closing fails
     */
    public void release() throws IOException {
        close();
    }
}

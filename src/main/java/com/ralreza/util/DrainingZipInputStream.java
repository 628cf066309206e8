package com.ralreza.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

/**
 * Zip input stream that reads the underlying stream to its end before closing
 * it.
 * 
 */
public final class DrainingZipInputStream extends ZipInputStream {

    /**
     * tracks whether the stream has been drained
     */
    private boolean closed = false;

    /**
     * 
     * @param zin
     *            underlying stream
     */
    public DrainingZipInputStream(final InputStream zin) {
        super(zin);
    }

    @Override
    public final void close() throws IOException {
        if (!this.closed) {
            // Reads the raw underlying stream, not the current entry, to its end. A repeated close
            // skips this step.
            drainStream(this.in);
        }
        super.close();
        // Set only after super.close() returns. If draining throws, the underlying stream stays
        // open and closed stays false.
        this.closed = true;
    }

    /**
     * <p>
     * Drains bytes from an input stream
     * </p>
     * 
     * @param in
     *            stream to drain
     * @throws IOException
     */
    private final static void drainStream(final InputStream in) throws IOException {
        final byte[] buffer = new byte[FileUtils2.BUFFER_SIZE];
        while (in.read(buffer) != -1) {
            // drain
        }
    }
}

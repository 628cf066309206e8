package com.ralreza.server.process;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipOutputStream;

/**
 * Writes the entries of a zip archive.
 */
public class ZipWriter extends ZipOutputStream {

    public ZipWriter(OutputStream out) {
        super(out);
    }

    /**
     * Writes the central directory, leaving the stream beneath it open.
     *
     * @throws IOException if writing fails
     */
    public void finishArchive() throws IOException {
        finish();
    }

    /**
     * Finishes the archive and closes the stream beneath it.
     *
     * @throws IOException if writing or closing fails
     */
    public void closeArchive() throws IOException {
        close();
    }
}

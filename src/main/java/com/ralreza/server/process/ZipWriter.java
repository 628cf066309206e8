/*
 * Splits ZipOutputStream's ending steps so a writer of one entry can call finish without ending
 * the archive: finish only closes the entry, finishArchive writes the central directory and leaves
 * the stream open, and closeArchive does both and then closes the stream.
 */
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
        super.finish();
    }

    /**
     * Ends the current entry only: a writer that finishes the deflating stream it wrote an entry
     * to (as DataFunnel.writeOut does) must not end the archive.
     *
     * @throws IOException if the entry cannot be closed
     */
    @Override
    public void finish() throws IOException {
        closeEntry();
    }

    /**
     * Finishes the archive and closes the stream beneath it.
     *
     * @throws IOException if writing or closing fails
     */
    public void closeArchive() throws IOException {
        // super.finish comes first because close would reach only this class's finish, which ends
        // just the entry.
        super.finish();
        close();
    }
}

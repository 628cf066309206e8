/*
 * Changes what closing means on a ZipInputStream so nested readers can share one underlying
 * stream: close only ends the current entry, finish drains the remaining entries, and only
 * closeArchive closes the stream beneath. Because close leaves the source open, try-with-resources
 * on a reader does too, and the outermost owner must call closeArchive.
 */
package com.ralreza.server.process;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

/**
 * Reads the entries of a zip archive. A reader nested on an entry of another archive is finished
 * without closing the stream beneath it; the outermost reader closes the archive.
 */
public class ZipReader extends ZipInputStream {

    public ZipReader(InputStream in) {
        super(in);
    }

    /**
     * Reads the archive to its end, leaving the stream beneath it open.
     *
     * @throws IOException if the archive cannot be read
     */
    public void finish() throws IOException {
        while (getNextEntry() != null) {
            closeEntry();
        }
    }

    /**
     * Closes the current entry only, so a stream a caller wraps around an entry may be closed
     * without ending the archive.
     *
     * @throws IOException if the entry cannot be closed
     */
    @Override
    public void close() throws IOException {
        closeEntry();
    }

    /**
     * Closes the archive and the stream beneath it.
     *
     * @throws IOException if closing fails
     */
    public void closeArchive() throws IOException {
        super.close();
    }
}

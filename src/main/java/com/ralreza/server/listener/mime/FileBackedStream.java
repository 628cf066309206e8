/*
 * Serves a message kept in a file as a LazyInputStream. Each range opened over it gets its own
 * FileInputStream, positioned at the range's offset and buffered, so parts are read from disk on
 * demand, and each opened stream must be closed by its reader.
 */
package com.ralreza.server.listener.mime;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A message kept in a file, read as a stream whose parts can be opened again.
 */
public class FileBackedStream extends LazyInputStream<FileBackedStream> {

    private final File file;

    /**
     * @param file the file of the message
     * @throws IOException if the file cannot be opened
     */
    public FileBackedStream(File file) throws IOException {
        // If the file is missing, length() gives 0 and the FileInputStream in openAt throws
        // FileNotFoundException.
        this(file, 0L, file.length());
    }

    private FileBackedStream(File file, long offset, long length) throws IOException {
        super(openAt(file, offset), offset, length);
        this.file = file;
    }

    private static InputStream openAt(File file, long offset) throws IOException {
        FileInputStream input = new FileInputStream(file);
        try {
            // Seeking through the channel avoids reading the bytes before the offset; an offset
            // past the end is allowed, and reads then hit end of stream.
            input.getChannel().position(offset);
        } catch (IOException e) {
            // Closes the file handle opened just above before rethrowing, so a failed seek does
            // not leave the file open.
            input.close();
            throw e;
        }
        return new BufferedInputStream(input);
    }

    @Override
    protected FileBackedStream subStream(long offset, long length) throws IOException {
        return new FileBackedStream(file, offset, length);
    }
}

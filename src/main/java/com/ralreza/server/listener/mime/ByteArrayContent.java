/*
 * Serves an in-memory message as a LazyInputStream: every part opened over a range reads from the
 * same byte array, so parsing parts never copies the message.
 */
package com.ralreza.server.listener.mime;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * A message held in memory, read as a stream whose parts can be opened again.
 */
public class ByteArrayContent extends LazyInputStream<ByteArrayContent> {

    private final byte[] bytes;

    /**
     * @param bytes the message
     */
    public ByteArrayContent(byte[] bytes) throws IOException {
        // A null array fails here with a NullPointerException; the initial range is the whole
        // array, from offset 0.
        this(bytes, 0, bytes.length);
    }

    private ByteArrayContent(byte[] bytes, long offset, long length) {
        // ByteArrayInputStream starts at the offset and stops at the range end, sharing the array;
        // the int casts hold because any range inside an array fits an int.
        super(new ByteArrayInputStream(bytes, (int) offset, (int) length), offset, length);
        this.bytes = bytes;
    }

    @Override
    protected ByteArrayContent subStream(long offset, long length) {
        return new ByteArrayContent(bytes, offset, length);
    }
}

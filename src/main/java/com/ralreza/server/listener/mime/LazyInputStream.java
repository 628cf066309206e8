/*
 * Limits a stream to a byte range of re-readable data and implements SharedInputStream, so
 * JavaMail can parse MIME parts that reopen their own ranges instead of buffering them. Reads,
 * skips and available() are clamped to the range, and position counts the bytes consumed.
 * getPosition and newStream both count from the range start, so positions that JavaMail records
 * can be passed straight back. subStream, which the subclass supplies, takes absolute offsets
 * instead, and newStream adds startOffset to convert. Reads are not synchronized; only mark and
 * reset are.
 */
package com.ralreza.server.listener.mime;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import javax.mail.internet.SharedInputStream;

/**
 * A stream over a byte range of data that can be read again: any part of the range can be opened
 * as a new stream without reading the data into memory. MIME parts parsed from such a stream keep
 * only their range.
 *
 * @param <T> the type of the streams opened over parts of the range
 */
public abstract class LazyInputStream<T extends LazyInputStream<T>> extends FilterInputStream implements SharedInputStream {

    /** Offset of the first byte of the range in the whole data. */
    private final long startOffset;
    /** Number of bytes in the range. */
    private final long length;
    /** Bytes of the range read so far. */
    private long position;
    /** The position at the last mark. */
    private long markPosition;

    /**
     * @param in the data, positioned at the first byte of the range
     * @param startOffset the offset of the range in the whole data
     * @param length the number of bytes in the range
     */
    protected LazyInputStream(InputStream in, long startOffset, long length) {
        // The underlying stream must already be at startOffset; the range is counted from wherever
        // it stands.
        super(in);
        this.startOffset = startOffset;
        this.length = length;
    }

    /**
     * Opens a new stream over a range of the whole data.
     *
     * @param offset the offset of the range in the whole data
     * @param length the number of bytes in the range
     * @return the new stream, positioned at the start of the range
     * @throws IOException if the data cannot be opened
     */
    protected abstract T subStream(long offset, long length) throws IOException;

    /**
     * @return the offset of the range in the whole data
     */
    public long getStartOffset() {
        return startOffset;
    }

    /**
     * @return the offset in the whole data just past the range
     */
    public long getEndOffset() {
        return startOffset + length;
    }

    /**
     * @return a new stream over the same range, from its start
     * @throws IOException if the data cannot be opened
     */
    public T open() throws IOException {
        // Reopens the same range from its first byte; the current position of this stream is
        // neither used nor changed.
        return subStream(startOffset, length);
    }

    @Override
    public long getPosition() {
        return position;
    }

    /**
     * @param start the start of the new stream, counted from the start of this range
     * @param end the end of the new stream (exclusive), counted from the start of this range, or
     *        -1 for the end of this range
     */
    @Override
    public InputStream newStream(long start, long end) {
        // For example, with startOffset 100 and length 50, newStream(10, -1) opens offsets 110 to
        // 160, and newStream(10, 20) opens 110 to 120.
        long stop = (end < 0) ? length : end;
        try {
            return subStream(startOffset + start, stop - start);
        } catch (IOException e) {
            // SharedInputStream.newStream declares no checked exceptions, so a failed open is
            // rethrown unchecked.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public int read() throws IOException {
        // Stops at the range end even when the underlying data goes on, as it does for a file.
        if (position >= length) {
            return -1;
        }
        int result = in.read();
        if (result >= 0) {
            // End of stream (-1) leaves the position unchanged.
            position++;
        }
        return result;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        long remaining = length - position;
        if (remaining <= 0) {
            return -1;
        }
        // The min is at most len, so the cast to int cannot overflow.
        int result = in.read(b, off, (int) Math.min(len, remaining));
        if (result > 0) {
            position += result;
        }
        return result;
    }

    @Override
    public long skip(long n) throws IOException {
        // Never skips past the range end; a negative or zero skip leaves the position as it was.
        long skipped = in.skip(Math.min(n, length - position));
        if (skipped > 0) {
            position += skipped;
        }
        return skipped;
    }

    @Override
    public int available() throws IOException {
        // Reports no more bytes than remain in the range.
        return (int) Math.min(in.available(), length - position);
    }

    @Override
    public synchronized void mark(int readlimit) {
        in.mark(readlimit);
        // The position is saved together with the underlying mark, so reset can restore both to
        // the same point.
        markPosition = position;
    }

    @Override
    public synchronized void reset() throws IOException {
        in.reset();
        // Restores the range position only after the underlying reset succeeds; if it throws, the
        // position is kept.
        position = markPosition;
    }
}

/*
 * Wraps a pipe in a BufferedInputStream that keeps two counters. The inner CountingStream counts
 * bytes pulled from the pipe into the buffer, and the outer read and skip overrides count bytes
 * handed to the reader. Mark and reset move the reader's count back together with the buffer, so
 * getBytesRead stays the logical position while getWritten only grows. The mark position and the
 * unread buffered count expose the superclass's buffer state under the same lock.
 */
package com.ralreza.server.listener.sftp;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A buffered stream over a pipe that counts the bytes taken from the pipe and the bytes read from
 * it, so that a reader can seek inside the marked window.
 */
public class BufferedPipeStream extends BufferedInputStream {

    /** Counts the bytes taken from the pipe. */
    private static final class CountingStream extends FilterInputStream {
        /**
         * Changed only by this stream's own read and skip calls. Those run inside the outer
         * stream's synchronized methods, and getWritten reads it under the same lock.
         */
        private long count;

        CountingStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            // The -1 that marks the end of the stream is not counted.
            int result = super.read();
            if (result >= 0) {
                count++;
            }
            return result;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int result = super.read(b, off, len);
            // A result of 0 or -1 leaves the count unchanged.
            if (result > 0) {
                count += result;
            }
            return result;
        }

        @Override
        public long skip(long n) throws IOException {
            // Skipped bytes also left the pipe, so they count as taken.
            long result = super.skip(n);
            if (result > 0) {
                count += result;
            }
            return result;
        }
    }

    private final CountingStream counter;
    private long bytesRead;
    private long markBytesRead;

    /**
     * @param in the pipe
     * @param size the size of the buffer
     */
    public BufferedPipeStream(InputStream in, int size) {
        // The counting stream is created here and passed through the private constructor. This way
        // the one instance is both the buffer's source and the field getWritten reads.
        this(new CountingStream(in), size);
    }

    private BufferedPipeStream(CountingStream counter, int size) {
        super(counter, size);
        this.counter = counter;
    }

    @Override
    public synchronized int read() throws IOException {
        // super.read may refill a whole buffer from the pipe, which counter records. bytesRead
        // grows only by the single byte returned.
        int result = super.read();
        if (result >= 0) {
            bytesRead++;
        }
        return result;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        int result = super.read(b, off, len);
        if (result > 0) {
            bytesRead += result;
        }
        return result;
    }

    @Override
    public synchronized long skip(long n) throws IOException {
        // Whether BufferedInputStream skips inside its buffer or skips on the pipe directly, the
        // skipped bytes move the position. Counter also records the bytes skipped on the pipe.
        long result = super.skip(n);
        if (result > 0) {
            bytesRead += result;
        }
        return result;
    }

    @Override
    public synchronized void mark(int readlimit) {
        super.mark(readlimit);
        // Saves the position for reset. Mark at 100, read 30 bytes to reach 130, and reset brings
        // bytesRead back to 100.
        markBytesRead = bytesRead;
    }

    @Override
    public synchronized void reset() throws IOException {
        // super.reset throws when no valid mark exists, so bytesRead is restored only after a
        // successful reset.
        super.reset();
        bytesRead = markBytesRead;
    }

    /**
     * @return the bytes read from the stream so far: its position
     */
    public synchronized long getBytesRead() {
        return bytesRead;
    }

    /**
     * @return the bytes taken from the pipe so far
     */
    public synchronized long getWritten() {
        // This count never goes back, because reset moves only the reader's position and not what
        // was taken from the pipe.
        return counter.count;
    }

    /**
     * @return the place of the mark in the buffer, or -1 when no mark is set
     */
    public synchronized int getMarkPosition() {
        return markpos;
    }

    /**
     * @return the bytes in the buffer that were not read yet
     */
    public synchronized int getBufferedCount() {
        // count and pos are the superclass's end of valid data and next read index. For example,
        // count 8192 and pos 8000 leave 192 bytes buffered.
        return count - pos;
    }
}

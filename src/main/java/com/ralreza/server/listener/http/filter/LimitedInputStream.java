package com.ralreza.server.listener.http.filter;

import com.ralreza.server.idp.IdpManager;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

/**
 * Wraps another input stream in order to provide a limit on how many bytes can be read, skipped
 * and available from the underlying source. If the maximum payload size configured in the
 * {@link IdpManager} is zero, then the default max document size is used for the limit, and the
 * {@link #read()}, {@link #read(byte[], int, int)} and {@link #skip(long)} methods will throw an
 * {@link IOException} once the limit has been reached. Otherwise, they will simply return -1, -1
 * and 0, respectively.
 */
public class LimitedInputStream extends FilterInputStream
{
    /**
     * Defaults to true. Only setCloseUnderlying and closeIfBelowMinimum change it.
     */
    private boolean closeUnderlying = true;
    /**
     * Set only by the single-argument constructor when the default size applies. With other
     * limits, reaching the limit reads as end of stream instead of throwing.
     */
    private boolean failOnExhausted;

    /**
     * Number of bytes (should always be non-negative) that this stream can read from the underlying
     * delegate input stream before reaching the limit of bytes allowed to be read.
     */
    private long remaining;

    /**
     * The value remaining restarts from on reset(). mark() sets it to the value remaining then, so
     * getConsumed counts from the last mark.
     */
    private long initialLimit;

    private long minimumBytes;

    /**
     * Uses the configured maximum payload size plus one as the limit, or
     * <code>{@link IdpManager#DEFAULT_MAX_DOCUMENT_SIZE}</code> plus one if that size is zero.
     */
    public LimitedInputStream(InputStream in)
    {
        super(in);

        long limit = IdpManager.getInstance().getMaxPayloadSize();
        if (limit == 0) {
            remaining = IdpManager.DEFAULT_MAX_DOCUMENT_SIZE;
            failOnExhausted = true;
        } else {
            remaining = limit;
        }

        // A document of exactly the maximum leaves one byte remaining, and consuming that extra
        // byte shows the input went over. Example: a maximum of 1000 gives remaining 1001. The
        // check avoids overflow at Long.MAX_VALUE.
        if (remaining < Long.MAX_VALUE) {
            remaining += 1;
        }

        initialLimit = remaining;
    }

    /**
     *
     * @param in
     * @param limitMax - the maximum number of bytes that can be read from the input stream before
     *                it is exhausted.
     */
    public LimitedInputStream(final InputStream in, final long limitMax)
    {
        super(in);

        // No extra byte is added here and failOnExhausted stays false, so reaching limitMax reads
        // as end of stream.
        remaining = limitMax;
        initialLimit = remaining;
    }

    /**
     *
     * @param in
     * @param limitMax - the maximum number of bytes that can be read from the input stream before
     *                it is exhausted.
     * @param minimumBytes - if fewer bytes than this have been consumed,
     *                     {@link #closeIfBelowMinimum()} closes the underlying stream.
     */
    public LimitedInputStream(final InputStream in, final long limitMax, final long minimumBytes)
    {
        this(in, limitMax);

        this.minimumBytes = minimumBytes;
    }

    public long getRemaining()
    {
        return remaining;
    }

    /**
     * Returns the number of bytes consumed by this filtered stream
     *
     * @return number of consumed bytes
     */
    public long getConsumed()
    {
        // Example: a limit of 1001 with 1 remaining gives 1000 consumed. This is never negative,
        // since remaining only falls below initialLimit until reset or mark.
        return initialLimit - remaining;
    }

    @Override
    public int read() throws IOException
    {
        int nextByte = -1;

        if (remaining > 0) {
            nextByte = super.read();
            if (nextByte != -1) {
                remaining--;
            }
        } else if (failOnExhausted) {
            throw new IOException(ResourceBundleWrapper.LOGGING.getString("LTD_IS_FALLBACK_REACHED"));
        }

        return nextByte;
    }


    @Override
    public int read(@Nonnull byte[] b, int off, int len) throws IOException
    {
        int bytesRead = -1;

        if (remaining > 0) {
            // The cast is safe because the minimum never exceeds len, an int.
            bytesRead = super.read(b, off, (int) Math.min(remaining, len));
            if (bytesRead != -1) {
                remaining -= bytesRead;
            }

        } else if (failOnExhausted) {
            throw new IOException(ResourceBundleWrapper.LOGGING.getString("LTD_IS_FALLBACK_REACHED"));
        }

        return bytesRead;
    }

    @Override
    public long skip(long n) throws IOException
    {
        long bytesSkipped = 0;

        if (remaining > 0) {
            // remaining drops by what the delegate actually skipped, which may be fewer bytes than
            // requested.
            bytesSkipped = super.skip(Math.min(remaining, n));
            remaining -= bytesSkipped;
        } else if (failOnExhausted) {
            throw new IOException(ResourceBundleWrapper.LOGGING.getString("LTD_IS_FALLBACK_REACHED"));
        }

        return bytesSkipped;
    }

    @Override
    public int available() throws IOException
    {
        int bytesAvailable = super.available();
        return (int) Math.min(remaining, bytesAvailable);
    }

    /**
     * Closes the underlying stream only if closing it is enabled.
     */
    @Override
    public void close() throws IOException
    {
        if (closeUnderlying) {
            super.close();
        }
    }

    @Override
    public void reset() throws IOException
    {
        // Restores the bytes remaining at the last mark, or the construction limit if there was none.
        // This only happens after the delegate reset succeeds.
        super.reset();
        remaining = initialLimit;
    }

    @Override
    public boolean markSupported()
    {
        return super.markSupported();
    }

    /**
     * Marking keeps the limit: reset() returns to the bytes remaining at the mark.
     *
     * @param readLimit
     */
    @Override
    public synchronized void mark(int readLimit)
    {
        super.mark(readLimit);
        initialLimit = remaining;
    }

    public void setCloseUnderlying(boolean closeAtWill)
    {
        this.closeUnderlying = closeAtWill;
    }

    /**
     * Closes the filter stream only if the number of consumed bytes is less than the pre-
     * determined minimum.
     */
    public void closeIfBelowMinimum()
    {
        // With the default minimumBytes of 0 this never closes, because getConsumed is never
        // negative. Closing is forced even after setCloseUnderlying(false), and a failed close is
        // ignored.
        if (getConsumed()<minimumBytes) {
            setCloseUnderlying(true);
            try {
                close();
            } catch (IOException ex) {
                ;
            }
        }
    }
}

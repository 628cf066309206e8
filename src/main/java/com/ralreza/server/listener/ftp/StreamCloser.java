/*
 * Provides two helpers for ending transfers: one closes any Closeable and swallows IOException,
 * and one wraps an output stream so that its close flushes and closes the underlying stream
 * without throwing.
 */
package com.ralreza.server.listener.ftp;

import java.io.Closeable;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Closes the streams of a transfer without letting a failure to close end the transfer's clean-up.
 */
public final class StreamCloser
{
    private StreamCloser()
    {
    }

    /**
     * Closes a stream, ignoring a failure.
     * @param stream the stream, or null
     */
    public static void closeQuietly(Closeable stream)
    {
        if (stream != null)
        {
            try
            {
                stream.close();
            }
            catch (IOException e)
            {
                // the transfer is over; nothing is left to do with the stream
            }
        }
    }

    /**
     * @param output a stream of a transfer
     * @return the stream, written through unchanged, whose close flushes and closes it ignoring
     * a failure
     */
    public static OutputStream wrap(OutputStream output)
    {
        return new FilterOutputStream(output)
        {
            @Override
            public void write(byte[] b, int off, int len) throws IOException
            {
                // FilterOutputStream's own array write sends one byte at a time; this override
                // passes the whole range to the wrapped stream in one call.
                out.write(b, off, len);
            }

            @Override
            public void close()
            {
                try
                {
                    // Buffered bytes are pushed out before the stream is closed.
                    out.flush();
                }
                catch (IOException e)
                {
                    // closed below in any case
                }
                // The override has no throws clause, so no IOException escapes close.
                closeQuietly(out);
            }
        };
    }
}

/*
 * Counts bytes in written and checks each write against limit before passing it to the wrapped
 * stream. FilterOutputStream routes write(byte[]) through write(byte[], int, int), so every kind
 * of write is counted.
 */
package com.ralreza.server.listener.http.filter;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes bytes on until a limit is reached; a write past the limit fails, so that a document
 * larger than allowed is not written whole.
 */
public class LimitedOutputStream extends FilterOutputStream
{
    private final long limit;
    private long written;

    /**
     * @param out where the bytes go
     * @param limit the most bytes that may be written
     */
    public LimitedOutputStream(OutputStream out, long limit)
    {
        super(out);
        this.limit = limit;
    }

    @Override
    public void write(int b) throws IOException
    {
        reserve(1);
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        reserve(len);
        out.write(b, off, len);
    }

    private void reserve(int count) throws IOException
    {
        // A rejected write is neither counted nor passed on: with limit 10 and 8 written, a write
        // of 3 throws and written stays 8.
        if (written + count > limit)
        {
            throw new IOException("more than " + limit + " bytes written");
        }
        written += count;
    }
}

/*
 * Pumps an input stream into an output stream in 8192-byte chunks until the input ends, keeping a
 * running byte count. Call setCaptureErrors before copy to have a failed read or write stored for
 * hasError and getError instead of thrown.
 */
package com.ralreza.server.listener.ftp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a transfer from one stream to the other and counts the bytes. A failure is thrown, or
 * kept for the caller to check when errors are captured.
 */
public class StreamCopier
{
    private static final int BUFFER_SIZE = 8192;

    private final InputStream input;
    private final OutputStream output;
    private boolean captureErrors;
    private long byteCount;
    private IOException error;

    public StreamCopier(InputStream input, OutputStream output)
    {
        this.input = input;
        this.output = output;
    }

    /**
     * @param captureErrors whether a failure is kept instead of thrown
     */
    public void setCaptureErrors(boolean captureErrors)
    {
        this.captureErrors = captureErrors;
    }

    /**
     * Copies until the input ends, then flushes the output.
     * @throws IOException if the copy fails and errors are not captured
     */
    public void copy() throws IOException
    {
        byte[] buffer = new byte[BUFFER_SIZE];
        try
        {
            int n;
            while ((n = input.read(buffer)) != -1)
            {
                output.write(buffer, 0, n);
                // The count is raised only after each write succeeds, so after a failure it holds
                // just the bytes written; e.g. two full reads followed by a failed write leave
                // 16384.
                byteCount += n;
            }
            // This flush is skipped when the copy fails, so a failed copy leaves the output
            // unflushed.
            output.flush();
        }
        catch (IOException e)
        {
            if (!captureErrors)
            {
                throw e;
            }
            // A later copy that fails replaces this error, while one that succeeds leaves it in
            // place.
            error = e;
        }
    }

    public boolean hasError()
    {
        return error != null;
    }

    /**
     * @return the captured failure, or null
     */
    public IOException getError()
    {
        return error;
    }

    /**
     * @return the bytes copied
     */
    public long getByteCount()
    {
        return byteCount;
    }
}

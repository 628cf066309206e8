/*
 * Pairs the input stream a transferred file is read from with the output stream its processed form
 * is written to; both are set once and handed out as given.
 */
package com.ralreza.server.listener.ftp;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The data transfer of an FTP command being processed: the stream the file is read from and the
 * stream the processed file is written to.
 */
public class FtpRequest
{
    private final InputStream input;
    private final OutputStream output;

    /**
     * @param input where the file comes from
     * @param output where the processed file goes
     */
    public FtpRequest(InputStream input, OutputStream output)
    {
        // The class never closes either stream; closing stays with whoever uses them.
        this.input = input;
        this.output = output;
    }

    /**
     * @return the stream the file is read from
     */
    public InputStream getStream()
    {
        return input;
    }

    /**
     * @return the stream the processed file is written to, taken out of the funnel while the file
     * is processed
     */
    public OutputStream getRemovedData()
    {
        return output;
    }
}

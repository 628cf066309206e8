/*
 * Converts bare LF bytes to CR LF as bytes pass through, keeping the last byte written so line
 * ends split across write calls are handled.
 */
package com.ralreza.server.listener.ftp;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a file in FTP ASCII mode: every line feed that does not follow a carriage return is sent
 * as CR LF, the line end of the network form.
 */
public class AsciiOutputStream extends FilterOutputStream
{
    /**
     * Starts at -1 so that a line feed as the very first byte also gets a CR. It persists across
     * calls, so a CR ending one buffer and an LF starting the next yield a single CR LF.
     */
    private int last = -1;

    public AsciiOutputStream(OutputStream out)
    {
        super(out);
    }

    @Override
    public void write(int b) throws IOException
    {
        // For example, "a\nb\r\n" is written as "a\r\nb\r\n"; the existing CR LF is not doubled.
        if ((b == '\n') && (last != '\r'))
        {
            out.write('\r');
        }
        out.write(b);
        last = b;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        for (int i = off; i < off + len; i++)
        {
            // Each byte goes through write(int), so the CR tracking also covers array writes.
            write(b[i]);
        }
    }
}

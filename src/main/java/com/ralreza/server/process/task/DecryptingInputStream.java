/*
 * Reads fixed-length blocks of header bytes from a wrapped stream through the DecryptionStream
 * interface, and closes that stream quietly once reading is done.
 */
package com.ralreza.server.process.task;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the header of encrypted data from a stream.
 */
public class DecryptingInputStream implements DecryptionStream
{
    private final DataInputStream _in;

    public DecryptingInputStream(InputStream in)
    {
        _in = new DataInputStream(in);
    }

    @Override
    public byte[] readBytes(int count) throws IOException
    {
        byte[] bytes = new byte[count];
        // readFully blocks until every byte arrives and throws EOFException if the stream ends
        // first, so a short header never yields a partly filled array.
        _in.readFully(bytes);
        return bytes;
    }

    @Override
    public void close()
    {
        try
        {
            _in.close();
        }
        catch (IOException e)
        {
            // nothing more is read
        }
    }
}

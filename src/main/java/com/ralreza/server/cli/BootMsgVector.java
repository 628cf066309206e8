/*
 * Keeps boot and shutdown console messages in a Vector and joins them into one byte array on
 * request.
 */
package com.ralreza.server.cli;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The queue of console messages kept for the CLI while the server boots or shuts down.
 */
public class BootMsgVector extends Vector<String> implements Marshallable
{
    private static final long serialVersionUID = 1L;

    /**
     * Each message as UTF-8 text followed by a 0 byte.
     */
    @Override
    public synchronized byte[] getMarshalledData()
    {
        // Synchronized on the vector itself, the same lock Vector's own methods take, so no
        // message can be added during the loop. Messages "a" and "b" give the bytes of "a", 0, the
        // bytes of "b", 0; an empty vector gives an empty array.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try
        {
            for (String message : this)
            {
                bos.write(CommandParser.encode(message));
                bos.write(0);
            }
        }
        catch (IOException e)
        {
            // write(byte[]) is declared to throw IOException, so the checked exception is wrapped
            // here instead of being declared.
            throw new IllegalStateException(e);
        }
        return bos.toByteArray();
    }
}

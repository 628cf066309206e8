/*
 * Reassembles one synchronization stream into an array sized by its announced total, copying each
 * fragment to its offset and summing the bytes taken in.
 */
package com.ralreza.server.failover.sockets;

/**
 * Collects the fragments of one synchronization stream until all its bytes have arrived.
 */
public class SyncProgress
{
    private final byte[] data;

    private int received;

    /**
     * @param total
     *            the number of bytes the stream carries.
     */
    public SyncProgress(int total)
    {
        data = new byte[total];
    }

    /**
     * Takes in one fragment.
     *
     * @param fragment
     *            the bytes of the fragment.
     * @param offset
     *            where the fragment starts in the stream.
     * @throws IllegalArgumentException
     *             if the fragment does not fit in the stream.
     */
    public void update(byte[] fragment, int offset)
    {
        // Refuses a negative offset or a fragment that would run past the end; with a total of
        // 10000, offset 8140 accepts at most 1860 bytes.
        if (offset < 0 || offset + fragment.length > data.length)
        {
            throw new IllegalArgumentException("Fragment " + offset + "+" + fragment.length + " outside the stream of " + data.length);
        }
        System.arraycopy(fragment, 0, data, offset, fragment.length);
        // Counts bytes, not distinct positions: a fragment delivered twice is counted twice, so
        // received can exceed total.
        received += fragment.length;
    }

    public int getTotal()
    {
        return data.length;
    }

    public int getReceived()
    {
        return received;
    }

    /**
     * @return the bytes of the stream.
     */
    public byte[] getData()
    {
        // Returns the internal array itself, not a copy, so changes through it change the stream.
        return data;
    }
}

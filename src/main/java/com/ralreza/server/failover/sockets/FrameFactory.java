package com.ralreza.server.failover.sockets;

import java.nio.charset.StandardCharsets;

/**
 * Makes the frames of the failover link protocol (see {@link Protocol2}).
 */
final class FrameFactory
{
    private static final byte[] NO_ID = new byte[0];

    private FrameFactory()
    {
    }

    /** A heartbeat. */
    static Protocol2 heartbeat(byte[] text)
    {
        return new Protocol2(1, 0, NO_ID, 0, text);
    }

    /** Asks the peer to start a handshake, e.g. for a full synchronization. */
    static Protocol2 handshakeInit(byte[] text)
    {
        return new Protocol2(42, 0, NO_ID, 0, text);
    }

    /** Acknowledges a handshake. */
    static Protocol2 handshakeAck(byte[] text)
    {
        return new Protocol2(42, 1, NO_ID, 0, text);
    }

    /** Announces a synchronization stream: its id and its length in bytes. */
    static Protocol2 syncHeader(byte[] id, int total)
    {
        return new Protocol2(3, 2, id, 0, Integer.toString(total).getBytes(StandardCharsets.UTF_8));
    }

    /** One fragment of a synchronization stream, starting at offset. */
    static Protocol2 syncFragment(byte[] id, byte[] data, int offset)
    {
        return new Protocol2(3, 3, id, offset, data);
    }

    /** Tells the master to fail over. */
    static Protocol2 failoverRequest(byte[] text)
    {
        return new Protocol2(4, 0, NO_ID, 0, text);
    }

    static Protocol2 successResponse(byte[] text)
    {
        return new Protocol2(16, 0, NO_ID, 0, text);
    }

    static Protocol2 failureResponse(byte[] text)
    {
        return new Protocol2(16, 1, NO_ID, 0, text);
    }

    static Protocol2 errorResponse(byte[] text)
    {
        return new Protocol2(16, 2, NO_ID, 0, text);
    }

    /** Tells the master that the synchronized configuration has been imported. */
    static Protocol2 okResponse(byte[] text)
    {
        return new Protocol2(16, 3, NO_ID, 0, text);
    }
}

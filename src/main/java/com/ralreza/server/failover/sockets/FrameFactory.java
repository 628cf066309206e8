/*
 * Builds each kind of failover link frame with its fixed type and subtype codes. All but the
 * synchronization frames carry no stream id and offset zero, and Frame's constructor limits every
 * payload to MAX_FRAGMENT_SIZE.
 */
package com.ralreza.server.failover.sockets;

import java.nio.charset.StandardCharsets;

/**
 * Makes the frames of the failover link protocol (see {@link Frame}).
 */
final class FrameFactory
{
    private static final byte[] NO_ID = new byte[0];

    private FrameFactory()
    {
    }

    /** A heartbeat. */
    static Frame heartbeat(byte[] text)
    {
        return new Frame(1, 0, NO_ID, 0, text);
    }

    /** Asks the peer to start a handshake, e.g. for a full synchronization. */
    static Frame handshakeInit(byte[] text)
    {
        return new Frame(42, 0, NO_ID, 0, text);
    }

    /** Acknowledges a handshake. */
    static Frame handshakeAck(byte[] text)
    {
        return new Frame(42, 1, NO_ID, 0, text);
    }

    /** Announces a synchronization stream: its id and its length in bytes. */
    static Frame syncHeader(byte[] id, int total)
    {
        // The length travels as decimal UTF-8 text, so 10000 becomes the 5 bytes "10000"; the
        // offset is 0.
        return new Frame(3, 2, id, 0, Integer.toString(total).getBytes(StandardCharsets.UTF_8));
    }

    /** One fragment of a synchronization stream, starting at offset. */
    static Frame syncFragment(byte[] id, byte[] data, int offset)
    {
        // With 4070-byte fragments, a 10000-byte stream would go as offsets 0, 4070 and 8140, the
        // last fragment carrying 1860 bytes.
        return new Frame(3, 3, id, offset, data);
    }

    /** Tells the master to fail over. */
    static Frame failoverRequest(byte[] text)
    {
        return new Frame(4, 0, NO_ID, 0, text);
    }

    static Frame successResponse(byte[] text)
    {
        return new Frame(16, 0, NO_ID, 0, text);
    }

    static Frame failureResponse(byte[] text)
    {
        return new Frame(16, 1, NO_ID, 0, text);
    }

    static Frame errorResponse(byte[] text)
    {
        return new Frame(16, 2, NO_ID, 0, text);
    }

    /** Tells the master that the synchronized configuration has been imported. */
    static Frame okResponse(byte[] text)
    {
        return new Frame(16, 3, NO_ID, 0, text);
    }
}

/*
 * Encodes and decodes the fixed-size frames of the failover link. A Frame is immutable: the
 * constructor and getters copy the id and payload arrays, and the constructor rejects an id over
 * 16 bytes or a payload over the fragment limit. getBytes writes a full zero-padded frame, and
 * parse reads one back, taking the id up to its first zero byte and the payload by its length
 * field.
 */
package com.ralreza.server.failover.sockets;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * One frame of the failover link protocol. Every frame has the same length,
 * {@value #FRAME_LENGTH} bytes: the type (1 byte), the subtype (1 byte), the stream id
 * ({@value #ID_LENGTH} bytes, padded with zeros), the offset of the payload in its stream (4
 * bytes), the payload length (4 bytes) and the payload, padded with zeros.
 * <p>
 * Types: 1 heartbeat; 3 synchronization (subtype 2 header, 3 fragment); 4 failover request; 16
 * response (subtype 0 success, 1 failure, 2 error, 3 ok); 42 handshake (subtype 0 init, 1 ack).
 */
public final class Frame
{
    /** The length of every frame. */
    public static final int FRAME_LENGTH = 4096;

    /** The length of the stream id field. */
    public static final int ID_LENGTH = 16;

    /**
     * Type and subtype bytes, id field, offset and length: 1 + 1 + 16 + 4 + 4 = 26 bytes, which
     * leaves 4096 - 26 = 4070 bytes of payload per frame.
     */
    private static final int HEADER_LENGTH = 1 + 1 + ID_LENGTH + 4 + 4;

    /** The most payload one frame carries. */
    public static final int MAX_FRAGMENT_SIZE = FRAME_LENGTH - HEADER_LENGTH;

    private final int type;

    private final int subtype;

    private final byte[] id;

    private final int offset;

    private final byte[] payload;

    Frame(int type, int subtype, byte[] id, int offset, byte[] payload)
    {
        if (id.length > ID_LENGTH || payload.length > MAX_FRAGMENT_SIZE)
        {
            throw new IllegalArgumentException("Frame field too long: id " + id.length + ", payload " + payload.length);
        }
        this.type = type;
        this.subtype = subtype;
        this.id = id.clone();
        this.offset = offset;
        this.payload = payload.clone();
    }

    /**
     * Reads a frame.
     *
     * @param bytes
     *            the {@value #FRAME_LENGTH} bytes of the frame.
     * @return the frame.
     * @throws IllegalArgumentException
     *             if the bytes are not a frame.
     */
    public static Frame parse(byte[] bytes)
    {
        // Checks only that the header is present; a buffer shorter than a full frame is accepted
        // as long as the payload length fits in the bytes that follow.
        if (bytes.length < HEADER_LENGTH)
        {
            throw new IllegalArgumentException("Frame too short: " + bytes.length);
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // Masking reads the byte as unsigned, so types and subtypes come back in the range 0 to
        // 255.
        int type = buffer.get() & 0xff;
        int subtype = buffer.get() & 0xff;
        byte[] idField = new byte[ID_LENGTH];
        buffer.get(idField);
        int idLength = 0;
        // The id ends at the first zero byte or after 16 bytes, so an id that itself contains a
        // zero byte comes back cut short.
        while (idLength < ID_LENGTH && idField[idLength] != 0)
        {
            idLength++;
        }
        int offset = buffer.getInt();
        int length = buffer.getInt();
        // Refuses a negative length or one past the bytes left; in a 4096-byte frame that is at
        // most 4070.
        if (length < 0 || length > buffer.remaining())
        {
            throw new IllegalArgumentException("Bad payload length: " + length);
        }
        byte[] payload = new byte[length];
        buffer.get(payload);
        return new Frame(type, subtype, Arrays.copyOf(idField, idLength), offset, payload);
    }

    /**
     * @return the {@value #FRAME_LENGTH} bytes of the frame.
     */
    public byte[] getBytes()
    {
        ByteBuffer buffer = ByteBuffer.allocate(FRAME_LENGTH);
        // ByteBuffer.allocate starts zeroed, so everything after the payload is zero, and copyOf
        // pads a 3-byte id with 13 zeros.
        buffer.put((byte) type).put((byte) subtype).put(Arrays.copyOf(id, ID_LENGTH)).putInt(offset).putInt(payload.length).put(payload);
        return buffer.array();
    }

    public int getType()
    {
        return type;
    }

    public int getSubtype()
    {
        return subtype;
    }

    /**
     * @return the stream id, without padding.
     */
    public byte[] getId()
    {
        return id.clone();
    }

    /**
     * @return where the payload starts in its stream.
     */
    public int getOffset()
    {
        return offset;
    }

    public byte[] getPayload()
    {
        return payload.clone();
    }

    /**
     * @return the payload as UTF-8 text.
     */
    public String getText()
    {
        return new String(payload, StandardCharsets.UTF_8);
    }

    @Override
    public String toString()
    {
        return "frame " + type + "/" + subtype + " id=" + new String(id, StandardCharsets.UTF_8) + " offset=" + offset + " length="
                + payload.length;
    }
}

/*
 * Encodes and decodes the fixed header that precedes each ICHI payload, using ByteBuffer's default
 * big-endian order. Request types are small positive codes. A reply uses the same code with the
 * REPLY bit set, which isReply tests.
 */
package com.ralreza.server.protocol.ichi;

import java.nio.ByteBuffer;

/**
 * The 5-byte header of an ICHI message: one byte of message type, then the length of the
 * payload as a big-endian int.
 */
public final class IchiHeader {
	/** Size of a header in bytes. */
	public static final int SIZE = 5;

	/** A command line typed by the user. */
	public static final byte COMMAND = 1;
	/** A request for the parameters of the root commands. */
	public static final byte PARAMETERS = 2;
	/** A request for the messages queued while the server boots. */
	public static final byte BOOT_MESSAGES = 3;
	/** A request for the messages queued while the server shuts down. */
	public static final byte SHUTDOWN_MESSAGES = 4;
	/** Set in the type of the reply to a request. */
	public static final byte REPLY = (byte) 0x80;

	private final byte type;
	private final int payloadLength;

	public IchiHeader(byte type, int payloadLength) {
		this.type = type;
		this.payloadLength = payloadLength;
	}

	/**
	 * Reads a header.
	 *
	 * @param bytes the 5 header bytes
	 * @return the header
	 */
	public static IchiHeader parse(byte[] bytes) {
		// Only the first SIZE bytes are read; an array shorter than that makes wrap throw
		// IndexOutOfBoundsException.
		ByteBuffer buffer = ByteBuffer.wrap(bytes, 0, SIZE);
		byte type = buffer.get();
		return new IchiHeader(type, buffer.getInt());
	}

	public byte getType() {
		return type;
	}

	public int getPayloadLength() {
		return payloadLength;
	}

	/**
	 * Tells whether this is the header of a reply.
	 *
	 * @return true for a reply
	 */
	public boolean isReply() {
		// The byte and REPLY both widen to sign-extended ints, but only the high bit of the
		// original byte can make the result non-zero: 0x81 is a reply and 0x01 is not.
		return (type & REPLY) != 0;
	}

	public byte[] toBytes() {
		// A COMMAND header with a 300-byte payload gives the bytes 01 00 00 01 2C.
		return ByteBuffer.allocate(SIZE).put(type).putInt(payloadLength).array();
	}
}

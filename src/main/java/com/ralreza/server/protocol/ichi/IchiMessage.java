/*
 * Pairs a header with its payload and serializes both into one frame for sending.
 */
package com.ralreza.server.protocol.ichi;

/**
 * An ICHI message: a header and its payload.
 */
public final class IchiMessage {
	private final IchiHeader header;
	private final IchiPayload payload;

	public IchiMessage(IchiHeader header, IchiPayload payload) {
		this.header = header;
		this.payload = payload;
	}

	/**
	 * Builds a message of a type around a payload.
	 *
	 * @param type  the message type
	 * @param bytes the payload
	 */
	public IchiMessage(byte type, byte[] bytes) {
		// A null payload becomes an empty one, and the header length is taken from the same array,
		// so header and payload agree.
		this(new IchiHeader(type, bytes == null ? 0 : bytes.length), new IchiPayload(bytes));
	}

	public IchiHeader getHeader() {
		return header;
	}

	public IchiPayload getPayload() {
		return payload;
	}

	/**
	 * The message as it is sent: the header, then the payload.
	 *
	 * @return the bytes of the message
	 */
	public byte[] toBytes() {
		// The header bytes are written as they stand. payload.getBytes returns a copy, so building
		// the frame cannot alter the stored payload.
		byte[] head = header.toBytes();
		byte[] body = payload.getBytes();
		byte[] out = new byte[head.length + body.length];
		System.arraycopy(head, 0, out, 0, head.length);
		System.arraycopy(body, 0, out, head.length, body.length);
		return out;
	}
}

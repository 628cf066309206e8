/*
 * Holds the raw bytes of one message body. A null array becomes empty, so getLength and getBytes
 * never fail on a missing body.
 */
package com.ralreza.server.protocol.ichi;

import java.nio.charset.StandardCharsets;

/**
 * The payload of an ICHI message; text payloads are UTF-8.
 */
public final class IchiPayload {
	private final byte[] bytes;

	public IchiPayload(byte[] bytes) {
		this.bytes = bytes == null ? new byte[0] : bytes;
	}

	public byte[] getBytes() {
		// Returns a copy, so callers cannot change the stored bytes.
		return bytes.clone();
	}

	public int getLength() {
		return bytes.length;
	}

	/**
	 * The payload as text.
	 *
	 * @return the UTF-8 decoded payload
	 */
	@Override
	public String toString() {
		return new String(bytes, StandardCharsets.UTF_8);
	}
}

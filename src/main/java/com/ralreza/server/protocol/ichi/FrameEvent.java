/*
 * Wraps the request message that RequestHandler passes to each listener method; getPayload reads
 * through to that message's payload.
 */
package com.ralreza.server.protocol.ichi;

/**
 * A request received on an ICHI connection, as handed to the ChannelListener.
 */
public final class FrameEvent {
	private final IchiMessage message;

	public FrameEvent(IchiMessage message) {
		this.message = message;
	}

	public IchiMessage getMessage() {
		return message;
	}

	public IchiPayload getPayload() {
		return message.getPayload();
	}
}

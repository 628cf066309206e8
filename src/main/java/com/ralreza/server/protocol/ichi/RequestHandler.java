/*
 * Sits between one connection and its ChannelListener. handle maps the header type of each request
 * to a listener method, and the listener in turn calls the reply methods here to build its
 * answers. Registration happens in the constructor, so the listener has its handler before the
 * first request arrives.
 */
package com.ralreza.server.protocol.ichi;

import java.io.IOException;

/**
 * Dispatches the requests of an ICHI connection to its ChannelListener by message type, and
 * builds the replies.
 */
public class RequestHandler {
	private final ChannelListener listener;

	public RequestHandler(ChannelListener listener) {
		this.listener = listener;
		listener.setChannel(this);
	}

	/**
	 * Handles one request.
	 *
	 * @param message the request
	 * @return the reply, or null when there is none (also for an unknown message type)
	 */
	public IchiMessage handle(IchiMessage message) {
		FrameEvent fe = new FrameEvent(message);
		// A reply type has the REPLY bit set and matches none of these codes, so it also yields
		// null.
		switch (message.getHeader().getType()) {
			case IchiHeader.COMMAND:
				return listener.handleCommand(fe);
			case IchiHeader.PARAMETERS:
				return listener.sendCommandParameters(fe);
			case IchiHeader.BOOT_MESSAGES:
				return listener.sendBootMessages(fe);
			case IchiHeader.SHUTDOWN_MESSAGES:
				return listener.sendShutdownMessages(fe);
			default:
				return null;
		}
	}

	public IchiMessage reply(byte[] data) throws IOException {
		return replyTo(IchiHeader.COMMAND, data);
	}

	public IchiMessage replyParameters(byte[] data) throws IOException {
		return replyTo(IchiHeader.PARAMETERS, data);
	}

	public IchiMessage replyBootMessages(byte[] data) throws IOException {
		return replyTo(IchiHeader.BOOT_MESSAGES, data);
	}

	public IchiMessage replyShutdownMessages(byte[] data) throws IOException {
		return replyTo(IchiHeader.SHUTDOWN_MESSAGES, data);
	}

	/**
	 * The connection is closed: the listener is told.
	 *
	 * @throws IOException never from here; declared for handlers that own resources
	 */
	public void close() throws IOException {
		listener.close();
	}

	/**
	 * Every reply keeps the request code and sets the REPLY bit, so a COMMAND reply is sent with
	 * type 0x81. Missing data raises an IOException instead of producing an empty reply.
	 */
	private static IchiMessage replyTo(byte type, byte[] data) throws IOException {
		if (data == null) {
			throw new IOException("No reply data");
		}
		return new IchiMessage((byte) (type | IchiHeader.REPLY), data);
	}
}

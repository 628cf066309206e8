/*
 * The callback contract that RequestHandler drives. The handler passes itself to setChannel when
 * it is constructed, then calls one of the four request methods for each request according to its
 * message type, and calls close when the connection ends.
 */
package com.ralreza.server.protocol.ichi;

/**
 * Answers the requests of an ICHI connection. Each method returns the reply to send, or null to
 * send none.
 */
public interface ChannelListener {

	/**
	 * Gives the listener the handler whose reply methods build its replies.
	 *
	 * @param channel the request handler
	 */
	void setChannel(RequestHandler channel);

	IchiMessage handleCommand(FrameEvent fe);

	IchiMessage sendCommandParameters(FrameEvent fe);

	IchiMessage sendBootMessages(FrameEvent fe);

	IchiMessage sendShutdownMessages(FrameEvent fe);

	/**
	 * The connection is closed.
	 */
	void close();
}

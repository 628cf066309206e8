package com.ralreza.server.process.wsrm;

/**
 * The role the gateway plays in a WS-ReliableMessaging exchange.
 */
public enum ProcessorType {
    /** The gateway is the RM source: it sends sequences to the remote service. */
    SOURCE,
    /** The gateway is the RM destination: it accepts the client's sequences itself. */
    DESTINATION,
    /** The gateway passes the RM messages between client and service. */
    PASS_THROUGH
}

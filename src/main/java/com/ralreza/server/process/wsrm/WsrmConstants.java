/*
 * Collects the namespace URIs of two WS-ReliableMessaging versions and the prefix used for
 * generated elements. The legacy URI and the prefix are taken from Namespace.WSRM.
 */
package com.ralreza.server.process.wsrm;

import com.ralreza.server.process.schema.Namespace;

/**
 * The namespaces and prefix of WS-ReliableMessaging.
 */
public final class WsrmConstants {
    /** WS-ReliableMessaging 1.1 and later, whose acknowledgements may carry None and Final. */
    public static final String NAMESPACE_WITH_NONE = "http://docs.oasis-open.org/ws-rx/wsrm/200702";
    /** The February 2005 WS-ReliableMessaging, whose last message carries LastMessage. */
    public static final String LEGACY_NAMESPACE = Namespace.WSRM.getUri();
    /** The prefix bound to the WS-ReliableMessaging namespace in generated messages. */
    public static final String NAMESPACE_PREFIX = Namespace.WSRM.getPrefix();

    /**
     * Private, so this class of constants cannot be instantiated.
     */
    private WsrmConstants() {
    }
}

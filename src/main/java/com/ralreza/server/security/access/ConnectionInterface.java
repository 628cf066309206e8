package com.ralreza.server.security.access;

import com.ralreza.util.MessageKeyedEnum;

/**
 * Enumeration of all permissible connection interfaces through which user
 * access can be expressed and controlled. This enumeration identifies all
 * interfaces that can be targeted for client connections.
 */
public enum ConnectionInterface
    implements MessageKeyedEnum<ConnectionInterface> {
    /**
     * SSH connection through the CLI
     */
    CLI_SSH(0, "CONINT_CLI_SSH"),

    /**
     * Serial connection through the CLI
     */
    CLI_SERIAL(1, "CONINT_CLI_SERIAL"),

    /**
     * Connection through the WebAdmin Web application
     */
    WEB_ADMIN(2, "CONINT_WEBADMIN"),

    /**
     * Connection through the GDM
     */
    GDM(3, "CONINT_GDM"),

    /**
     * Connection through the WSDL API
     */
    WSDL_API(4, "CONINT_WSDL_API"),

    /**
     * Connection through the Runtime
     */
    RUNTIME(5, "CONINT_RUNTIME"),

    /**
     * Connection through the REST API
     */
    REST_API(6, "CONINT_REST_API"),

    /**
     * Connection through the Portal API
     */
    PORTAL_API(7, "CONINT_PORTAL_API");

    private final int _id;
    private final String _messageKey;

    private ConnectionInterface(int id, String messageKey) {
        _id = id;
        _messageKey = messageKey;
    }

    @Override
    public final int getId() {
        return _id;
    }

    @Override
    public final String getMessageKey() {
        return _messageKey;
    }
}

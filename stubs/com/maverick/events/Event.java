// Stand-in for the Maverick SSH library (not served): an event of an SSH server connection.
package com.maverick.events;

import com.maverick.sshd.Connection;

/**
 * Something that happened on a connection of the SSH server.
 */
public class Event {

    /** A client logged in. */
    public static final String LOGON = "logon";

    /** A connection ended. */
    public static final String LOGOFF = "logoff";

    private final String type;
    private final Connection connection;

    public Event(final String type, final Connection connection) {
        this.type = type;
        this.connection = connection;
    }

    /**
     * @return {@link #LOGON} or {@link #LOGOFF}
     */
    public String getType() {
        return type;
    }

    public Connection getConnection() {
        return connection;
    }
}

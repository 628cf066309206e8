// Stand-in for the Maverick SSH server (not served): a channel of a client connection (an Apache MINA SSHD channel).
package com.maverick.sshd;

/**
 * A channel opened by a client on its connection.
 */
public abstract class Channel {

    /** The connection the channel belongs to; set when the channel starts. */
    protected Connection connection;

    /**
     * @return the connection the channel belongs to; null before the channel starts
     */
    public Connection getConnection() {
        return connection;
    }
}

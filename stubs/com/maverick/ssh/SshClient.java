// Stand-in for the Maverick SSH library (not served): an SSH client connection, an Apache MINA SSHD client session.
package com.maverick.ssh;

import java.io.IOException;

import org.apache.sshd.client.session.ClientSession;

/**
 * A connection to an SSH server.
 */
public class SshClient {

    private final ClientSession session;

    /**
     * @param session  the connected session (authenticated or not)
     */
    public SshClient(final ClientSession session) {
        this.session = session;
    }

    /**
     * @return the MINA session of the connection
     */
    public ClientSession getSession() {
        return session;
    }

    /**
     * @return whether the server accepted the login
     */
    public boolean isAuthenticated() {
        return session.isOpen() && session.isAuthenticated();
    }

    /**
     * Closes the connection.
     */
    public void disconnect() {
        try {
            session.close();
        } catch (IOException e) {
            session.close(true);
        }
    }
}

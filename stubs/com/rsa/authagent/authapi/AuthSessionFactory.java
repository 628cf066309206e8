// Stand-in for the RSA SecurID authentication agent API (not served): no Authentication Manager is reachable, no login succeeds.
package com.rsa.authagent.authapi;

import java.io.File;

/**
 * Makes authentication sessions with the agent configuration of a directory.
 */
public class AuthSessionFactory {

    private final File configDirectory;
    private boolean shutDown;

    private AuthSessionFactory(final File configDirectory) {
        this.configDirectory = configDirectory;
    }

    /**
     * @param configDirectory the directory holding the agent configuration
     * @throws AuthAgentException when the directory does not exist
     */
    public static AuthSessionFactory getInstance(final String configDirectory) throws AuthAgentException {
        final File directory = new File(configDirectory);
        if (!directory.isDirectory()) {
            throw new AuthAgentException("Agent configuration directory not found: " + configDirectory);
        }
        return new AuthSessionFactory(directory);
    }

    public synchronized AuthSession createUserSession() throws AuthAgentException {
        if (shutDown) {
            throw new AuthAgentException("The authentication agent has been shut down");
        }
        return new AuthSession(configDirectory);
    }

    public synchronized void shutdown() throws AuthAgentException {
        shutDown = true;
    }
}

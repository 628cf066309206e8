// Stand-in for the RSA SecurID authentication agent API (not served): no Authentication Manager is reachable, no login succeeds.
package com.rsa.authagent.authapi;

import java.io.File;

/**
 * One authentication of a user with the Authentication Manager. Every step needs the server,
 * which the stand-in cannot reach, so each fails with {@link AuthAgentException}.
 */
public class AuthSession {

    private final File configDirectory;
    private boolean closed;

    AuthSession(final File configDirectory) {
        this.configDirectory = configDirectory;
    }

    /**
     * Locks the user name on the server for this session.
     */
    public void lock(final String username) throws AuthAgentException {
        // Every server step of this stub throws, unlike the RSA agent API, which sends it to the
        // Authentication Manager and returns its result.
        throw unreachable();
    }

    /**
     * Checks the passcode of the user.
     *
     * @return the status of the authentication
     */
    public int check(final String username, final String passcode) throws AuthAgentException {
        throw unreachable();
    }

    /**
     * Sends the next token code.
     */
    public int next(final String tokenCode) throws AuthAgentException {
        throw unreachable();
    }

    /**
     * Sends the new PIN.
     */
    public int pin(final String pin) throws AuthAgentException {
        throw unreachable();
    }

    /**
     * @return the PIN rules the server set for this session
     */
    public PinData getPinData() throws AuthAgentException {
        throw unreachable();
    }

    public void close() throws AuthAgentException {
        closed = true;
    }

    private AuthAgentException unreachable() {
        if (closed) {
            return new AuthAgentException("The authentication session is closed");
        }
        return new AuthAgentException("No Authentication Manager can be reached with the configuration in " + configDirectory);
    }
}

// Stand-in for the RSA SecurID authentication agent API (not served): no Authentication Manager is reachable, no login succeeds.
package com.rsa.authagent.authapi;

/**
 * Failure of the authentication agent.
 */
public class AuthAgentException extends Exception {

    private static final long serialVersionUID = 1L;

    public AuthAgentException(final String message) {
        super(message);
    }
}

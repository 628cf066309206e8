// Stand-in for the Oracle Access Manager access SDK (not served): no Access Server is reachable, no login succeeds.
package oracle.security.am.asdk;

import java.util.Hashtable;

/**
 * A user session of the Access Server, made by a login or read from a session token.
 */
public class UserSession {

    private final AccessClient client;
    private String sessionToken;

    /**
     * Reads an existing session from its token.
     */
    public UserSession(final String sessionToken) throws AccessException {
        this.client = AccessClient.requireDefaultInstance();
        this.sessionToken = sessionToken;
    }

    /**
     * Logs the user in for the request with the credentials.
     */
    public UserSession(final ResourceRequest request, final Hashtable<String, String> credentials) throws AccessException {
        // Always throws in this stub, ignoring the credentials, where the SDK logs the user in
        // through the Access Server.
        this.client = AccessClient.requireDefaultInstance();
    }

    /**
     * @return the status of the session; 1 when logged in
     */
    public int getStatus() throws AccessException {
        throw new AccessException("No Access Server can be reached");
    }

    public boolean isAuthorized(final ResourceRequest request) throws AccessException {
        throw new AccessException("No Access Server can be reached");
    }

    public String getUserIdentity() throws AccessException {
        throw new AccessException("No Access Server can be reached");
    }

    public String getSessionToken() throws AccessException {
        return sessionToken;
    }
}

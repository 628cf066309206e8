// Stand-in for the Oracle Access Manager access SDK (not served): no Access Server is reachable, no login succeeds.
package oracle.security.am.asdk;

/**
 * Failure of the access SDK.
 */
public class AccessException extends Exception {

    private static final long serialVersionUID = 1L;

    public AccessException(final String message) {
        super(message);
    }

    public AccessException(final String message, final Throwable cause) {
        super(message, cause);
    }
}

// Stand-in for the Cryptix PKI classes (not served): a failure of a key bundle or principal operation.
package cryptix.pki;

import java.security.GeneralSecurityException;

/**
 * A principal (user id) could not be built.
 */
public class PrincipalException extends GeneralSecurityException {

    private static final long serialVersionUID = 1L;

    public PrincipalException(final String message) {
        super(message);
    }

    public PrincipalException(final String message, final Throwable cause) {
        super(message, cause);
    }
}

// Stand-in for the Cryptix PKI classes (not served): a failure of a key bundle or principal operation.
package cryptix.pki;

import java.security.GeneralSecurityException;

/**
 * A key bundle operation failed.
 */
public class KeyBundleException extends GeneralSecurityException {

    private static final long serialVersionUID = 1L;

    public KeyBundleException(final String message) {
        super(message);
    }

    public KeyBundleException(final String message, final Throwable cause) {
        super(message, cause);
    }
}

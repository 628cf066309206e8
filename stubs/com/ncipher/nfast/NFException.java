// Stand-in for the nCipher HSM library (not served): reports no module.
package com.ncipher.nfast;

/**
 * Failure reported by the HSM library.
 */
public class NFException extends Exception {

    private static final long serialVersionUID = 1L;

    public NFException(final String message) {
        super(message);
    }
}

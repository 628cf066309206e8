// Stand-in for the nCipher HSM library (not served): reports no module.
package com.ncipher.nfast.marshall;

import com.ncipher.nfast.NFException;

/**
 * A command or reply that cannot be marshalled.
 */
public class MarshallTypeError extends NFException {

    private static final long serialVersionUID = 1L;

    public MarshallTypeError(final String message) {
        super(message);
    }
}

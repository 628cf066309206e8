// Stand-in for the nCipher HSM library (not served): reports no module.
package com.ncipher.nfast.connect;

import com.ncipher.nfast.NFException;

/**
 * Failure of the connection to the HSM server.
 */
public class ConnectionClosed extends NFException {

    private static final long serialVersionUID = 1L;

    public ConnectionClosed(final String message) {
        super(message);
    }
}

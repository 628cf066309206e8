// Stand-in for the Paymentech Spectrum proxy SDK (not served): no payment host is reached, nothing is authorised.
package com.paymentech.sdk.comm;

/**
 * Failure of the communication with the payment hosts.
 */
public class CommException extends Exception {

    private static final long serialVersionUID = 1L;

    public CommException(final String message) {
        super(message);
    }
}

/*
 * Signals a failed PKI manager operation on keys or certificates. As a ManagerException it is
 * caught wherever ManagerException is caught, and its constructors only pass the message and cause
 * on.
 */
package com.ralreza.server.security.pki;

import com.ralreza.server.ManagerException;

/**
 * Thrown when the PKI manager cannot carry out an operation on its keys and certificates.
 */
public class PKIManagerException extends ManagerException {

    private static final long serialVersionUID = 1L;

    public PKIManagerException(String message) {
        super(message);
    }

    public PKIManagerException(String message, Throwable cause) {
        super(message, cause);
    }

    public PKIManagerException(Throwable cause) {
        super(cause);
    }
}

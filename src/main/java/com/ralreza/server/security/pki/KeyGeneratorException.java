/*
 * Signals a failed key pair generation. Being a ManagerException, it is caught wherever
 * ManagerException is caught, and its three constructors only pass the message and cause to the
 * superclass.
 */
package com.ralreza.server.security.pki;

import com.ralreza.server.ManagerException;

/**
 * Thrown when a key pair cannot be generated.
 */
public class KeyGeneratorException extends ManagerException {

    private static final long serialVersionUID = 1L;

    public KeyGeneratorException(String message) {
        super(message);
    }

    public KeyGeneratorException(String message, Throwable cause) {
        super(message, cause);
    }

    public KeyGeneratorException(Throwable cause) {
        super(cause);
    }
}

/*
 * A checked exception for failed provider setup, built from a message, a message with its cause,
 * or a cause alone. Callers must catch or declare it.
 */
package com.ralreza.server.security.crypto;

/**
 * Thrown when the cryptographic providers cannot be set up.
 */
public class CryptoManagerException extends Exception {

    private static final long serialVersionUID = 1L;

    public CryptoManagerException(String message) {
        super(message);
    }

    public CryptoManagerException(String message, Throwable cause) {
        super(message, cause);
    }

    public CryptoManagerException(Throwable cause) {
        super(cause);
    }
}

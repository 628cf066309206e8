package com.ralreza.server.security.pki;

/**
 * Thrown when a key pair cannot be generated.
 */
public class KeyGeneratorException extends Exception {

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

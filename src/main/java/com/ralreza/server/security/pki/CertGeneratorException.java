package com.ralreza.server.security.pki;

/**
 * Thrown when a certificate cannot be generated.
 */
public class CertGeneratorException extends Exception {

    private static final long serialVersionUID = 1L;

    public CertGeneratorException(String message) {
        super(message);
    }

    public CertGeneratorException(String message, Throwable cause) {
        super(message, cause);
    }

    public CertGeneratorException(Throwable cause) {
        super(cause);
    }
}

/*
 * Checked exception for failed key generation; it extends Exception directly, so a catch of
 * PgpException does not catch it.
 */
package com.ralreza.server.security.pgp;

/**
 * Thrown when an OpenPGP key cannot be generated.
 */
public class PgpKeyGenerationException extends Exception {

    private static final long serialVersionUID = 1L;

    public PgpKeyGenerationException(String message) {
        super(message);
    }

    public PgpKeyGenerationException(String message, Throwable cause) {
        super(message, cause);
    }

    public PgpKeyGenerationException(Throwable cause) {
        super(cause);
    }
}

/*
 * Checked exception for failures to read or change the OpenPGP key rings; it is the parent of
 * PgpKeyNotFoundException, so one catch handles both.
 */
package com.ralreza.server.security.pgp;

/**
 * Thrown when the OpenPGP key rings cannot be read or changed.
 */
public class PgpKeyRingException extends Exception {

    private static final long serialVersionUID = 1L;

    public PgpKeyRingException(String message) {
        super(message);
    }

    public PgpKeyRingException(String message, Throwable cause) {
        super(message, cause);
    }

    public PgpKeyRingException(Throwable cause) {
        super(cause);
    }
}

/*
 * Signals a lookup that found no matching key in the OpenPGP key rings; being a
 * PgpKeyRingException, it is also caught by handlers of that type.
 */
package com.ralreza.server.security.pgp;

/**
 * Thrown when a key is not in the OpenPGP key rings.
 */
public class PgpKeyNotFoundException extends PgpKeyRingException {

    private static final long serialVersionUID = 1L;

    public PgpKeyNotFoundException(String message) {
        super(message);
    }

    public PgpKeyNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}

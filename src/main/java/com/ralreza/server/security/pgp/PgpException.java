/*
 * Checked exception for failed OpenPGP operations, built from a message, a cause, or both.
 */
package com.ralreza.server.security.pgp;

/**
 * Thrown when an OpenPGP operation fails.
 */
public class PgpException extends Exception {

    private static final long serialVersionUID = 1L;

    public PgpException(String message) {
        super(message);
    }

    public PgpException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * With only a cause, the message is taken from the cause, as Throwable does.
     */
    public PgpException(Throwable cause) {
        super(cause);
    }
}

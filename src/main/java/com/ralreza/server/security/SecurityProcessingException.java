/*
 * Checked exception with message, cause, and message-plus-cause constructors. It is not a subclass
 * of this package's SecurityException, so catching one does not catch the other.
 */
package com.ralreza.server.security;

/**
 * Thrown when the security processing of a message fails.
 */
public class SecurityProcessingException extends Exception {

    private static final long serialVersionUID = 1L;

    public SecurityProcessingException(String message) {
        super(message);
    }

    public SecurityProcessingException(String message, Throwable cause) {
        super(message, cause);
    }

    public SecurityProcessingException(Throwable cause) {
        super(cause);
    }
}

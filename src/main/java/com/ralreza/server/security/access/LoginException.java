/*
 * Checked base of the login exceptions. The constructors take a message, a message with a cause,
 * or only a cause.
 */
package com.ralreza.server.security.access;

/**
 * Thrown when a user cannot be logged in.
 */
public class LoginException extends Exception {

    private static final long serialVersionUID = 1L;

    public LoginException(String message) {
        super(message);
    }

    public LoginException(String message, Throwable cause) {
        super(message, cause);
    }

    public LoginException(Throwable cause) {
        super(cause);
    }
}

/*
 * Subclass of LoginException, so callers can catch it apart from FailedLoginException.
 */
package com.ralreza.server.security.access;

/**
 * Thrown when a user with valid credentials is not allowed to log in.
 */
public class NotAllowedException extends LoginException {

    private static final long serialVersionUID = 1L;

    public NotAllowedException(String message) {
        super(message);
    }
}

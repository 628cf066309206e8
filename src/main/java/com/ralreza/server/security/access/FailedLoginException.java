/*
 * Subclass of LoginException, so callers can catch it apart from NotAllowedException.
 */
package com.ralreza.server.security.access;

/**
 * Thrown when the credentials given at login are not valid.
 */
public class FailedLoginException extends LoginException {

    private static final long serialVersionUID = 1L;

    public FailedLoginException(String message) {
        super(message);
    }
}

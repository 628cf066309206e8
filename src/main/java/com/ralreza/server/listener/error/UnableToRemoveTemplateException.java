/*
 * Extends ValidationException, so code catching ValidationException also catches this case; the
 * message is passed through unchanged.
 */
package com.ralreza.server.listener.error;

import com.ralreza.server.ValidationException;

/**
 * Thrown when an error template cannot be removed, e.g. because it is in use.
 */
public class UnableToRemoveTemplateException extends ValidationException
{
    public UnableToRemoveTemplateException(String message)
    {
        super(message);
    }
}

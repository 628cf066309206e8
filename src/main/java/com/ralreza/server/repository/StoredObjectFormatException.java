/*
 * Carries only a message, with no cause or type fields. A catch of PreferencesWrapperException
 * also takes it.
 */
package com.ralreza.server.repository;

/**
 * Thrown when a stored value cannot be read as the type asked for.
 */
public class StoredObjectFormatException extends PreferencesWrapperException
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    public StoredObjectFormatException(String message)
    {
        super(message);
    }
}

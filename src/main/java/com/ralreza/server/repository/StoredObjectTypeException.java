package com.ralreza.server.repository;

/**
 * Thrown when the stored type of a value is missing, invalid or not the type asked for.
 */
public class StoredObjectTypeException extends PreferencesWrapperException
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    public StoredObjectTypeException(String message)
    {
        super(message);
    }
}

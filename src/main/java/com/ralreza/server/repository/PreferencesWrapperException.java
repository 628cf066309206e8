/*
 * Checked base exception of the preferences store. StoredObjectFormatException,
 * StoredObjectNotFoundException and StoredObjectTypeException extend it, so one catch of this type
 * covers them all.
 */
package com.ralreza.server.repository;

/**
 * Thrown when an object cannot be read from or written to the preferences store.
 */
public class PreferencesWrapperException extends Exception
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    public PreferencesWrapperException(String message)
    {
        super(message);
    }

    public PreferencesWrapperException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public PreferencesWrapperException(Throwable cause)
    {
        super(cause);
    }
}

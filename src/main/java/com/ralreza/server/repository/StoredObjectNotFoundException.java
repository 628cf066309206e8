/*
 * Carries only a message, with no cause. A catch of PreferencesWrapperException also takes it.
 */
package com.ralreza.server.repository;

/**
 * Thrown when no value is stored under the key asked for.
 */
public class StoredObjectNotFoundException extends PreferencesWrapperException
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    public StoredObjectNotFoundException(String message)
    {
        super(message);
    }
}

/*
 * A checked exception; its three constructors mirror Exception's, so a message, a cause, or both
 * can be handed on to the caller.
 */
package com.ralreza.server.management;

/**
 * Thrown when a configuration cannot be exported, imported or reset.
 */
public class ConfigurationManagerException extends Exception
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    public ConfigurationManagerException(String message)
    {
        super(message);
    }

    public ConfigurationManagerException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public ConfigurationManagerException(Throwable cause)
    {
        super(cause);
    }
}

/*
 * Checked exception for a failed policy lookup. There is no no-argument constructor, so callers
 * must pass a message, a cause or both.
 */
package com.ralreza.server.listener;

/**
 * Thrown when no network policy exists under a given name, or none of the asked type.
 */
public class PolicyNotFoundException extends Exception
{
    public PolicyNotFoundException(String message)
    {
        super(message);
    }

    public PolicyNotFoundException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public PolicyNotFoundException(Throwable cause)
    {
        super(cause);
    }
}

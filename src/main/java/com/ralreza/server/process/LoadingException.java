/*
 * A checked exception whose constructors forward message and cause to Exception.
 */
package com.ralreza.server.process;

/**
 * Thrown when a node or policy cannot be loaded.
 */
public class LoadingException extends Exception
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    public LoadingException(final String message)
    {
        super(message);
    }

    /**
     * The message becomes cause.toString(), or null for a null cause.
     */
    public LoadingException(final Throwable cause)
    {
        super(cause);
    }

    public LoadingException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}

/*
 * A checked exception whose constructors hand message and cause to Exception unchanged.
 */
package com.ralreza.server.process;

/**
 * Thrown when a node or policy cannot be deleted.
 */
public class DeletingException extends Exception
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    public DeletingException(final String message)
    {
        super(message);
    }

    /**
     * The message is taken from cause.toString(), or is null if the cause is null.
     */
    public DeletingException(final Throwable cause)
    {
        super(cause);
    }

    public DeletingException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}

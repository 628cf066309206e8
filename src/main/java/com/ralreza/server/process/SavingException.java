/*
 * A checked exception whose constructors pass message and cause to Exception.
 */
package com.ralreza.server.process;

/**
 * Thrown when a node or policy cannot be saved.
 */
public class SavingException extends Exception
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    public SavingException(final String message)
    {
        super(message);
    }

    /**
     * With only a cause, the message is cause.toString(), or null for a null cause.
     */
    public SavingException(final Throwable cause)
    {
        super(cause);
    }

    public SavingException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}

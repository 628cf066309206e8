/*
 * A checked exception for quarantine failures, with constructors for a message, a cause or both,
 * which only pass them on to Exception.
 */
package com.ralreza.server.quarantine;

/**
 * Thrown when a message cannot be put into or read from quarantine.
 */
public class QuarantineException extends Exception
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    public QuarantineException(String message)
    {
        super(message);
    }

    public QuarantineException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public QuarantineException(Throwable cause)
    {
        super(cause);
    }
}

/*
 * A checked exception that passes its message and cause on to Exception.
 */
package com.ralreza.server.process;

/**
 * Thrown when the identification of a document fails.
 */
public class DocIdFailedException extends Exception
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    public DocIdFailedException(final String message)
    {
        super(message);
    }

    /**
     * Without a message, cause.toString() becomes the message, or null for a null cause.
     */
    public DocIdFailedException(final Throwable cause)
    {
        super(cause);
    }

    public DocIdFailedException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}

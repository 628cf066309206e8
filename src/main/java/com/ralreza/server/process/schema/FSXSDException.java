/*
 * Checked exception for a schema that cannot be read or processed; each constructor passes its
 * message, its cause, or both straight to Exception.
 */
package com.ralreza.server.process.schema;

/**
 * Thrown when a schema cannot be read or processed.
 */
public class FSXSDException extends Exception
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    public FSXSDException(final String message)
    {
        super(message);
    }

    public FSXSDException(final Throwable cause)
    {
        super(cause);
    }

    public FSXSDException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}

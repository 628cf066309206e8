/*
 * A checked exception with the four usual Exception constructors.
 */
package com.ralreza.server.process;

/**
 * Thrown when processing a document through a task list fails.
 */
public class ProcessException extends Exception
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    /**
     * Leaves both message and cause null.
     */
    public ProcessException()
    {
        super();
    }

    public ProcessException(final String message)
    {
        super(message);
    }

    /**
     * The message becomes cause.toString(), or null for a null cause.
     */
    public ProcessException(final Throwable cause)
    {
        super(cause);
    }

    public ProcessException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}

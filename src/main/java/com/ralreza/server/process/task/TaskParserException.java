/*
 * Checked exception for task list definitions that cannot be parsed; each constructor passes its
 * message, cause or both straight to Exception.
 */
package com.ralreza.server.process.task;

/**
 * Thrown when a task list definition cannot be parsed.
 */
public class TaskParserException extends Exception
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    public TaskParserException(final String message)
    {
        super(message);
    }

    public TaskParserException(final Throwable cause)
    {
        super(cause);
    }

    public TaskParserException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}

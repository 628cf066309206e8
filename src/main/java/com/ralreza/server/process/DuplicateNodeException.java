/*
 * A checked exception that carries only a message and has no constructor taking a cause.
 */
package com.ralreza.server.process;

/**
 * Thrown when a node of the same name already exists.
 */
public class DuplicateNodeException extends Exception
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    public DuplicateNodeException(final String message)
    {
        super(message);
    }
}

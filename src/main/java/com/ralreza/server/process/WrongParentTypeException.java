/*
 * A checked exception carrying nothing but an optional message, with no constructor for a cause,
 * so code that receives it must declare or catch it.
 */
package com.ralreza.server.process;

/**
 * Thrown when a node is added under a parent of the wrong type.
 */
public class WrongParentTypeException extends Exception
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    public WrongParentTypeException()
    {
        super();
    }

    public WrongParentTypeException(final String message)
    {
        super(message);
    }
}

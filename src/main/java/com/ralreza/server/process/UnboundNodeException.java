/*
 * A checked exception holding only an optional message and no cause, so every caller that can
 * receive it must declare or catch it.
 */
package com.ralreza.server.process;

/**
 * Thrown when a node is not bound to a parent in the namespace.
 */
public class UnboundNodeException extends Exception
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    public UnboundNodeException()
    {
        super();
    }

    public UnboundNodeException(final String message)
    {
        super(message);
    }
}

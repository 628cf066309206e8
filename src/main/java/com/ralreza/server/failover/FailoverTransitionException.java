package com.ralreza.server.failover;

/**
 * Thrown when the failover state cannot change as asked.
 */
public class FailoverTransitionException extends FailoverManagerException
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    public FailoverTransitionException(String message)
    {
        super(message);
    }

    public FailoverTransitionException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

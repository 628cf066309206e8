/*
 * Failover-specific ManagerException carrying a message and optionally a cause;
 * FailoverTransitionException extends it for state changes that cannot be made.
 */
package com.ralreza.server.failover;

import com.ralreza.server.ManagerException;

/**
 * Thrown when the failover settings cannot be saved or applied.
 */
public class FailoverManagerException extends ManagerException
{
    /** Serial version uid. */
    private static final long serialVersionUID = 1L;

    public FailoverManagerException(String message)
    {
        super(message);
    }

    public FailoverManagerException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

/*
 * Checked exception that carries only a message, for a request that should be sent again.
 */
package com.ralreza.server.listener;

/**
 * Thrown by a remote when the request should be sent again, e.g. to another member of a group.
 */
public class RetryException extends Exception
{
    public RetryException(String message)
    {
        super(message);
    }
}

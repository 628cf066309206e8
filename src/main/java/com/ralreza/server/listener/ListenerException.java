/*
 * Checked exception for listener and peer failures. Its four constructors pass any message and
 * cause straight through to Exception.
 */
package com.ralreza.server.listener;

/**
 * Thrown when a listener or remote peer cannot be started, stopped or used.
 */
public class ListenerException extends Exception
{
    public ListenerException()
    {
        super();
    }

    public ListenerException(String message)
    {
        super(message);
    }

    public ListenerException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public ListenerException(Throwable cause)
    {
        super(cause);
    }
}

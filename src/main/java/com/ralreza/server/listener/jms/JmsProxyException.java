/*
 * Wraps JMS failures in the listener exception hierarchy, so callers that handle ListenerException
 * also catch JMS proxy errors; the four constructors only pass message and cause to the
 * superclass.
 */
package com.ralreza.server.listener.jms;

import com.ralreza.server.listener.ListenerException;

/**
 * Thrown when a JMS connection, session or message operation of a listener or remote fails.
 */
public class JmsProxyException extends ListenerException
{
    public JmsProxyException()
    {
        super();
    }

    public JmsProxyException(String message)
    {
        super(message);
    }

    public JmsProxyException(Throwable cause)
    {
        super(cause);
    }

    public JmsProxyException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

/*
 * Keeps Open MQ failures a distinct subtype of JmsProxyException, so a handler that catches
 * JmsProxyException also catches these.
 */
package com.ralreza.server.listener.sunmq;

import com.ralreza.server.listener.jms.JmsProxyException;

/**
 * Thrown when an Open MQ listener or remote fails.
 */
public class SunMqException extends JmsProxyException
{
    public SunMqException(String message)
    {
        super(message);
    }

    public SunMqException(Throwable cause)
    {
        super(cause);
    }
}

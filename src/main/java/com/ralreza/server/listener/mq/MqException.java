/*
 * Reports failures of the IBM MQ listener or remote as a JmsProxyException, built from either a
 * message or a wrapped cause.
 */
package com.ralreza.server.listener.mq;

import com.ralreza.server.listener.jms.JmsProxyException;

/**
 * Thrown when an IBM MQ listener or remote fails.
 */
public class MqException extends JmsProxyException
{
    public MqException(String message)
    {
        super(message);
    }

    public MqException(Throwable cause)
    {
        super(cause);
    }
}

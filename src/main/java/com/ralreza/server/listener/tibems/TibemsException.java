/*
 * Marks JMS proxy failures raised by TIBCO EMS listeners or remotes, built from either a message
 * or a cause, and catchable as JmsProxyException.
 */
package com.ralreza.server.listener.tibems;

import com.ralreza.server.listener.jms.JmsProxyException;

/**
 * Thrown when a TIBCO EMS listener or remote fails.
 */
public class TibemsException extends JmsProxyException
{
    public TibemsException(String message)
    {
        super(message);
    }

    public TibemsException(Throwable cause)
    {
        super(cause);
    }
}

package com.ralreza.server.listener.jms;

import com.ralreza.server.listener.jms.JmsProxyException;

/**
 * Thrown when a synchronous JMS request gets no response.
 */
public class JmsSyncException extends JmsProxyException
{
    public JmsSyncException(String message)
    {
        super(message);
    }
}

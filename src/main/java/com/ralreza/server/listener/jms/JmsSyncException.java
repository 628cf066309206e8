/*
 * Extends JMSException, so code that catches JMSException also catches a missing synchronous
 * response.
 */
package com.ralreza.server.listener.jms;

import javax.jms.JMSException;

/**
 * Thrown when a synchronous JMS request gets no response.
 */
public class JmsSyncException extends JMSException
{
    public JmsSyncException(String message)
    {
        super(message);
    }
}

/*
 * Only a message constructor is given; its one use in this package is the FIPS check in
 * startListener.
 */
package com.ralreza.server.listener.http;

import com.ralreza.server.listener.ListenerException;

/**
 * Thrown when an HTTP listener or remote peer may not start.
 */
public class HttpListenerException extends ListenerException
{
    public HttpListenerException(String message)
    {
        super(message);
    }
}

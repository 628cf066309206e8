package com.ralreza.server.listener.http;

import com.ralreza.server.listener.ListenerException;

/**
 * A listener an HTTP receiver runs beside it for as long as the receiver is in service.
 */
public interface HttpProxyListener
{
    /**
     * @return whether the listener is running
     */
    boolean isRunning();

    /**
     * Stops the listener.
     * @throws ListenerException if it cannot be stopped
     */
    void stop() throws ListenerException;
}

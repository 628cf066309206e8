/*
 * Callback for server shutdown, in which each listener also states how many milliseconds it may
 * take to handle it.
 */
package com.ralreza.server.events;

/**
 * Told when the server begins to shut down.
 */
public interface ShutdownListener
{
    void onShutdown(ShutdownNotificationEvent event);

    /**
     * @return the milliseconds the listener may take to handle the event.
     */
    long getTimeout();
}

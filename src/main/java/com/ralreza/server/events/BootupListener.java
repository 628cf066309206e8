/*
 * Callback invoked with a BootupNotificationEvent once booting is done; implementers supply one
 * method.
 */
package com.ralreza.server.events;

/**
 * Told once the server has finished booting.
 */
public interface BootupListener
{
    void onBootup(BootupNotificationEvent event);
}

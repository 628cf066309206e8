/*
 * Callback for system clock changes, receiving the time read before the change.
 */
package com.ralreza.server.events;

/**
 * Told when the system time has been changed.
 */
public interface TimeChangeListener
{
    void onTimeChange(TimeChangeEvent event);
}

/*
 * A single callback through which a listener receives managed object events.
 */
package com.ralreza.server;

/**
 * Receives the events that {@link DependencyManager} dispatches for the objects a listener registered for.
 */
public interface ManagedObjectEventListener
{
    void onObjectEvent(ManagedObjectEvent event);
}

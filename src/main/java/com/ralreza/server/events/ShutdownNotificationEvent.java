/*
 * Carries a shutdown notification as a source object plus one of two types, shutdown started or
 * shutdown completed. Equality and hashing use the source, through DeepObjects, together with the
 * type.
 */
package com.ralreza.server.events;

import com.ralreza.util.DeepObjects;

public class ShutdownNotificationEvent {
    private final EventType type;
    private final Object source;

    public enum EventType {
        SHUTDOWN_STARTED,

        SHUTDOWN_COMPLETED;

        private EventType() {}
    }

    public ShutdownNotificationEvent(Object source, EventType type) {
        this.source = source;
        this.type = type;
    }

    public Object getSource() { return source; }
    public EventType getType() { return type; }

    /**
     * The explicit null check adds nothing, because instanceof already yields false for null.
     * Types are enum constants, so == is enough to compare them.
     */
    @Override
    public boolean equals(Object o) {
        return o != null
                && o instanceof ShutdownNotificationEvent
                && DeepObjects.deepEquals(((ShutdownNotificationEvent) o).getSource(), getSource())
                && ((ShutdownNotificationEvent) o).getType() == getType();
    }

    /**
     * Hashes the same two fields that equals compares, so equal events give equal hash codes.
     */
    @Override
    public int hashCode() {
        return DeepObjects.hashAll(getSource(), getType());
    }
}

/*
 * Carries a bootup notification as a source object plus an event type. Two events are equal when
 * their sources match by DeepObjects.deepEquals and their types are the same constant.
 */
package com.ralreza.server.events;

import com.ralreza.util.DeepObjects;

public class BootupNotificationEvent {
    private final Object source;
    private EventType type;

    public enum EventType {
        BOOTUP_COMPLETED;
    }

    public BootupNotificationEvent(Object source, EventType type) {
        this.source = source;
        this.type = type;
    }

    public Object getSource() { return source; }
    public EventType getType() { return type; }

    /**
     * instanceof is false for null, so a null argument returns false. The enum types are compared
     * by identity, and hashCode combines the same two values through DeepObjects.hashAll so that
     * it agrees with equals.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof BootupNotificationEvent
                && DeepObjects.deepEquals(((BootupNotificationEvent) o).getSource(), getSource())
                && ((BootupNotificationEvent) o).getType() == getType();
    }

    @Override
    public int hashCode() {
        return DeepObjects.hashAll(getSource(), getType());
    }
}

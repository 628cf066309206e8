/*
 * A checked exception that carries only a message and no cause.
 */
package com.ralreza.server.monitoring;

/**
 * Thrown when monitoring data asked for cannot be given, for example for an unknown node.
 */
public class MonitoringException extends Exception {

    /**
     * A fixed serial version for Java serialization.
     */
    private static final long serialVersionUID = 1L;

    public MonitoringException(String message) {
        super(message);
    }
}

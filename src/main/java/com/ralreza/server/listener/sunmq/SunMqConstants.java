package com.ralreza.server.listener.sunmq;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;

/**
 * Defines constants and shared objects relative to the Sun MQ Listener implementation.
 *
 */

public final class SunMqConstants {

    /**
     * These values are shared by the Sun MQ listener classes, and the private constructor keeps
     * this class constants-only.
     */
    public static final String PROVIDER_NAME = "sunjmq";
    public static final int DEFAULT_PORT = 7676;
    public static final boolean DEFAULT_USE_SSL = false;
    public static final String DEFAULT_NAME = "Default";
    /**
     * The system logger instance.
     */
    protected static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();

    /**
     * Default ctor
     */
    private SunMqConstants() {
        //disallow instance creation.
    }
}

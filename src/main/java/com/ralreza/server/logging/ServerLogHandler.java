/*
 * Adds a lifecycle to the JUL Handler contract: start before records are sent, setEnabled to pause
 * or resume, and dispose at the end. Subclasses still implement publish, flush and close.
 */
package com.ralreza.server.logging;

import java.util.logging.Handler;

/**
 * A handler the server adds to its loggers for an outside destination, which it starts, enables
 * and disposes of.
 */
public abstract class ServerLogHandler extends Handler {

    /**
     * Starts sending records to the destination.
     */
    public abstract void start();

    /**
     * Stops sending records and releases the destination.
     */
    public abstract void dispose();

    public abstract void setEnabled(boolean enabled);

    public abstract boolean isEnabled();
}

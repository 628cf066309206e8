/*
 * A pure delegate: publish, flush and close go straight to the inner handler, and getHandler
 * exposes it. publish applies no level or filter of the wrapper's own; it only forwards the
 * record.
 */
package com.ralreza.server.logging;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Hands every record to the handler it wraps. The system log file sits inside one, so it can be
 * told apart and flushed on its own.
 */
public class WrappedHandler extends Handler {

    private final Handler handler;

    public WrappedHandler(Handler handler) {
        this.handler = handler;
    }

    public Handler getHandler() {
        return handler;
    }

    @Override
    public void publish(LogRecord record) {
        handler.publish(record);
    }

    @Override
    public void flush() {
        handler.flush();
    }

    @Override
    public void close() {
        handler.close();
    }
}

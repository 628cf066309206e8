/*
 * Wraps another handler and drops a record that repeats the one last passed on. The wrapped
 * handler's level and filter decide first, and only records it would log are compared, so the
 * check sees the stream as that handler sees it. publish is synchronized because lastRecord is
 * shared between threads.
 */
package com.ralreza.server.logging;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Hands records to the handler it wraps, leaving out a record that repeats the one before it
 * (same message and parameters, see LogUtils.sameRecord).
 */
public class CompressedHandler extends Handler {

    private final Handler handler;
    private LogRecord lastRecord;

    public CompressedHandler(Handler handler) {
        this.handler = handler;
    }

    public Handler getHandler() {
        return handler;
    }

    @Override
    public synchronized void publish(LogRecord record) {
        // Checking before the comparison means a filtered-out record never becomes lastRecord and
        // cannot break a run of repeats.
        if (!handler.isLoggable(record)) {
            return;
        }
        if (lastRecord != null && LogUtils.sameRecord(lastRecord, record)) {
            return;
        }
        // Only consecutive repeats are dropped: records A, A, B, A publish as A, B, A.
        lastRecord = record;
        handler.publish(record);
    }

    @Override
    public boolean isLoggable(LogRecord record) {
        return handler.isLoggable(record);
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

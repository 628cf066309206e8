/*
 * A java.util.logging handler that passes matching log records to the queue of the
 * MonitoringManager singleton.
 */
package com.ralreza.server.monitoring;

import com.ralreza.server.logging.FSLogRecord;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Queues the records of the gateway's logs for the monitoring manager, which sends them to the
 * central console.
 */
public class MonitoringLogHandler extends Handler {
    @Override
    public void publish(LogRecord record) {
        // Only FSLogRecord instances that pass the handler's level and filter are queued; all
        // other records are dropped.
        if (record instanceof FSLogRecord && isLoggable(record)) {
            MonitoringManager.getInstance().enqueue((FSLogRecord) record);
        }
    }

    /**
     * Nothing is buffered here, so flush and close have no work.
     */
    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}

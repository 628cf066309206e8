package com.ralreza.server.monitoring;

/**
 * An event the monitoring manager queues, counts and archives: a system snapshot, a transaction
 * record or a log record.
 */
public interface MonitoringEvent {
}

package com.ralreza.server.monitoring;

/**
 * The request and latency figures of one operation of a policy.
 */
public class Operation extends MonitoringInfo {
}

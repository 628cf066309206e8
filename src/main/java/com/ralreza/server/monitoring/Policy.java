/*
 * Holds one policy's id as a string, beside the request and latency figures it inherits from
 * MonitoringInfo.
 */
package com.ralreza.server.monitoring;

/**
 * The request and latency figures of one policy.
 */
public class Policy extends MonitoringInfo {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}

/*
 * Adds the client address to the invocation figures of AbstractRecordModel.
 */
package com.ralreza.server.monitoring;

/**
 * The invocations from one client address.
 */
public class IpRecordModel extends AbstractRecordModel {
    private String ip;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}

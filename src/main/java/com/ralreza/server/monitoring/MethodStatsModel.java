/*
 * Pairs an HTTP method name with per-address invocation figures; both are plain settable fields.
 */
package com.ralreza.server.monitoring;

import java.util.List;

/**
 * The invocations of one HTTP method, by client address.
 */
public class MethodStatsModel {
    private String method;
    private List<IpRecordModel> ipRecords;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public List<IpRecordModel> getIpRecords() {
        return ipRecords;
    }

    /**
     * The list is stored as given, without a copy or a null check.
     */
    public void setIpRecords(List<IpRecordModel> ipRecords) {
        this.ipRecords = ipRecords;
    }
}

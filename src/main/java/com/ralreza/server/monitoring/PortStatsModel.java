/*
 * Holds one port's part of a PolicyStatsModel report. Records and operation statistics are final
 * lists filled only through the add methods, while the method statistics list can be replaced
 * whole through its setter. The getters return the live lists, not copies.
 */
package com.ralreza.server.monitoring;

import java.util.ArrayList;
import java.util.List;

/**
 * The invocations of one port: its operation rows, its WSDL operations and its HTTP methods.
 */
public class PortStatsModel {
    private String portName;
    private final List<OperationRecordModel> records = new ArrayList<>();
    private final List<OperationStatsModel> operationStats = new ArrayList<>();
    /**
     * Starts empty. setMethodStats replaces the reference with any list, null included.
     */
    private List<MethodStatsModel> methodStats = new ArrayList<>();

    public String getPortName() {
        return portName;
    }

    public void setPortName(String portName) {
        this.portName = portName;
    }

    public List<OperationRecordModel> getRecords() {
        return records;
    }

    public void addRecord(OperationRecordModel record) {
        records.add(record);
    }

    public List<OperationStatsModel> getOperationStats() {
        return operationStats;
    }

    public void addOperationStats(OperationStatsModel stats) {
        operationStats.add(stats);
    }

    public List<MethodStatsModel> getMethodStats() {
        return methodStats;
    }

    public void setMethodStats(List<MethodStatsModel> methodStats) {
        this.methodStats = methodStats;
    }
}

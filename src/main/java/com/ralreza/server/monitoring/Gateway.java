/*
 * Holds one gateway's figures: the request and latency numbers it inherits from MonitoringInfo,
 * plus resource use over a range and at its newest sample. GatewayCurrentStatsQuery finds each
 * Gateway by its name in the Gateways table. It fills the current CPU, memory, thread and
 * connection values, rounding CPU and memory to one decimal place. Averages are doubles because
 * they can fall between whole numbers, while the maximum and current thread and connection counts
 * are ints.
 */
package com.ralreza.server.monitoring;

/**
 * The figures of one gateway: its requests and latencies, and its CPU, memory, threads and connections (average, maximum and current).
 */
public class Gateway extends MonitoringInfo {
    /**
     * An id of 0 means no filter to the queries that take a gateway id, such as
     * OperationErrorCountQuery.
     */
    private int id;
    /**
     * CPU figures; the current one is the newest sample's value as GatewayCurrentStatsQuery rounds
     * it, so 37.26 becomes 37.3.
     */
    private double avgCpu;
    private double maxCpu;
    private double curCpu;
    /**
     * Memory figures, kept the same way as the CPU ones.
     */
    private double avgMem;
    private double maxMem;
    private double curMem;
    /**
     * Threads: the average is a double, while the maximum and current values are whole counts, and
     * the current one is read with getInt.
     */
    private double avgThreads;
    private int maxThreads;
    private int curThreads;
    /**
     * Established connections; curEstConns comes from General.conn_est.
     */
    private double avgEstConns;
    private int maxEstConns;
    private int curEstConns;
    /**
     * Connections in close-wait; curCloseWaitConns comes from General.conn_close_w.
     */
    private double avgCloseWaitConns;
    private int maxCloseWaitConns;
    private int curCloseWaitConns;
    /**
     * Connections in time-wait; curTimeWaitConns comes from General.conn_time_w.
     */
    private double avgTimeWaitConns;
    private int maxTimeWaitConns;
    private int curTimeWaitConns;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getAvgCpu() {
        return avgCpu;
    }

    public void setAvgCpu(double avgCpu) {
        this.avgCpu = avgCpu;
    }

    public double getMaxCpu() {
        return maxCpu;
    }

    public void setMaxCpu(double maxCpu) {
        this.maxCpu = maxCpu;
    }

    public double getCurCpu() {
        return curCpu;
    }

    public void setCurCpu(double curCpu) {
        this.curCpu = curCpu;
    }

    public double getAvgMem() {
        return avgMem;
    }

    public void setAvgMem(double avgMem) {
        this.avgMem = avgMem;
    }

    public double getMaxMem() {
        return maxMem;
    }

    public void setMaxMem(double maxMem) {
        this.maxMem = maxMem;
    }

    public double getCurMem() {
        return curMem;
    }

    public void setCurMem(double curMem) {
        this.curMem = curMem;
    }

    public double getAvgThreads() {
        return avgThreads;
    }

    public void setAvgThreads(double avgThreads) {
        this.avgThreads = avgThreads;
    }

    public int getMaxThreads() {
        return maxThreads;
    }

    public void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
    }

    public int getCurThreads() {
        return curThreads;
    }

    public void setCurThreads(int curThreads) {
        this.curThreads = curThreads;
    }

    public double getAvgEstConns() {
        return avgEstConns;
    }

    public void setAvgEstConns(double avgEstConns) {
        this.avgEstConns = avgEstConns;
    }

    public int getMaxEstConns() {
        return maxEstConns;
    }

    public void setMaxEstConns(int maxEstConns) {
        this.maxEstConns = maxEstConns;
    }

    public int getCurEstConns() {
        return curEstConns;
    }

    public void setCurEstConns(int curEstConns) {
        this.curEstConns = curEstConns;
    }

    public double getAvgCloseWaitConns() {
        return avgCloseWaitConns;
    }

    public void setAvgCloseWaitConns(double avgCloseWaitConns) {
        this.avgCloseWaitConns = avgCloseWaitConns;
    }

    public int getMaxCloseWaitConns() {
        return maxCloseWaitConns;
    }

    public void setMaxCloseWaitConns(int maxCloseWaitConns) {
        this.maxCloseWaitConns = maxCloseWaitConns;
    }

    public int getCurCloseWaitConns() {
        return curCloseWaitConns;
    }

    public void setCurCloseWaitConns(int curCloseWaitConns) {
        this.curCloseWaitConns = curCloseWaitConns;
    }

    public double getAvgTimeWaitConns() {
        return avgTimeWaitConns;
    }

    public void setAvgTimeWaitConns(double avgTimeWaitConns) {
        this.avgTimeWaitConns = avgTimeWaitConns;
    }

    public int getMaxTimeWaitConns() {
        return maxTimeWaitConns;
    }

    public void setMaxTimeWaitConns(int maxTimeWaitConns) {
        this.maxTimeWaitConns = maxTimeWaitConns;
    }

    public int getCurTimeWaitConns() {
        return curTimeWaitConns;
    }

    public void setCurTimeWaitConns(int curTimeWaitConns) {
        this.curTimeWaitConns = curTimeWaitConns;
    }
}

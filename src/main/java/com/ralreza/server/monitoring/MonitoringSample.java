/*
 * Adds up raw totals for one bucket and turns them into averages when they are read. Callers add
 * each resource figure once per period and then call addTime, which counts the period. The getters
 * divide resource totals by the number of periods and latency by the number of requests. reset
 * zeroes everything so the object can serve the next bucket. Every method locks the object, so
 * readers never see totals that are only partly updated.
 */
package com.ralreza.server.monitoring;

/**
 * One time bucket (a second or a minute) of the figures the gateway keeps without a monitoring
 * database: CPU and memory use, threads and connections, and the requests with their latency and
 * errors. A bucket holds data once its period is closed with {@link #addTime(long)}.
 */
public class MonitoringSample {
    private long timestamp;
    private long periodMillis;
    /**
     * Number of closed periods, which is the divisor of the resource averages.
     */
    private int samples;
    private double cpuTotal;
    private double memTotal;
    private int activeThreads;
    private int estConns;
    private int closeWaitConns;
    private int timeWaitConns;
    /**
     * Counted only by addLatency; markError does not add to it.
     */
    private long requestCount;
    private int errorCount;
    private long latencyTotal;

    /**
     * Empties the bucket for a new period.
     */
    public synchronized void reset() {
        timestamp = 0;
        periodMillis = 0;
        samples = 0;
        cpuTotal = 0;
        memTotal = 0;
        activeThreads = 0;
        estConns = 0;
        closeWaitConns = 0;
        timeWaitConns = 0;
        requestCount = 0;
        errorCount = 0;
        latencyTotal = 0;
    }

    public synchronized void addCpu(double cpu) {
        cpuTotal += cpu;
    }

    public synchronized void addMem(double mem) {
        memTotal += mem;
    }

    public synchronized void addActiveThreads(int threads) {
        activeThreads += threads;
    }

    public synchronized void addConnEstablished(int count) {
        estConns += count;
    }

    public synchronized void addConnCloseWait(int count) {
        closeWaitConns += count;
    }

    public synchronized void addConnTimeWait(int count) {
        timeWaitConns += count;
    }

    /**
     * Counts one request with its latency.
     */
    public synchronized void addLatency(long latency) {
        // Latencies of 10 and 30 give a requestCount of 2 and a getLatency of 20.0.
        requestCount++;
        latencyTotal += latency;
    }

    /**
     * Counts one failed request.
     */
    public synchronized void markError() {
        errorCount++;
    }

    /**
     * Closes one period of the given length: the bucket is stamped with the current time.
     */
    public synchronized void addTime(long millis) {
        samples++;
        periodMillis += millis;
        // Wall-clock time of the last close, in milliseconds.
        timestamp = System.currentTimeMillis();
    }

    /**
     * @return true once a period of the bucket is closed
     */
    public synchronized boolean hasData() {
        return samples > 0;
    }

    /**
     * @return the time the bucket was last closed, or 0
     */
    public synchronized long getTimestamp() {
        return timestamp;
    }

    public synchronized double getCpuUsage() {
        // addCpu(40), addTime, addCpu(60), addTime gives a total of 100 over 2 samples, so 50.
        return samples == 0 ? 0 : cpuTotal / samples;
    }

    public synchronized double getMemoryUsage() {
        return samples == 0 ? 0 : memTotal / samples;
    }

    public synchronized int getActiveThreads() {
        // Integer division truncates, so 5 threads over 2 samples give 2.
        return samples == 0 ? 0 : activeThreads / samples;
    }

    public synchronized int getEstConns() {
        return samples == 0 ? 0 : estConns / samples;
    }

    public synchronized int getCloseWaitConns() {
        return samples == 0 ? 0 : closeWaitConns / samples;
    }

    public synchronized int getTimeWaitConns() {
        return samples == 0 ? 0 : timeWaitConns / samples;
    }

    public synchronized long getRequestCount() {
        return requestCount;
    }

    public synchronized int getErrorCount() {
        return errorCount;
    }

    /**
     * @return the average latency of the requests in milliseconds
     */
    public synchronized double getLatency() {
        return requestCount == 0 ? 0 : latencyTotal / (double) requestCount;
    }

    /**
     * @return the requests per second over the closed periods
     */
    public synchronized double getThroughput() {
        // 30 requests over 60000 ms of closed periods give 0.5 per second.
        return periodMillis == 0 ? 0 : requestCount * 1000.0 / periodMillis;
    }
}

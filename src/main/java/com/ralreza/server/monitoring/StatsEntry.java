package com.ralreza.server.monitoring;

import com.ralreza.server.listener.ProcessState;

import java.util.Date;

/**
 * The requests that one client address made to a monitored node: their count, errors, sizes and
 * latencies, and the time of the last one.
 */
public class StatsEntry {
    private final String name;
    private Date lastTime;
    private int requests;
    private int errors;
    private long totalLatency;
    private long totalSize;
    private int maxLatency;
    private int maxSize;
    private int minLatency;
    private int minSize;

    public StatsEntry(ProcessState processState) {
        this.name = keyOf(processState);
    }

    /**
     * @return the key of the entry of a request: its client address
     */
    public static String keyOf(ProcessState processState) {
        return processState.getClientHost();
    }

    /**
     * Counts a request with its size.
     */
    public synchronized void recordRequest(ProcessState processState) {
        requests++;
        lastTime = new Date();
        int size = (int) Math.min(Integer.MAX_VALUE, Math.max(0, processState.getTimestamp()));
        totalSize += size;
        maxSize = Math.max(maxSize, size);
        if (size > 0 && (minSize == 0 || size < minSize)) {
            minSize = size;
        }
    }

    /**
     * Counts the response to a request: its latency, and an error when the request failed.
     */
    public synchronized void recordResponse(ProcessState processState) {
        long start = processState.getStartTime();
        int latency = start > 0 ? (int) Math.max(0, System.currentTimeMillis() - start) : 0;
        totalLatency += latency;
        maxLatency = Math.max(maxLatency, latency);
        if (latency > 0 && (minLatency == 0 || latency < minLatency)) {
            minLatency = latency;
        }
        if (processState.hasError()) {
            errors++;
        }
        lastTime = new Date();
    }

    public String getName() {
        return name;
    }

    public synchronized Date getLastTime() {
        return lastTime;
    }

    public synchronized int getRequests() {
        return requests;
    }

    public synchronized int getErrors() {
        return errors;
    }

    public synchronized int getSuccesses() {
        return requests - errors;
    }

    public synchronized long getTotalLatency() {
        return totalLatency;
    }

    public synchronized long getTotalSize() {
        return totalSize;
    }

    public synchronized int getMaxLatency() {
        return maxLatency;
    }

    public synchronized int getMaxSize() {
        return maxSize;
    }

    public synchronized int getMinLatency() {
        return minLatency;
    }

    public synchronized int getMinSize() {
        return minSize;
    }

    public synchronized void resetMaxLatency() {
        maxLatency = 0;
    }

    public synchronized void resetMaxSize() {
        maxSize = 0;
    }

    public synchronized void resetMinLatency() {
        minLatency = 0;
    }

    public synchronized void resetMinSize() {
        minSize = 0;
    }
}

/*
 * Collects one policy's latencies in a fixed list of LatencyStats buckets, one per
 * OperationStats.HOURS_PER_DAY slot. It also keeps per-operation statistics in a concurrent map
 * that creates them when first asked for by name. Callers on several threads can look up
 * operations without locking.
 */
package com.ralreza.server.monitoring;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The latencies of one policy, kept in one bucket per hour of the day, with those of its
 * operations.
 */
public class PolicyStats {
    private String name;
    private final List<LatencyStats> hourlyBuckets;
    private final Map<String, OperationStats> operations = new ConcurrentHashMap<>();

    public PolicyStats() {
        List<LatencyStats> list = new ArrayList<>(OperationStats.HOURS_PER_DAY);
        for (int i = 0; i < OperationStats.HOURS_PER_DAY; i++) {
            list.add(new LatencyStats());
        }
        // Wrapping the list stops buckets from being added or removed, so the hour index stays
        // valid. The buckets themselves stay mutable.
        this.hourlyBuckets = Collections.unmodifiableList(list);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the buckets, indexed by the hour of the day
     */
    public List<LatencyStats> getHourlyBuckets() {
        return hourlyBuckets;
    }

    /**
     * @return the statistics of the named operation, made on first use
     */
    public OperationStats getOperation(String operationName) {
        // ConcurrentHashMap.computeIfAbsent creates at most one OperationStats per name, even
        // under concurrent calls, and passes the name to its constructor. A null name throws
        // NullPointerException.
        return operations.computeIfAbsent(operationName, OperationStats::new);
    }

    public Map<String, OperationStats> getOperations() {
        return operations;
    }
}

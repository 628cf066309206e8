/*
 * Keeps one atomic running total per metric, created on its first record, so handlers on many
 * threads can add to the same total without a lock.
 */
package com.ralreza.server.listener.nfs.metrics;

import com.cloudera.hadoop.hdfs.nfs.metrics.MetricConstants;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Running totals of the NFS server, one per metric.
 */
public final class NfsMetrics {

    private final Map<MetricConstants.Metric, AtomicLong> totals = new ConcurrentHashMap<>();

    /**
     * @param metric the metric
     * @param value the amount to add to its total
     */
    public void record(MetricConstants.Metric metric, long value) {
        // computeIfAbsent on the ConcurrentHashMap creates the counter atomically, so two first
        // records of a metric land in one counter: recording 5 and then 3 gives 8.
        totals.computeIfAbsent(metric, m -> new AtomicLong()).addAndGet(value);
    }

    /**
     * @param metric the metric
     * @return its total, 0 if nothing was recorded
     */
    public long get(MetricConstants.Metric metric) {
        AtomicLong total = totals.get(metric);
        // get never creates an entry; a metric that was never recorded reads as 0.
        return (total == null) ? 0L : total.get();
    }
}

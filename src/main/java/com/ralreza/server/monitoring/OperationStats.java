/*
 * Holds a name and 24 LatencyStats buckets created up front, one for each hour of the day.
 */
package com.ralreza.server.monitoring;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The latencies of one operation, kept in one bucket per hour of the day.
 */
public class OperationStats {
    public static final int HOURS_PER_DAY = 24;

    private final String name;
    private final List<LatencyStats> buckets;

    public OperationStats(String name) {
        this.name = name;
        List<LatencyStats> list = new ArrayList<>(HOURS_PER_DAY);
        for (int i = 0; i < HOURS_PER_DAY; i++) {
            list.add(new LatencyStats());
        }
        // The list cannot be resized or changed, so indexes 0 to 23 always exist; the LatencyStats
        // objects in it are handed out as they are, not copied.
        this.buckets = Collections.unmodifiableList(list);
    }

    public String getName() {
        return name;
    }

    /**
     * @return the buckets, indexed by the hour of the day
     */
    public List<LatencyStats> getBuckets() {
        return buckets;
    }
}

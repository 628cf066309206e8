/*
 * Sorts cache entry statistics for display by hits, misses, purges or hit rate, ascending or
 * descending. compare picks the counter from the field given at construction and flips the sign of
 * the result for descending order.
 */
package com.ralreza.server.gateway;

import java.util.Comparator;

/**
 * Orders cache entry statistics by one of their counters, for the cache meter grid.
 */
public class CacheStatsGlobalComparator
    implements Comparator<CacheEntryStatistics>
{
    /**
     * The counter to sort by.
     */
    public enum Field
    {
        HITS, MISSES, HIT_RATE, PURGES
    }

    /**
     * The sort direction.
     */
    public enum Order
    {
        ASCENDING, DESCENDING
    }

    private final Field _field;
    private final Order _order;

    public CacheStatsGlobalComparator(Field field, Order order)
    {
        _field = field;
        _order = order;
    }

    @Override
    public int compare(CacheEntryStatistics first, CacheEntryStatistics second)
    {
        int result;
        switch (_field)
        {
            case HITS:
                result = Long.compare(first.getHits(), second.getHits());
                break;
            case MISSES:
                result = Long.compare(first.getMisses(), second.getMisses());
                break;
            case PURGES:
                result = Long.compare(first.getPurges(), second.getPurges());
                break;
            // HIT_RATE is the only value that reaches the default branch, and Float.compare is
            // used because the rate is a float.
            default:
                result = Float.compare(first.getHitRate(), second.getHitRate());
                break;
        }
        // For example, 5 hits against 3 gives a positive result, so 3 comes first in ascending
        // order and 5 comes first in descending order.
        return _order == Order.DESCENDING ? -result : result;
    }
}

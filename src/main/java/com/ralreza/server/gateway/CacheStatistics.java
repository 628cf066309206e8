/*
 * Keeps hit, miss and purge counts for display, either per policy through recordResult and
 * recordAccess, or, in the shared instance, by copying the counters of ResponseCache in refresh.
 * Every counter read and write takes the object's lock, and getHitRate derives its ratio from the
 * counters as they stand at that moment. loadStatistics does not touch the counters: it walks the
 * entry groups of ResponseCache and filters them by key.
 */
package com.ralreza.server.gateway;

import java.util.ArrayList;
import java.util.List;

/**
 * Hit, miss and purge counters, kept per cache policy by {@link ResponseCache} and, in the shared
 * instance, for the whole cache as last loaded by {@link #refresh()}.
 */
public class CacheStatistics
{
    /**
     * Created once, when the class loads, so getInstance never returns null.
     */
    private static final CacheStatistics INSTANCE = new CacheStatistics();

    /**
     * Unlike the counters, the name is read and written without taking the lock, and it stays null
     * until setName is called.
     */
    private String _name;
    private long _hits;
    private long _misses;
    private long _purges;

    /**
     * @return the statistics of the whole cache
     */
    public static CacheStatistics getInstance()
    {
        return INSTANCE;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    /**
     * Counts one purge.
     */
    public synchronized void recordAccess()
    {
        _purges++;
    }

    /**
     * Counts one cache check.
     *
     * @param hit true if the entry was found in the cache
     */
    public synchronized void recordResult(boolean hit)
    {
        if (hit)
        {
            _hits++;
        }
        else
        {
            _misses++;
        }
    }

    /**
     * Loads the current counters of the response cache.
     */
    public synchronized void refresh()
    {
        // The values are replaced, not added to, so anything counted by recordResult or
        // recordAccess on this instance is lost at the next refresh.
        CacheStats stats = ResponseCache.getInstance().getStats();
        _hits = stats.getHits();
        _misses = stats.getMisses();
        _purges = stats.getPurges();
    }

    public synchronized long getHits()
    {
        return _hits;
    }

    public synchronized long getMisses()
    {
        return _misses;
    }

    public synchronized long getPurges()
    {
        return _purges;
    }

    /**
     * @return hits divided by all checks, between 0 and 1; 0 before any check
     */
    public synchronized float getHitRate()
    {
        long total = _hits + _misses;
        // The cast to float comes before the division, because long division would give 0 for any
        // rate below 1; for example, 3 hits and 1 miss give 0.75.
        return total == 0 ? 0F : (float) _hits / total;
    }

    /**
     * Lists the entry statistics of the given policies whose key contains the search text.
     *
     * @param policies the cache policies to list
     * @param search the text to look for in the keys; null or empty lists all entries
     * @return the matching entry statistics, policy by policy, in key order
     */
    public List<CacheEntryStatistics> loadStatistics(List<CachePolicy> policies, String search)
    {
        List<CacheEntryStatistics> result = new ArrayList<>();
        ResponseCache cache = ResponseCache.getInstance();
        for (CachePolicy policy : policies)
        {
            ResponseCache.PolicyEntryGroup group = cache.getPolicyGroup(policy);
            for (String key : group.keys())
            {
                // The match is a case-sensitive substring test, so "img" matches "/img/a.png" but
                // not "/IMG/a.png".
                if (search == null || search.isEmpty() || key.contains(search))
                {
                    CacheEntryStatistics entry = group.getEntry(key);
                    // A key whose entry lookup returns null is left out rather than adding null to
                    // the result.
                    if (entry != null)
                    {
                        result.add(entry);
                    }
                }
            }
        }
        return result;
    }
}

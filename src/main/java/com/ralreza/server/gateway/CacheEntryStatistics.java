/*
 * Per-entry cache counters: hits and misses are recorded per cache check and purges are counted
 * apart, all under the instance lock. Each instance takes an increasing id shared across the
 * process. The expiry is not stored but looked up by the entry key in the policy's cache each time
 * it is asked for.
 */
package com.ralreza.server.gateway;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The hit, miss and purge counters of one cache entry, keyed by its cache key within its policy.
 */
public class CacheEntryStatistics
{
    private static final AtomicLong NEXT_ID = new AtomicLong();

    /**
     * Taken when the instance is built, starting at 1, so every instance in this JVM gets a
     * different id.
     */
    private final long _id = NEXT_ID.incrementAndGet();
    private String _policyName;
    private CachePolicy _policy;
    private String _taskList;
    private String _key;
    private long _hits;
    private long _misses;
    private long _purges;

    /**
     * @return a number that tells this entry from all others
     */
    public long getId()
    {
        return _id;
    }

    public String getCachePolicyReferenceName()
    {
        return _policyName;
    }

    public void setPolicyName(String policyName)
    {
        _policyName = policyName;
    }

    public CachePolicy getPolicy()
    {
        return _policy;
    }

    public void setPolicy(CachePolicy policy)
    {
        _policy = policy;
    }

    /**
     * @return the task list that first used this entry
     */
    public String getTaskList()
    {
        return _taskList;
    }

    public void setTaskList(String taskList)
    {
        _taskList = taskList;
    }

    public String getKey()
    {
        return _key;
    }

    public void setKey(String key)
    {
        _key = key;
    }

    /**
     * Counts one purge of the entry.
     */
    public synchronized void recordAccess()
    {
        _purges++;
    }

    /**
     * Counts one cache check of the entry.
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
        // 3 hits and 1 miss give 0.75; the zero check returns 0 instead of the NaN that 0/0 in
        // float would give.
        return total == 0 ? 0F : (float) _hits / total;
    }

    /**
     * @return the time in milliseconds at which the entry expires from memory, or 0 when it is
     * not (or no longer) held in memory
     */
    public long getExpiration()
    {
        // Without a policy there is no cache to ask, so the entry counts as not held in memory.
        if (_policy == null)
        {
            return 0;
        }
        // Not synchronized; asks the ResponseCache singleton for the policy's cache and the expiry
        // date stored for this key.
        Date expiry = ResponseCache.getInstance().policyCache(_policy).getExpiryDate(_key);
        return expiry == null ? 0 : expiry.getTime();
    }

    /**
     * @return the whole seconds left until the entry expires; zero or less when it has expired
     */
    public long getRemainingSeconds()
    {
        long expiration = getExpiration();
        // toSeconds truncates toward zero: 1500 ms left gives 1, 500 ms past expiry gives 0, and
        // 2500 ms past gives -2.
        return expiration < 1 ? 0 : TimeUnit.MILLISECONDS.toSeconds(expiration - System.currentTimeMillis());
    }
}

/*
 * Holds the three running counters of the whole response cache behind the object's lock:
 * recordWrite adds a hit or a miss, recordRead adds a purge, reset zeroes all three, and clone
 * copies them in one step.
 */
package com.ralreza.server.gateway;

/**
 * The counters of the whole response cache: hits and misses of cache checks, and purges.
 * Updates and reads are synchronized; {@link #clone()} gives a consistent snapshot.
 */
public class CacheStats
    implements Cloneable
{
    private long _hits;
    private long _misses;
    private long _purges;

    /**
     * Counts one cache check.
     *
     * @param hit true if the entry was found in the cache
     */
    public synchronized void recordWrite(boolean hit)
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
     * Counts one purged entry.
     */
    public synchronized void recordRead()
    {
        _purges++;
    }

    /**
     * All three fields are cleared under one lock, so a clone never holds some values reset and
     * others not.
     */
    public synchronized void reset()
    {
        _hits = 0;
        _misses = 0;
        _purges = 0;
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

    @Override
    public synchronized CacheStats clone()
    {
        try
        {
            return (CacheStats) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // Object.clone does not throw here because the class implements Cloneable; the catch
            // exists only to satisfy the checked exception.
            throw new UnsupportedOperationException(e.getMessage());
        }
    }
}

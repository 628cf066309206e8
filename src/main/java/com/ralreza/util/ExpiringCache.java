/*
 * Keeps key/value pairs in a bounded, access-ordered LruCache, where each value is wrapped in a
 * CacheEntry carrying an absolute deadline, and charges a fixed memory reservation per entry
 * against the system MemoryHandler. Writes go through storeEntry, which computes the deadline and
 * then calls addEntry to reserve memory before inserting. Every path that drops an entry (remove,
 * LRU eviction, expiry) ends in removeEntry, which gives the reservation back. Expired entries are
 * dropped lazily on lookup and in bulk by a sweep on a shared daemon timer. That sweep only exists
 * after setExpirationSeconds has been called; until then expiry is only checked on access.
 */
package com.ralreza.util;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.PolicyLogConfig;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DocIdentificationManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class ExpiringCache<K, V> implements TimedCache<K, V> {

    private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();

    /** Shared timer for invalidating expired cache entries.
     * It is shared by all cache instances that have expiry enabled. */
    protected static final Timer timer;
    static {
        final String cacheName = "Expiring Cache";
        // One daemon thread serves every instance, so it does not keep the JVM alive, and a slow
        // sweep in one cache delays the sweeps of all the others.
        timer = new Timer(cacheName, true);
    }

    /**
     * 60 seconds, used both as the lifetime for put and as the sweep period.
     */
    private static final int defaultExpirySeconds = (int) TimeUnit.MINUTES.toSeconds(1);

    /**
     * Used when the constructor receives -1 as maxSize.
     */
    private static final int defaultMaxSize = 300;

    /**
     * Reads and writes of the map all happen inside synchronized methods or synchronized (this)
     * blocks, so this object's monitor guards it.
     */
    private final LruCache<K, CacheEntry<K, V>> entries;

    /**
     * Zero means no sweep is scheduled, and it makes put remove the key instead of storing it.
     */
    private long expirationSeconds = defaultExpirySeconds;

    private TimerTask expireTask;

    /**
     * Kilobytes reserved for each stored entry and released when that entry leaves the map.
     */
    private final long reservationSize;

    private final String reservationName;

    private boolean alignExpiry;

    public ExpiringCache(String reservationName, long reservationSize) {
        // -1 selects defaultMaxSize.
        this(reservationName, -1, reservationSize);
    }

    /**
     *
     * @param reservationSize expected size in Kb
     */
    public ExpiringCache(String reservationName, int maxSize, long reservationSize) {
        this.reservationName = reservationName;
        this.reservationSize = reservationSize;
        // EvictionHandler sends each entry that LruCache reports as evicted to remove, so that
        // entry's memory reservation is released too.
        entries = new LruCache<>(LruCache.OrderingMode.ACCESS, maxSize == -1 ? defaultMaxSize : maxSize,
                new EvictionHandler<K, V>(this));
    }

    /**
     * Resets expiry.
     */
    private synchronized void reschedule() {
        // Cancelling the old task first keeps a single sweep per cache on the shared timer;
        // otherwise every call would add another periodic task.
        if (expireTask != null) {
            expireTask.cancel();
            expireTask = null;
        }
        if (expirationSeconds > 0L) {
            long interval = TimeUnit.SECONDS.toMillis(expirationSeconds);
            expireTask = new ExpireTask<>(this);
            // With alignment on and a period of exactly a second, minute, hour or day, the first
            // sweep lands on the next such boundary and repeats every period from there. For
            // example, a 60-second period set 37 seconds into a minute first runs at the start of
            // the next minute.
            if (isAlignExpiry()) {
                Date iterationDate = computeExpiryDate(interval);
                timer.schedule(expireTask, iterationDate, interval);
            } else {
                timer.schedule(expireTask, interval, interval);
            }
        }
    }

    private static final Date computeExpiryDate(long interval) {
        if (TimeUnit.SECONDS.toMillis(1) == interval) {
            return DateHelper.nextSecond();
        } else if (TimeUnit.MINUTES.toMillis(1) == interval) {
            return DateHelper.nextMinute();
        } else if (TimeUnit.HOURS.toMillis(1) == interval) {
            return DateHelper.nextHour();
        } else if (TimeUnit.DAYS.toMillis(1) == interval) {
            return DateHelper.tomorrow();
        } else {
            // Periods that are not one of those units are not aligned: the first run comes one
            // full interval from now.
            long now = System.currentTimeMillis();
            return new Date(now + interval);
        }
    }

    /** Converts the given number of seconds to an aligned date and returns the number of seconds in the aligned time period. */
    private static final long toAlignedSeconds(long targetSeconds) {
        final long targetWaitMillis = TimeUnit.SECONDS.toMillis(targetSeconds);
        final long nowMillis = System.currentTimeMillis();
        long millis;
        Date date;
        if (TimeUnit.SECONDS.toMillis(1) == targetWaitMillis) {
            date = DateHelper.nextSecond();
            millis = date.getTime() - nowMillis;
        } else if (TimeUnit.MINUTES.toMillis(1) == targetWaitMillis) {
            date = DateHelper.nextMinute();
            millis = date.getTime() - nowMillis;
        } else if (TimeUnit.HOURS.toMillis(1) == targetWaitMillis) {
            date = DateHelper.nextHour();
            millis = date.getTime() - nowMillis;
        } else if (TimeUnit.DAYS.toMillis(1) == targetWaitMillis) {
            date = DateHelper.tomorrow();
            millis = date.getTime() - nowMillis;
        } else {
            millis = targetWaitMillis;
        }

        return TimeUnit.MILLISECONDS.toSeconds(millis);
    }

    @Override
    public final void setExpirationSeconds(long expirationSeconds) {
        // Zero is accepted; it cancels the sweep and turns later put calls into removals.
        if (expirationSeconds < 0L) {
            throw new IllegalArgumentException(
                    "Expiration time must be a positive integer");
        }

        // The field update and the rescheduling share one lock, so the timer period always matches
        // the stored value.
        synchronized (this) {
            this.expirationSeconds = expirationSeconds;
            reschedule();
        }
    }

    @Override
    public final synchronized long getExpirationSeconds() {
        return expirationSeconds;
    }

    @Override
    public final synchronized void setAlignExpiry(boolean alignExpiry) {
        this.alignExpiry = alignExpiry;
    }

    @Override
    public final synchronized boolean isAlignExpiry() {
        return alignExpiry;
    }

    @Override
    public final V put(K key, V value) throws LowMemoryException {
        return storeEntry(key, value, expirationSeconds, false);
    }

    @Override
    public final V putNoExpiry(K key, V value) throws LowMemoryException {
        // With noExpiry set, validation and alignment are skipped and the entry gets -1, for which
        // isExpired is always false.
        return storeEntry(key, value, -1L, true);
    }

    @Override
    public final V putWithExpiry(K key, V value, long expirationSeconds) throws LowMemoryException {
        return storeEntry(key, value, expirationSeconds, false);
    }

    /**
     * Returns the value previously stored under the key. It returns null if there was none, or if
     * that value had already expired and shouldEvictExpired is true.
     */
    private final V storeEntry(K key, V value, long expirationSeconds, boolean noExpiry) throws LowMemoryException {
        CacheEntry<K, V> removed = null;
        CacheEntry<K, V> added = null;
        long targetSeconds;

        if (noExpiry) {
            targetSeconds = -1L;
        } else {
            if (expirationSeconds < 0L) {
                throw new IllegalArgumentException("Expiration time must be a positive integer");
            }
            targetSeconds = isAlignExpiry() ? toAlignedSeconds(expirationSeconds) : expirationSeconds;
        }

        // An explicit zero lifetime removes the key instead of storing it; the old value is still
        // returned.
        if (!noExpiry && expirationSeconds == 0L) {
            removed = removeEntry(key);
        } else {
            long expiryMillis;
            long now = System.currentTimeMillis();
            if (targetSeconds > 0L) {
                // For example, 30 seconds at now = 1,000,000 ms gives expiryMillis 1,030,000.
                expiryMillis = now + TimeUnit.SECONDS.toMillis(targetSeconds);
            } else if (targetSeconds == 0L) {
                // Alignment rounds a one-second lifetime down to 0 when less than a full second
                // remains before the boundary, for example 400 ms gives 0. The unaligned lifetime
                // is then used, so the entry does not expire at once.
                expiryMillis = now + TimeUnit.SECONDS.toMillis(expirationSeconds);
            } else {
                expiryMillis = -1L;
            }
            added = new CacheEntry<>(key, value, expiryMillis);
            removed = addEntry(added);
        }
        CacheEntry<K, V> entry;
        if (removed == null) {
            entry = null;
        } else if (removed.isExpired() && shouldEvictExpired()) {
            entry = null;
        } else {
            entry = removed;
        }
        return entry == null ? null : entry.getValue();
    }

    /**
     * Memory is reserved before insertion, so a full memory handler throws LowMemoryException and
     * leaves the cache unchanged. When the put replaces an existing key, one reservation is
     * released for the replaced entry, so a key never holds two. The replaced entry is not passed
     * to onEntryRemoved.
     */
    protected final CacheEntry<K, V> addEntry(CacheEntry<K, V> entry) throws LowMemoryException {
        MemoryHandler memoryHandler = SystemUtil.getSystemMemoryInfo();
        if (!memoryHandler.tryReserve(reservationName, reservationSize, BinaryDataUnit.KILOBYTES)) {
            throw new LowMemoryException();
        }
        K key = entry.getKey();
        CacheEntry<K, V> removed;
        synchronized (this) {
            removed = entries.put(key, entry);
        }
        if (removed != null) {
            memoryHandler.release(reservationName, reservationSize, BinaryDataUnit.KILOBYTES);
        }
        return removed;
    }


    @Override
    public final boolean containsKey(K key) {
        return lookupEntry(key) != null;
    }

    /**
     * Under the lock, an expired entry that no one else is evicting is claimed by setting its
     * evicting flag; the eviction itself runs outside the lock. With eager eviction the entry is
     * removed and the key is read again, so a value stored meanwhile by another thread is returned
     * rather than null. Otherwise an AsyncEvictor removes it later and the stale entry is
     * returned.
     */
    private CacheEntry<K, V> lookupEntry(K key) {
        CacheEntry<K, V> entry;
        boolean evictable = false;
        boolean expired;
        synchronized (this) {
            entry = entries.get(key);
            expired = entry != null && entry.isExpired();
            if (expired && entry.isEvictable()) {
                evictable = true;
                entry.setEvicting(true);
            }
        }
        if (evictable) {
            if (shouldEvictExpired()) {
                evictEntry(entry);
                entry.setEvicting(false);
                synchronized (this) {
                    entry = entries.get(key);
                }
            } else {
                // Evict in the background and hand back the expired entry
                new AsyncEvictor(this, entry).start();
            }
        } else if (expired && shouldEvictExpired()) {
            entry = null;
        }
        return entry;
    }

    @Override
    public final V get(K key) {
        CacheEntry<K, V> entry = lookupEntry(key);
        return entry == null ? null : entry.getValue();
    }

    /**
     * Removes the entry for the given key and returns its value.
     */
    @Override
    public final V remove(K key) {
        final CacheEntry<K, V> entry = removeEntry(key);
        if (entry == null) {
            return null;
        } else {
            return entry.getValue();
        }
    }

    /**
     * A helper method for entry removal.
     */
    private final CacheEntry<K, V> removeEntry(K key) {
        // Only a key actually present releases memory and reaches onEntryRemoved, so a missing key
        // or a second removal of the same key releases nothing more.
        final CacheEntry<K, V> entry;
        synchronized (this) {
            entry = entries.remove(key);
        }
        if (entry == null) {
            // Nothing to release
            return null;
        }
        SystemUtil.getSystemMemoryInfo().release(reservationName, reservationSize,
                BinaryDataUnit.KILOBYTES);

        onEntryRemoved(entry);

        return entry;
    }

    /**
     * Allows subclasses to respond to removal events.
     */
    protected void onEntryRemoved(CacheEntry<K, V> entry) {
    }

    protected void evictEntry(CacheEntry<K, V> entry) {
        // Lookups, the sweep and AsyncEvictor all expire entries through this method, so an
        // override sees every expiry.
        removeEntry(entry.getKey());
    }

    /** Subclasses can override this method if they are willing to defer eviction of expired entries. */
    protected boolean shouldEvictExpired() {
        // Returning false makes lookups hand back expired values while AsyncEvictor removes them,
        // and keys and snapshotEntries skip their up-front sweep.
        return true;
    }

    @Override
    public final synchronized void clear() {
        // Iterates a copy because remove changes the map. Holding the lock for the whole loop
        // keeps addEntry from inserting until the loop is done.
        Collection<CacheEntry<K, V>> copy = new ArrayList<>(entries.values());
        for (Iterator<CacheEntry<K, V>> iter = copy.iterator(); iter.hasNext(); ) {
            CacheEntry<K, V> entry = iter.next();
            remove(entry.getKey());
        }
    }

    /**
     * Removes all entries that have passed their expiration dates.
     */
    protected void evictExpired() {
        // Works in two phases: it flags expired entries under the lock, then removes them without
        // it. A concurrent lookup sees the flag and does not evict the same entry again.
        List<CacheEntry<K, V>> expired = new ArrayList<>();
        synchronized (this) {
            for (CacheEntry<K, V> entry : entries.values()) {
                if (entry.isExpired() && entry.isEvictable()) {
                    entry.setEvicting(true);
                    expired.add(entry);
                }
            }
        }

        for (CacheEntry<K, V> entry : expired) {
            evictEntry(entry);
            entry.setEvicting(false);
        }
    }

    @Override
    public final synchronized int size() {
        return entries.size();
    }

    @Override
    public final int getMaxSize() {
        return entries.getMaxSize();
    }

    @Override
    public final long getReservationSize() {
        return reservationSize;
    }

    @Override
    public final Set<K> keys() {
        // The sweep runs first so that the returned copy leaves out expired keys; later changes to
        // the cache do not affect the returned set.
        if (shouldEvictExpired()) evictExpired();
        final LinkedHashSet<K> result;
        synchronized (this) {
            result = new LinkedHashSet<>(entries.keySet());
        }
        return result;
    }

    @Override
    public final Collection<V> values() {
        Collection<CacheEntry<K, V>> entries = snapshotEntries();
        Collection<V> result = new ArrayList<>(entries.size());
        for (CacheEntry<K, V> entry : entries) {
            result.add(entry.getValue());
        }
        return result;
    }

    protected final Collection<CacheEntry<K, V>> snapshotEntries() {
        if (shouldEvictExpired()) evictExpired();
        final ArrayList<CacheEntry<K, V>> col;
        synchronized (this) {
            col = new ArrayList<>(entries.values());
        }
        return col;
    }

    @Override
    public final Date getExpiryDate(K key) {
        final CacheEntry<K, V> entry = lookupEntry(key);
        final Date date;
        if (entry != null) {
            // Entries stored without expiry carry -1 and give null here, as do missing keys and
            // expired entries hidden by lookupEntry; the lookup also counts as an access.
            if (entry.getExpiryMillis() > 0L) {
                date = entry.getExpiryDate();
            } else {
                date = null;
            }
        } else {
            date = null;
        }
        return date;
    }

    /**
     * Immutable apart from the evicting flag, which lookupEntry and evictExpired set under the
     * cache lock to claim an expired entry for removal.
     */
    public static final class CacheEntry<X, Y> {

        private final X key;

        private final Y value;

        /** Absolute expiry time measured in milliseconds. */
        private final long expiryMillis;

        private boolean evicting;

        /**
         * @param expiryMillis
         *            an absolute time measured in milliseconds or -1 for no
         *            expiration
         */
        protected CacheEntry(X key, Y value, long expiryMillis) {
            this.key = key;
            this.value = value;
            this.expiryMillis = expiryMillis;
        }

        public final boolean isExpired() {
            // The deadline itself still counts as live: expiryMillis 1000 is expired only from
            // 1001 on, and negative values never expire.
            return expiryMillis >= 0L && System.currentTimeMillis() > expiryMillis;
        }

        public final X getKey() {
            return key;
        }

        public final Y getValue() {
            return value;
        }

        /** @return absolute expiry time measured in milliseconds or -1L. */
        public final long getExpiryMillis() {
            return expiryMillis;
        }

        public final Date getExpiryDate() {
            return new Date(getExpiryMillis());
        }

        private final boolean isEvictable() {
            return !evicting;
        }

        private final void setEvicting(boolean evicting) {
            this.evicting = evicting;
        }

    }

    /**
     * Exceptions are caught and logged because an uncaught one would end the shared Timer thread
     * and stop the sweeps of every cache.
     */
    private static final class ExpireTask<X, Y> extends TimerTask {

        private final ExpiringCache<X, Y> cache;

        private ExpireTask(
                ExpiringCache<X, Y> cache) {
            this.cache = cache;
        }

        @Override
        public final void run() {
            try {
                cache.evictExpired();
            } catch (Exception e) {
                LOG.warning("EXP_FAILED", e);
            }
        }

    }

    private final static class EvictionHandler<X, Y> implements LruCache.EvictionListener<X, CacheEntry<X, Y>> {

        private final ExpiringCache<X, Y> cache;

        private EvictionHandler(ExpiringCache<X, Y> cache) {
            this.cache = cache;
        }

        @Override
        public boolean onEviction(LruCache<X, CacheEntry<X, Y>> lruCache,
                Map.Entry<X, CacheEntry<X, Y>> evictedEntry) {
            cache.remove(evictedEntry.getKey());
            return false;
        }

    }

    /**
     * Captures the caller's request context and log policy on the calling thread and installs them
     * on the new thread, so that logging during eviction is tied to the originating request;
     * finally clears both.
     */
    public final class AsyncEvictor extends Thread {

        private final ExpiringCache<K, V> cache;

        private final CacheEntry<K, V> entry;

        private final String requestId;

        private final PolicyLogConfig logConfig;

        public AsyncEvictor(ExpiringCache<K, V> cache, CacheEntry<K, V> entry) {
            this.cache = cache;
            this.entry = entry;
            this.requestId = DocIdentificationManager.getContext();
            this.logConfig = TypedLogger.getPolicyConfig();
        }

        @Override
        public void run() {
            DocIdentificationManager.setContext(requestId);
            TypedLogger.setPolicyConfig(logConfig);
            try {
                cache.evictEntry(entry);
                entry.setEvicting(false);
            } finally {
                DocIdentificationManager.clearContext();
                TypedLogger.clearPolicyConfig();
            }
        }

    }

}

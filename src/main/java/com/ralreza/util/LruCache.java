/*
 * Wraps a LinkedHashMap whose removeEldestEntry hook enforces the size bound and asks the
 * listener, and synchronizes every map access on the cache. Key and value snapshots are copied
 * under the lock, so iteration never sees later changes.
 */
package com.ralreza.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A map bounded to a maximum size that drops its least recently used (or, in insertion mode, its
 * oldest) entry when a put goes over the bound. An {@link EvictionListener} hears of each dropped
 * entry. Iteration runs over the values.
 *
 * @param <K> The key type.
 * @param <V> The value type.
 */
public class LruCache<K, V>
 implements Iterable<V>
{
  /**
   * The order in which entries become the eldest.
   */
  public enum OrderingMode
  {
    /** The least recently read or written entry is dropped first. */
    ACCESS,
    /** The earliest inserted entry is dropped first. */
    INSERTION
  }

  /**
   * Hears of the entries that a {@link LruCache} drops.
   */
  public interface EvictionListener<K, V>
  {
    /**
     * @param cache        The cache that drops the entry.
     * @param evictedEntry The eldest entry.
     *
     * @return <code>true</code> to let the cache remove the entry, <code>false</code> if the listener
     *         removed it itself (or wants it kept).
     */
    boolean onEviction(LruCache<K, V> cache, Map.Entry<K, V> evictedEntry);
  }

  private final int maxSize;
  private final EvictionListener<K, V> listener;
  private final LinkedHashMap<K, V> map;

  /**
   * @param mode     The eviction order.
   * @param maxSize  The most entries held.
   * @param listener The listener of evictions, or <code>null</code>.
   */
  public LruCache(final OrderingMode mode, final int maxSize, final EvictionListener<K, V> listener)
  {
    this.maxSize = maxSize;
    this.listener = listener;
    // The third argument selects access order, in which get moves an entry to the newest end; in
    // that mode even a get changes the map's order.
    this.map = new LinkedHashMap<K, V>(16, 0.75f, mode == OrderingMode.ACCESS)
    {
      private static final long serialVersionUID = 1L;

      @Override
      protected boolean removeEldestEntry(final Map.Entry<K, V> eldest)
      {
        // The hook runs after each put, so the map briefly holds maxSize + 1 entries; with maxSize
        // 2 in ACCESS mode, put a, put b, get a, put c drops b, while in INSERTION mode it drops
        // a.
        if (size() <= LruCache.this.maxSize)
        {
          return false;
        }
        // Only one eldest entry is removed per put, and a listener that answers false leaves it
        // in, so the map can stay above maxSize; the listener runs while the cache lock is held.
        return (LruCache.this.listener == null || LruCache.this.listener.onEviction(LruCache.this, eldest));
      }
    };
  }

  /**
   * Synchronized even though it only reads, because in ACCESS mode get reorders the map.
   */
  public synchronized V get(final K key)
  {
    return this.map.get(key);
  }

  public synchronized V put(final K key, final V value)
  {
    return this.map.put(key, value);
  }

  public synchronized V remove(final K key)
  {
    return this.map.remove(key);
  }

  public synchronized boolean containsKey(final K key)
  {
    return this.map.containsKey(key);
  }

  public synchronized int size()
  {
    return this.map.size();
  }

  public int getMaxSize()
  {
    return this.maxSize;
  }

  public synchronized void clear()
  {
    this.map.clear();
  }

  /**
   * @return A snapshot of the keys, eldest first.
   */
  public synchronized Set<K> keySet()
  {
    return new LinkedHashSet<K>(this.map.keySet());
  }

  /**
   * @return A snapshot of the values, eldest first.
   */
  public synchronized Collection<V> values()
  {
    return new ArrayList<V>(this.map.values());
  }

  @Override
  public Iterator<V> iterator()
  {
    // Iterates over a copy, so a put during iteration cannot cause
    // ConcurrentModificationException.
    return values().iterator();
  }
}

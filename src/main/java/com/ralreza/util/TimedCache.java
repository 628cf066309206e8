/*
 * Declares a keyed cache with a default expiry in seconds, an alignment switch, and three ways to
 * store a value: with the default expiry, without expiry, or with an expiry of its own. It also
 * offers look-ups, bulk views of keys and values, size and limit queries and per-key expiry dates.
 * Every store may fail with LowMemoryException.
 */
package com.ralreza.util;

import java.util.Collection;
import java.util.Date;
import java.util.Set;

/**
 * A keyed cache whose entries expire after a time and whose size is bounded; the memory it holds is
 * reserved under a name. {@link ExpiringCache} is the implementation.
 *
 * @param <K> The key type.
 * @param <V> The value type.
 */
public interface TimedCache<K, V>
{
  void setExpirationSeconds(long expirationSeconds);
  long getExpirationSeconds();
  void setAlignExpiry(boolean alignExpiry);
  boolean isAlignExpiry();
  V put(K key, V value) throws LowMemoryException;
  V putNoExpiry(K key, V value) throws LowMemoryException;
  V putWithExpiry(K key, V value, long expirationSeconds) throws LowMemoryException;
  boolean containsKey(K key);
  V get(K key);
  V remove(K key);
  void clear();
  int size();
  int getMaxSize();
  long getReservationSize();
  Set<K> keys();
  Collection<V> values();
  Date getExpiryDate(K key);
}

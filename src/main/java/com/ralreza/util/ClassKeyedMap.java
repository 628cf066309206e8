/*
 * Stores values keyed by Class and resolves a class to the value registered for it or for one of
 * the types that ClassScanner.allSupertypes returns for it. It is backed by a plain HashMap and is
 * not synchronized.
 */
package com.ralreza.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class ClassKeyedMap<K, V>
{
  private final Map<Class<? extends K>, V> entries;

  public ClassKeyedMap()
  {
    entries = new HashMap<Class<? extends K>, V>();
  }

  public final V put(final Class<? extends K> clazz, final V value)
  {
    return entries.put(clazz, value);
  }

  public final V remove(final Class<? extends K> clazz)
  {
    return entries.remove(clazz);
  }

  public final V get(final Class<? extends K> clazz)
  {
    return entries.get(clazz);
  }

  public final Set<Class<? extends K>> keys()
  {
    return entries.keySet();
  }

  public final <T extends K> V lookup(final Class<T> clazz)
  {
    V result = null;
    // Returns the value of the first supertype, in the order the scanner yields them, that has an
    // entry, or null when none matches.
    for (final Class<?> c : ClassScanner.allSupertypes(clazz))
    {
      result = entries.get(c);
      if (result != null)
        break;
    }

    return result;
  }

  @Override
  public final String toString() {
    return entries.toString();
  }
}

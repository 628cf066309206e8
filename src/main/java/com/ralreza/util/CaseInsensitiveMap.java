/*
 * Gives case-insensitive String keys by keeping two maps in step: the backing map holds the
 * entries, and index maps each lower-cased key to the exact key stored in backing. Every lookup
 * folds the given key, finds the stored key through index, then reads backing with it; put,
 * remove, clear and the entry iterator's remove change both maps together. clone and copyOf keep
 * the kind of backing map, so a copy keeps the same order or comparator.
 */
package com.ralreza.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A {@link Map} with {@link String} keys that are matched without regard to case. The entries are
 * kept in a backing map, whose order (insertion, sorted, ...) the iteration follows; the keys are
 * kept as first given when case is preserved, or folded to lower case otherwise.
 *
 * @param <V> The value type.
 */
public class CaseInsensitiveMap<V>
 extends AbstractMap<String, V>
 implements Cloneable, java.io.Serializable
{
  private static final long serialVersionUID = 1L;

  private final Locale locale;
  private final boolean preserveCase;
  /**
   * Holds every entry; its key set matches the values of index, one for one.
   */
  private Map<String, V> backing;
  /** Folded key to the key as held in the backing map. */
  private HashMap<String, String> index;

  /**
   * A map in insertion order that keeps the case of its keys.
   */
  public CaseInsensitiveMap()
  {
    this(Locale.ENGLISH, true, new LinkedHashMap<String, V>());
  }

  /**
   * A map that keeps the case of its keys and holds its entries in <code>backing</code>, whose
   * present entries it takes over.
   */
  public CaseInsensitiveMap(final Map<String, V> backing)
  {
    this(Locale.ENGLISH, true, backing);
  }

  /**
   * @param locale       The locale whose rules fold the keys.
   * @param preserveCase <code>true</code> to keep keys as first given, <code>false</code> to fold them.
   * @param backing      The map that holds the entries; its present entries are taken over.
   */
  public CaseInsensitiveMap(final Locale locale, final boolean preserveCase, final Map<String, V> backing)
  {
    // English is the default so that folding does not depend on the JVM's default locale.
    this.locale = (locale == null ? Locale.ENGLISH : locale);
    this.preserveCase = preserveCase;
    this.index = new HashMap<String, String>();
    // The present entries are copied out and re-added through put so that index gets built; keys
    // that differ only in case collapse into one entry, keeping the first key and the last value.
    final Map<String, V> present = new LinkedHashMap<String, V>(backing);
    backing.clear();
    this.backing = backing;
    putAll(present);
  }

  private String fold(final Object key)
  {
    // Folding keys to lower case with the chosen locale; null stays null, so a null key is one
    // more key in index.
    return (key == null ? null : key.toString().toLowerCase(this.locale));
  }

  @Override
  public int size()
  {
    return this.backing.size();
  }

  @Override
  public boolean containsKey(final Object key)
  {
    return this.index.containsKey(fold(key));
  }

  @Override
  public boolean containsValue(final Object value)
  {
    return this.backing.containsValue(value);
  }

  @Override
  public V get(final Object key)
  {
    final String held = this.index.get(fold(key));
    // index.get alone cannot tell a missing key from a stored null key, hence the containsKey
    // check.
    return (held == null && !this.index.containsKey(fold(key)) ? null : this.backing.get(held));
  }

  @Override
  public V put(final String key, final V value)
  {
    final String folded = fold(key);
    final String held = this.index.get(folded);
    // An existing key in any case only has its value replaced; the first-given key stays, e.g.
    // put("Foo", 1) then put("FOO", 2) leaves key Foo with 2.
    if (held != null || this.index.containsKey(folded))
    {
      return this.backing.put(held, value);
    }
    // With preserveCase false the folded form is stored, so put("Foo", 1) stores key foo.
    final String stored = (this.preserveCase || key == null ? key : folded);
    this.index.put(folded, stored);
    return this.backing.put(stored, value);
  }

  @Override
  public V remove(final Object key)
  {
    final String folded = fold(key);
    if (!this.index.containsKey(folded))
    {
      return null;
    }
    // index.remove gives the stored key, which is the key backing needs.
    return this.backing.remove(this.index.remove(folded));
  }

  @Override
  public void clear()
  {
    this.index.clear();
    this.backing.clear();
  }

  /**
   * @return The key as this map holds it, for a key given in any case; <code>null</code> if absent.
   */
  public String getStoredKey(final Object key)
  {
    return this.index.get(fold(key));
  }

  @Override
  public Set<Map.Entry<String, V>> entrySet()
  {
    return new AbstractSet<Map.Entry<String, V>>()
    {
      @Override
      public Iterator<Map.Entry<String, V>> iterator()
      {
        final Iterator<Map.Entry<String, V>> it = CaseInsensitiveMap.this.backing.entrySet().iterator();
        return new Iterator<Map.Entry<String, V>>()
        {
          private Map.Entry<String, V> last;

          @Override
          public boolean hasNext()
          {
            return it.hasNext();
          }

          @Override
          public Map.Entry<String, V> next()
          {
            this.last = it.next();
            return this.last;
          }

          @Override
          public void remove()
          {
            it.remove();
            // Keeps index in step with backing after a removal through the iterator.
            CaseInsensitiveMap.this.index.remove(fold(this.last.getKey()));
          }
        };
      }

      @Override
      public int size()
      {
        return CaseInsensitiveMap.this.backing.size();
      }
    };
  }

  /**
   * @return A copy with its own backing map of the same kind (order and comparator kept).
   */
  @Override
  @SuppressWarnings("unchecked")
  public CaseInsensitiveMap<V> clone()
  {
    try
    {
      final CaseInsensitiveMap<V> copy = (CaseInsensitiveMap<V>)super.clone();
      // super.clone copies only references, so backing and index are replaced with copies to make
      // the clone independent.
      copy.backing = copyOf(this.backing);
      copy.index = new HashMap<String, String>(this.index);
      return copy;
    }
    catch (CloneNotSupportedException e)
    {
      throw new InternalError(e);
    }
  }

  /**
   * Copies a map into a new map of the same kind: sorted maps keep their comparator and linked maps
   * their order.
   */
  static <K, W> Map<K, W> copyOf(final Map<K, W> map)
  {
    if (map instanceof CaseInsensitiveMap)
    {
      @SuppressWarnings("unchecked")
      final Map<K, W> copy = (Map<K, W>)((CaseInsensitiveMap<?>)map).clone();
      return copy;
    }
    if (map instanceof TreeMap)
    {
      // A new TreeMap with the same comparator keeps the sort order, including a case-insensitive
      // one.
      final TreeMap<K, W> copy = new TreeMap<K, W>(((TreeMap<K, W>)map).comparator());
      copy.putAll(map);
      return copy;
    }
    if (map instanceof LinkedHashMap)
    {
      return new LinkedHashMap<K, W>(map);
    }
    // Any other kind of map becomes a HashMap, which has no defined order.
    return new HashMap<K, W>(map);
  }
}

/*
 * Provides a Properties whose entries are held in a caller-chosen map M, given by subclasses
 * through the protected constructor. Every Hashtable and property method that is overridden here
 * reads or writes that map instead of the inherited table. Only getProperty, stringPropertyNames
 * and propertyNames also search the inherited defaults; get, containsKey, size and the views see
 * the map alone. clone gives the copy its own map of the same kind via copyMap, so the two objects
 * do not share entries.
 */
package com.ralreza.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * {@link Properties} whose entries live in a {@link Map} of the subclass's choice (unsynchronized,
 * ordered, case-insensitive, ...) instead of the synchronized table of {@link Properties}. Loading,
 * storing and listing go through the map, so they follow its order and key matching.
 *
 * @param <M> The map that holds the entries.
 */
public class BaseMapProperties<M extends Map<String, String>>
 extends Properties
{
  private static final long serialVersionUID = 1L;

  /**
   * Not final because clone must replace it in the copy after super.clone has copied the
   * reference.
   */
  private M map;

  /**
   * @param map      The (empty) map that holds the entries.
   * @param defaults The defaults, or <code>null</code>.
   */
  protected BaseMapProperties(final M map, final Properties defaults)
  {
    super(defaults);
    this.map = map;
  }

  /**
   * @return The map that holds the entries (defaults not included).
   */
  public M getMap()
  {
    return this.map;
  }

  @Override
  public String getProperty(final String key)
  {
    final String value = this.map.get(key);
    // The map wins over the defaults, and the defaults are searched only when the map has no
    // value, through their own getProperty, so a chain of defaults is followed to its end.
    return (value == null && this.defaults != null ? this.defaults.getProperty(key) : value);
  }

  @Override
  public String getProperty(final String key, final String defaultValue)
  {
    final String value = getProperty(key);
    return (value == null ? defaultValue : value);
  }

  @Override
  public Object setProperty(final String key, final String value)
  {
    // Routed through put, so the String cast applies and the previous value (or null) comes back.
    return put(key, value);
  }

  @Override
  public Set<String> stringPropertyNames()
  {
    // Defaults come first and the map's keys after, and a key in both keeps its place from the
    // defaults, e.g. defaults {a, b} with map {b, c} give a, b, c.
    final Set<String> names = new LinkedHashSet<String>();
    if (this.defaults != null)
    {
      names.addAll(this.defaults.stringPropertyNames());
    }
    names.addAll(this.map.keySet());
    return Collections.unmodifiableSet(names);
  }

  @Override
  public Enumeration<?> propertyNames()
  {
    return Collections.enumeration(stringPropertyNames());
  }

  @Override
  public int size()
  {
    return this.map.size();
  }

  @Override
  public boolean isEmpty()
  {
    return this.map.isEmpty();
  }

  @Override
  public Enumeration<Object> keys()
  {
    // A snapshot copy, so changes to the map after this call do not reach the returned enumeration
    // and cannot upset it.
    return Collections.enumeration(new java.util.ArrayList<Object>(this.map.keySet()));
  }

  @Override
  public Enumeration<Object> elements()
  {
    return Collections.enumeration(new java.util.ArrayList<Object>(this.map.values()));
  }

  @Override
  public boolean contains(final Object value)
  {
    return this.map.containsValue(value);
  }

  @Override
  public boolean containsValue(final Object value)
  {
    return this.map.containsValue(value);
  }

  @Override
  public boolean containsKey(final Object key)
  {
    return this.map.containsKey(key);
  }

  @Override
  public Object get(final Object key)
  {
    // Unlike getProperty, this does not consult the defaults.
    return this.map.get(key);
  }

  @Override
  public Object getOrDefault(final Object key, final Object defaultValue)
  {
    // Also ignores the defaults, and a key mapped to null comes back as defaultValue.
    final Object value = this.map.get(key);
    return (value == null ? defaultValue : value);
  }

  @Override
  public Object put(final Object key, final Object value)
  {
    // A key or value that is not a String throws ClassCastException here; whether null is accepted
    // is up to M.
    return this.map.put((String)key, (String)value);
  }

  @Override
  public Object remove(final Object key)
  {
    return this.map.remove(key);
  }

  @Override
  public void putAll(final Map<?, ?> t)
  {
    for (Map.Entry<?, ?> e : t.entrySet())
    {
      // Each entry goes through put one by one, so a bad entry throws after the ones before it are
      // already stored.
      put(e.getKey(), e.getValue());
    }
  }

  @Override
  public void clear()
  {
    this.map.clear();
  }

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public Set<Object> keySet()
  {
    // The raw cast hands out the map's live view, so removals through it change the map.
    return (Set)this.map.keySet();
  }

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public Set<Map.Entry<Object, Object>> entrySet()
  {
    return (Set)this.map.entrySet();
  }

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public Collection<Object> values()
  {
    return (Collection)this.map.values();
  }

  @Override
  public void forEach(final BiConsumer<? super Object, ? super Object> action)
  {
    this.map.forEach(action);
  }

  @Override
  public boolean equals(final Object o)
  {
    // Only the maps are compared; the defaults play no part.
    return (o instanceof BaseMapProperties) && this.map.equals(((BaseMapProperties<?>)o).map);
  }

  @Override
  public int hashCode()
  {
    return this.map.hashCode();
  }

  @Override
  public String toString()
  {
    return this.map.toString();
  }

  @Override
  @SuppressWarnings("unchecked")
  public BaseMapProperties<M> clone()
  {
    // super.clone still shares this.map with the original until the next line swaps in a copy.
    final BaseMapProperties<M> copy = (BaseMapProperties<M>)super.clone();
    copy.map = (M)copyMap(this.map);
    return copy;
  }

  /**
   * @param map The map to copy.
   * @return A copy of the same kind as <code>map</code>.
   */
  @SuppressWarnings("unchecked")
  private static Object copyMap(final Map<String, String> map)
  {
    // A CaseInsensitiveMap is copied through copyOf, which clones both its backing map and its key
    // index.
    if (map instanceof CaseInsensitiveMap)
    {
      return CaseInsensitiveMap.copyOf(map);
    }
    try
    {
      // getMethod finds only a public clone, such as the one HashMap and TreeMap have; a map
      // without one, or whose clone throws, falls through to the constructor path.
      return map.getClass().getMethod("clone").invoke(map);
    }
    catch (ReflectiveOperationException e)
    {
      try
      {
        // Fallback: a new instance from the no-argument constructor, filled with putAll.
        final Map<String, String> copy = map.getClass().getDeclaredConstructor().newInstance();
        copy.putAll(map);
        return copy;
      }
      catch (ReflectiveOperationException e2)
      {
        // Reached when the map can be neither cloned nor built anew.
        throw new IllegalStateException(e2);
      }
    }
  }
}

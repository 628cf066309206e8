package com.ralreza.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A Map that can hold multiple values for a given key.
 * The equals method fails if the two objects are not the same class.
 */
public class MultiMap
  implements Cloneable {

  /**
   * The name-value associations.
   */
  private Map<MapKey, List<String>> entries = new LinkedHashMap<MapKey, List<String>>();

  /**
   * When set, only values added afterwards pass through HttpUtil.sanitizeForLog. Values already
   * stored are not changed.
   */
  private boolean encoded;

  /**
   * Same values Boolean.hashCode uses for true and false.
   */
  private static final int TRUE_HASH = 1231;

  private static final int FALSE_HASH = 1237;

  private static final int INITIAL_CAPACITY = 4;

  /**
   * All earlier values for the key are dropped. LinkedHashMap.put keeps the key's original
   * position in iteration order.
   */
  public void replace(final String key,
                      final String value) {
    String valuePromise = value;
    if (encoded) {
      valuePromise = HttpUtil.sanitizeForLog(valuePromise, true);
    }
    final List<String> valueList = new ArrayList<>();
    valueList.add(valuePromise);
    entries.put(new MapKey(key), valueList);
  }

  public void add(final String key,
                  final String value) {
    String valuePromise = value;
    if (encoded) {
      valuePromise = HttpUtil.sanitizeForLog(valuePromise, true);
    }
    final MapKey mapKey = new MapKey(key);
    // The first add for a key creates its list, and later adds append. Values keep insertion order
    // and duplicates are kept.
    final List<String> valueList = entries.computeIfAbsent(mapKey, (ignore) -> new ArrayList<>());
    valueList.add(valuePromise);
  }

  public List<String> remove(final String key) {
    // Returns the removed list itself, or null when the key is absent.
    return entries.remove(new MapKey(key));
  }

  public List<String> keys() {
    final List<String> keys = new ArrayList<>();
    for (final MapKey key : entries.keySet()) {
      keys.add(key.toString());
    }
    return keys;
  }

  public List<String> getValues(final String key) {
    // Returns a copy, so changes to it do not reach the map. An absent key gives an empty list,
    // never null.
    final List<String> values = entries.get(new MapKey(key));
    if (values == null) {
      return new ArrayList<>(0);
    }
    return new ArrayList<>(values);
  }

  public String get(final String key) {
    // An absent key gives null. Several values are joined with ", ".
    return join(entries.get(new MapKey(key)));
  }

  public boolean contains(final String key) {
    return entries.containsKey(new MapKey(key));
  }

  public final boolean isEncoded() {
    return encoded;
  }

  public final void setEncoded(final boolean encoded) {
    this.encoded = encoded;
  }

  /**
   * Iterates over MultiMap in flat mode, the key is put for each value within the entry,
   * and the values are stored as individual singular values.
   */
  public Iterator<String[]> flatIterator() {
    // Both iterators walk the live entry set, so changing the map mid-iteration breaks them.
    return new FlatIterator(entries.entrySet());
  }

  /**
   * Iterates over MultiMap in joined mode, the key is put once for each key,
   * and all values associated with that key are cat'd together into a single String.
   */
  public Iterator<String[]> joinedIterator() {
    return new JoinedIterator(entries.entrySet());
  }

  /**
   * Returns a copy with its own value lists.
   * The keys won't be cloned though, as they should be effectively final value classes.
   */
  @Override
  public MultiMap clone() {
    try {
      // super.clone shares the entries map, so it must be replaced before any copy is made.
      final MultiMap clone = (MultiMap) super.clone();
      clone.entries = new LinkedHashMap<MapKey, List<String>>();
      // do a clone of each entry
      entries.forEach((key, value) -> {
        // set always replaces entry with same key
        final List<String> v = clone.entries.put(key, new ArrayList<String>(value));
      });
      return clone;
    } catch (CloneNotSupportedException nse) {
      // MultiMap implements Cloneable, so this is never reached.
      throw new AssertionError();
    }
  }

  /**
   * Returns the multimap as a simple map, with the values of each key joined into a single value.
   */
  public Map<String, String> toMap() {
    // HashMap drops key order. Keys with the same toString collapse, and the last one wins.
    final Map<String, String> map = new HashMap<String, String>();
    for (final Iterator<String[]> joinedKeys = joinedIterator(); joinedKeys.hasNext(); ) {
      final String[] entry = joinedKeys.next();
      map.put(entry[0], entry[1]);
    }
    return map;
  }

  private static final class FlatIterator
    implements Iterator<String[]> {

    private final Iterator<Map.Entry<MapKey, List<String>>> entryIterator;

    private Iterator<String> valueIterator;

    private MapKey currentKey;

    FlatIterator(final Set<Map.Entry<MapKey, List<String>>> entries) {
      entryIterator = entries.iterator();
    }

    public boolean hasNext() {
      // Relies on every value list being non-empty, which add and replace guarantee. An empty list
      // would make next throw.
      return entryIterator.hasNext() || valueIterator != null && valueIterator.hasNext();
    }

    public String[] next() {
      // Moves to the next entry only after the current key's values run out.
      if (valueIterator == null || !valueIterator.hasNext()) {
        final Map.Entry<MapKey, List<String>> entry = entryIterator.next();
        currentKey = entry.getKey();
        valueIterator = entry.getValue().iterator();
      }
      return new String[]{currentKey.toString(), valueIterator.next()};
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
  }


  private static final class JoinedIterator
    implements Iterator<String[]> {

    private final Iterator<Map.Entry<MapKey, List<String>>> entryIterator;

    JoinedIterator(final Set<Map.Entry<MapKey, List<String>>> entrySet) {
      entryIterator = entrySet.iterator();
    }

    public boolean hasNext() {
      return entryIterator.hasNext();
    }

    public String[] next() {
      final Map.Entry<MapKey, List<String>> entry = entryIterator.next();
      final MapKey key = entry.getKey();
      final String joinedValues = join(entry.getValue());
      return new String[]{key.toString(), joinedValues};
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }

  }

  public static String join(final List<String> strings) {
    if (strings == null) {
      return null;
    }
    switch (strings.size()) {
      case 0:
        return "";
      case 1:
        return strings.get(0);
      default:
        // Guesses 16 chars per value, so 3 values reserve 48. The builder grows past that if
        // needed.
        final int approxSpace = strings.size() << 4;
        final StringBuilder joiner = new StringBuilder(approxSpace);
        final Iterator<String> stringIterator = strings.iterator();
        joiner.append(stringIterator.next());
        while (stringIterator.hasNext()) {
          joiner.append(", ");
          joiner.append(stringIterator.next());
        }
        return joiner.toString();
    }
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Maps that differ only in the encoded flag are unequal and usually hash differently.
    result = prime * result + (encoded ? TRUE_HASH : FALSE_HASH);
    // Map hashing and equality ignore key order, while each value list compares in order.
    result = prime * result + entries.hashCode();
    return result;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }

    // getClass rather than instanceof, so a subclass instance never equals a plain MultiMap.
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }

    final MultiMap other = (MultiMap) obj;
    return encoded == other.encoded && entries.equals(other.entries);
  }
}

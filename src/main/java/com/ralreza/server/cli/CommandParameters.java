/*
 * Keeps named parameter entries in a TreeMap sorted by key, optionally looked up regardless of
 * case, and can marshal them into bytes. In case-insensitive mode a second map links each
 * lower-cased key to the key as stored, and normalizeKey uses it so every lookup, add and remove
 * reaches the stored spelling. Every public accessor except getMarshalledData is synchronized on
 * the instance. The Set and Collection views are read-only wrappers of the live map, so they show
 * later changes. getMarshalledData walks the entries and their child parameters recursively.
 */
package com.ralreza.server.cli;

import com.ralreza.util.DeepObjects;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * An object of this class is a sorted Map of {@link ParameterEntry} objects keyed by whatever String names are given.
 */
public final class CommandParameters implements Marshallable {

  /**
   * Fixed at construction; decides whether lowerCaseKeys is ever filled or consulted.
   */
  private final boolean caseInsensitive;
  /**
   * Keys are kept exactly as added and sorted by case-sensitive String order, so keySet, values
   * and firstKey all follow that order.
   */
  private final Map<String, ParameterEntry> entries = new TreeMap<String, ParameterEntry>();

  // maps lower-case keys to the keys as they were added
  private final Map<String, String> lowerCaseKeys = new HashMap<String, String>();

  /**
   * @param caseInsensitive
   *          If True, keys are looked up regardless of their case.
   */
  public CommandParameters(boolean caseInsensitive) {
    this.caseInsensitive = caseInsensitive;
  }

  public final synchronized void clear() {
    entries.clear();
    // In case-sensitive mode lowerCaseKeys is never filled, so only the case-insensitive map needs
    // clearing.
    if (this.caseInsensitive) {
      this.lowerCaseKeys.clear();
    }
  }

  /**
   * @see java.util.Map#containsKey
   */
  public final synchronized boolean containsName(String p_Name) {
    return entries.containsKey(normalizeKey(p_Name));
  }

  /**
   * @see java.util.Map#entrySet()
   */
  public final synchronized Set<Map.Entry<String, ParameterEntry>> entrySet() {
    return Collections.unmodifiableSet(entries.entrySet());
  }

  @Override
  public final synchronized boolean equals(Object p_Object) {
    if (p_Object == null) {
      return false;
    }
    if (p_Object instanceof CommandParameters) {
      CommandParameters two = (CommandParameters) p_Object;
      // Two instances are equal only when the flag, the entries and the lower-case key maps all
      // match.
      return DeepObjects.areEqual(this.caseInsensitive, two.caseInsensitive) && DeepObjects.deepEquals(this.entries, two.entries)
          && DeepObjects.deepEquals(this.lowerCaseKeys, two.lowerCaseKeys);
    }
    return false;
  }

  /**
   * @return Returns an entry of verbose data or null with regard to the given name
   */
  public final synchronized ParameterEntry getEntry(String p_Name) {
    return entries.get(normalizeKey(p_Name));
  }

  @Override
  public final synchronized int hashCode() {
    // Hashes only the entries map.
    return entries.hashCode();
  }

  /**
   * @see java.util.Map#isEmpty
   */
  public final synchronized boolean isEmpty() {
    return entries.isEmpty();
  }

  /**
   * @see java.util.Map#keySet
   */
  public final synchronized Set<String> keySet() {
    return Collections.unmodifiableSet(entries.keySet());
  }

  /**
   * @see java.util.Map#put
   */
  public final synchronized ParameterEntry addEntry(String p_Key, ParameterEntry p_Value) {
    if (caseInsensitive) {
      // Removes any entry whose key matches ignoring case before the new spelling is stored, so
      // only one spelling of a name survives; e.g. with "FOO" stored, adding "Foo" removes "FOO",
      // maps "foo" to "Foo", stores under "Foo" and returns the old entry.
      ParameterEntry prev = this.entries.remove(normalizeKey(p_Key));
      this.lowerCaseKeys.put(p_Key.toLowerCase(), p_Key);
      this.entries.put(p_Key, p_Value);
      return prev;
    } else
      return entries.put(p_Key, p_Value);
  }

  /**
   * @see java.util.Map#putAll
   */
  public final synchronized void putAll(Map<? extends String, ? extends ParameterEntry> p_Map) {
    for (Map.Entry<? extends String, ? extends ParameterEntry> entry : p_Map.entrySet()) {
      this.addEntry(entry.getKey(), entry.getValue());
    }
  }

  /**
   * @see java.util.Map#remove
   */
  public final synchronized ParameterEntry removeEntry(String p_Name) {
    // The key must be resolved before its lower-case mapping is dropped, otherwise normalizeKey
    // would fall back to the given spelling and miss an entry stored as "FOO" when "foo" is given.
    String key = normalizeKey(p_Name);
    if (caseInsensitive) {
      String ks = (p_Name != null) ? p_Name.toLowerCase(): null;
      this.lowerCaseKeys.remove(ks);
    }

    return entries.remove(key);
  }

  /**
   * @see java.util.Map#size
   */
  public final synchronized int size() {
    return entries.size();
  }

  /**
   * @see java.util.Map#values
   */
  public final synchronized Collection<ParameterEntry> values() {
    return Collections.unmodifiableCollection(entries.values());
  }

  public final synchronized String firstKey() {
    // entries is always created as a TreeMap, so this branch is the one taken; TreeMap.firstKey
    // throws NoSuchElementException when there are no entries.
    if (this.entries instanceof TreeMap<?, ?>) {
      return ((TreeMap<String, ParameterEntry>) this.entries).firstKey();
    }

    return this.entries.keySet().iterator().next();
  }

  private final synchronized String normalizeKey(String ks) {
    if (ks == null)
      return null;

    if (caseInsensitive) {
      // A name never added falls back to itself, so lookups of unknown names simply miss.
      String nks = this.lowerCaseKeys.get(ks.toLowerCase());
      if (nks == null)
        nks = ks;
      return nks;
    } else
      return ks;
  }

  @Override
  public byte[] getMarshalledData() {
    try(ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
      this.writeTo(this, bos);
      return bos.toByteArray();
    } catch (IOException ioe) {
    }

    // Reached only when writing fails with an IOException.
    return null;
  }

  /**
   * A non-empty map is wrapped in '{' and '}', and each entry, in key order, writes its name and
   * its description, each followed by a zero byte, then its children recursively; an empty map
   * writes nothing. E.g. one entry named "a" with description "b" and no children gives '{',
   * encoded "a", 0, encoded "b", 0, '}'.
   */
  private void writeTo(CommandParameters p, ByteArrayOutputStream bos) {
    try {
      if (p == null)
        return;

      boolean nested = !p.isEmpty();
      if (nested)
        bos.write('{');

      Collection<ParameterEntry> params = p.values();
      for (ParameterEntry entry : params) {
        // Writes the entry's own name, which need not match the key it is stored under.
        String name = entry.getName();
        this.writeString(bos, name);

        String desc = entry.getDescription();
        this.writeString(bos, desc);

        CommandParameters pp = entry.getChildren();
        if (pp != null) {
          this.writeTo(pp, bos);
        }
      }

      if (nested)
        bos.write('}');
    } catch (IOException ignore) {
    }
  }

  private void writeString(ByteArrayOutputStream bos, String s) throws IOException {
    // A null string writes only the terminating zero byte.
    if (s != null) {
      bos.write(CommandParser.encode(s));
    }

    bos.write((byte) 0);
  }
}

package com.ralreza.util.resources;

import java.util.Properties;
import java.util.SortedSet;

/**
 * The lookups that the project's {@link java.util.ResourceBundle}s offer beyond the standard ones.
 */
public interface ExtendedResourceBundle
{
  /**
   * @return The base name of the bundle.
   */
  String getBaseName();

  /**
   * @return A new {@link Properties} holding every key and string value of the bundle.
   */
  Properties toProperties();

  /**
   * @param key The resource key.
   *
   * @return The message and logging code of the key in this bundle (parents not searched), or
   *         <code>null</code>.
   */
  LoggingResourceInfo getResourceValueInfo(String key);

  /**
   * @param from The first key (inclusive).
   * @param to   The last key (exclusive).
   *
   * @return The sorted keys in the range.
   */
  SortedSet<String> keySetSubSet(String from, String to);
}

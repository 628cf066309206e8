/*
 * Declares the typed-key lookups of an enum-keyed bundle: each method takes a ResourceKey rather
 * than its string, and enumKeySet lists the keys so callers can iterate over or check them all.
 */
package com.ralreza.util.resources;

import com.ralreza.resources.ResourceKey;

import java.util.Set;

/**
 * Lookups of a bundle by typed {@link ResourceKey}s.
 *
 * @param <T> The key enum of the bundle.
 */
public interface EnumResourceBundleDelegate<T extends EnumKey>
{
  String getString(ResourceKey key);

  String[] getStringArray(ResourceKey key);

  Object getObject(ResourceKey key);

  /**
   * @return The message and logging code of the key, or <code>null</code> if the bundle lacks it.
   */
  LoggingResourceInfo getResourceValueInfo(ResourceKey key);

  boolean containsKey(ResourceKey key);

  /**
   * @return The keys that the bundle declares.
   */
  Set<EnumKey> enumKeySet();
}

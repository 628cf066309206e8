package com.ralreza.resources;

/**
 * A key of a resource bundle, as a typed value rather than a bare string.
 */
public interface ResourceKey
{
  /**
   * @return The key under which the bundle holds the value.
   */
  String getKey();
}

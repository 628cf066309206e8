/*
 * Lets any enum serve as a resource key: implementing the interface is enough, since every enum
 * already has name() and getKey() returns it.
 */
package com.ralreza.util.resources;

import com.ralreza.resources.ResourceKey;

/**
 * A {@link ResourceKey} declared as an enum constant; its key is the constant's name. A bundle
 * class names its key enum as the type argument of {@link BaseEnumResourceBundle}.
 */
public interface EnumKey
 extends ResourceKey
{
  /**
   * @return The name of the enum constant.
   */
  String name();

  @Override
  default String getKey()
  {
    return name();
  }
}

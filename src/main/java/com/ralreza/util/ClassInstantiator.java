package com.ralreza.util;

import java.lang.reflect.Constructor;

/**
 * Creates objects through their no-argument constructor, whatever its access.
 */
public final class ClassInstantiator
{
  private ClassInstantiator()
  {
  }

  /**
   * @throws IllegalArgumentException If the class has no no-argument constructor or it fails.
   */
  public static <T> T newInstance(final Class<T> type)
  {
    try
    {
      final Constructor<T> constructor = type.getDeclaredConstructor();
      constructor.setAccessible(true);
      return constructor.newInstance();
    }
    catch (ReflectiveOperationException | RuntimeException e)
    {
      throw new IllegalArgumentException("Cannot instantiate " + type.getName() + ": " + e, e);
    }
  }
}

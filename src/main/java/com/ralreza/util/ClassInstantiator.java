/*
 * Builds an instance of a class through its no-argument constructor, opening access to it first so
 * private and package-private constructors can be used.
 */
package com.ralreza.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Creates objects through their no-argument constructor, whatever its access.
 */
public final class ClassInstantiator
{
  private ClassInstantiator()
  {
  }

  /**
   * @throws InstantiationException If the class is abstract or has no no-argument constructor.
   * @throws IllegalAccessException If the constructor cannot be called.
   * @throws InvocationTargetException If the constructor throws; the cause is its exception.
   */
  public static <T> T newInstance(final Class<T> type)
      throws InstantiationException, IllegalAccessException, InvocationTargetException
  {
    final Constructor<T> constructor;
    try
    {
      // getDeclaredConstructor finds a no-argument constructor of any access; a missing one is
      // reported as InstantiationException with the lookup failure as cause.
      constructor = type.getDeclaredConstructor();
    }
    catch (NoSuchMethodException e)
    {
      final InstantiationException ie = new InstantiationException(type.getName());
      ie.initCause(e);
      throw ie;
    }
    // Lifts the access check so the constructor can be invoked even when it is not public.
    constructor.setAccessible(true);
    return constructor.newInstance();
  }
}

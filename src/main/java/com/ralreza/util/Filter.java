package com.ralreza.util;

/**
 * Decides whether an object (a managed object, a name, a jar entry, ...) is accepted.
 *
 * @param <T> The type of the objects.
 */
public interface Filter<T>
{
  boolean accept(T object);
}

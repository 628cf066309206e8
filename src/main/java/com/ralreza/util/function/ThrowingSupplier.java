/*
 * Declares a supplier whose single get method may throw a checked exception typed by E.
 */
package com.ralreza.util.function;

/**
 * A supplier whose {@link #get()} may throw a checked exception.
 *
 * @param <T> The type of the result.
 * @param <E> The type of the exception.
 */
@FunctionalInterface
public interface ThrowingSupplier<T, E extends Exception>
{
  T get() throws E;
}

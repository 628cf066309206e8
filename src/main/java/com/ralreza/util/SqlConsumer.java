/*
 * Declares a single-method callback that consumes one input, returns nothing and may throw a
 * checked exception typed by E.
 */
package com.ralreza.util;

/**
 * Takes an input (e.g. a statement to fill in); may fail with a checked exception.
 *
 * @param <A> The type of the input.
 * @param <E> The type of the exception.
 */
@FunctionalInterface
public interface SqlConsumer<A, E extends Exception>
{
  void accept(A input) throws E;
}

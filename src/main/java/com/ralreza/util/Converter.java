package com.ralreza.util;

/**
 * Converts a value of one type into another.
 *
 * @param <F> The source type.
 * @param <T> The target type.
 */
public interface Converter<F, T>
{
  /**
   * @throws IllegalArgumentException If <code>from</code> cannot be converted; the message says why.
   */
  T convert(F from);
}

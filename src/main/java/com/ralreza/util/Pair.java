/*
 * An immutable holder of two values with value-based equality and hashing, so equal pairs find the
 * same map entry.
 */
package com.ralreza.util;

import java.util.Objects;

/**
 * Two values held together, usable as a map key.
 *
 * @param <A> The type of the first value.
 * @param <B> The type of the second value.
 */
public class Pair<A, B>
 implements java.io.Serializable
{
  private static final long serialVersionUID = 1L;

  private final A first;
  private final B second;

  public Pair(final A first, final B second)
  {
    this.first = first;
    this.second = second;
  }

  public A getFirst()
  {
    return this.first;
  }

  public B getSecond()
  {
    return this.second;
  }

  @Override
  public int hashCode()
  {
    // Objects.hash accepts null values, so pairs that hold null hash without error.
    return Objects.hash(this.first, this.second);
  }

  @Override
  public boolean equals(final Object o)
  {
    // Type arguments are not compared: any two Pairs with equal elements are equal.
    return (o instanceof Pair)
           && Objects.equals(this.first, ((Pair<?, ?>)o).first)
           && Objects.equals(this.second, ((Pair<?, ?>)o).second);
  }

  @Override
  public String toString()
  {
    return "(" + this.first + ", " + this.second + ")";
  }
}

/*
 * Wraps one double so that a statistic can be passed and printed as an object.
 */
package com.ralreza.util;

/**
 * A numeric statistic of a named parameter (for example the weight or the load of a server).
 */
public final class ParamValue
{
  private final double value;

  public ParamValue(final double value)
  {
    this.value = value;
  }

  public double doubleValue()
  {
    return value;
  }

  @Override
  public String toString()
  {
    return String.valueOf(value);
  }
}

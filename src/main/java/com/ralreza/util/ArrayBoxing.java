/*
 * Turns each kind of primitive array into a new wrapper array of the same length, copying element
 * by element through autoboxing. Every method allocates a fresh result, so changing either array
 * never affects the other. A null input throws NullPointerException when its length is read.
 */
package com.ralreza.util;

/**
 * Copies arrays of primitives into arrays of their wrapper type.
 */
public final class ArrayBoxing
{
  private ArrayBoxing()
  {
  }

  public static Boolean[] box(final boolean[] values)
  {
    final Boolean[] boxed = new Boolean[values.length];
    for (int i = 0; i < values.length; i++)
    {
      // The boxed array never holds null, since every slot is filled from a primitive.
      boxed[i] = values[i];
    }
    return boxed;
  }

  public static Byte[] box(final byte[] values)
  {
    final Byte[] boxed = new Byte[values.length];
    for (int i = 0; i < values.length; i++)
    {
      boxed[i] = values[i];
    }
    return boxed;
  }

  /**
   * Named boxChars rather than box; a char array fits none of the box overloads, so callers must
   * use this name.
   */
  public static Character[] boxChars(final char[] values)
  {
    final Character[] boxed = new Character[values.length];
    for (int i = 0; i < values.length; i++)
    {
      boxed[i] = values[i];
    }
    return boxed;
  }

  public static Short[] box(final short[] values)
  {
    final Short[] boxed = new Short[values.length];
    for (int i = 0; i < values.length; i++)
    {
      boxed[i] = values[i];
    }
    return boxed;
  }

  public static Integer[] box(final int[] values)
  {
    final Integer[] boxed = new Integer[values.length];
    for (int i = 0; i < values.length; i++)
    {
      boxed[i] = values[i];
    }
    return boxed;
  }

  /**
   * Also named apart from the box overloads, so a long array must be passed here by this name.
   */
  public static Long[] boxLongs(final long[] values)
  {
    final Long[] boxed = new Long[values.length];
    for (int i = 0; i < values.length; i++)
    {
      boxed[i] = values[i];
    }
    return boxed;
  }

  public static Float[] box(final float[] values)
  {
    final Float[] boxed = new Float[values.length];
    for (int i = 0; i < values.length; i++)
    {
      boxed[i] = values[i];
    }
    return boxed;
  }

  public static Double[] box(final double[] values)
  {
    final Double[] boxed = new Double[values.length];
    for (int i = 0; i < values.length; i++)
    {
      boxed[i] = values[i];
    }
    return boxed;
  }
}

/*
 * Small static helpers for arrays: the length of any array by reflection, emptiness and index
 * checks that accept null, concatenation, order-keeping de-duplication and conversions to typed
 * arrays. merge builds on concat and toSet, so its result keeps both the component type of the
 * first non-null array and the original element order.
 */
package com.ralreza.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Array helpers.
 */
public final class ArrayUtils
{
  private ArrayUtils()
  {
  }

  /**
   * @param array An array of any component type, primitives included.
   * @return Its length.
   * @throws IllegalArgumentException If <code>array</code> is not an array.
   */
  public static int arrayLength(final Object array)
  {
    // Works for primitive arrays too, which an Object[] parameter could not accept; a null
    // argument throws NullPointerException rather than giving 0.
    return Array.getLength(array);
  }

  /**
   * @return <code>true</code> if <code>array</code> is <code>null</code> or has no elements.
   */
  public static boolean isEmpty(final Object[] array)
  {
    return array == null || array.length == 0;
  }

  /**
   * @return A new array with the elements of <code>first</code> followed by those of <code>second</code>,
   * of the component type of <code>first</code>; a <code>null</code> array counts as empty (when
   * <code>first</code> is <code>null</code>, a copy of <code>second</code> is returned).
   */
  public static <T> T[] concat(final T[] first, final T[] second)
  {
    if (first == null)
    {
      return second == null ? null : second.clone();
    }
    if (second == null)
    {
      return first.clone();
    }
    // copyOf keeps the runtime component type of first, so a String[2] and a String[1] give a
    // String[3]. An element of second that does not fit that type makes arraycopy throw
    // ArrayStoreException.
    final T[] result = Arrays.copyOf(first, first.length + second.length);
    System.arraycopy(second, 0, result, first.length, second.length);
    return result;
  }

  /**
   * @return The elements of both arrays in order, each one only once, in an array of the component
   * type of <code>first</code>.
   */
  public static <T> T[] merge(final T[] first, final T[] second)
  {
    final T[] all = concat(first, second);
    if (all == null)
    {
      return null;
    }
    final Set<T> distinct = toSet(all);
    // The zero-length copy of all only carries its component type into toArray. For example, {a,
    // b} and {b, c} give {a, b, c}.
    return distinct.toArray(Arrays.copyOf(all, 0));
  }

  /**
   * @return The index of the first element equal to <code>value</code>, or -1.
   */
  public static int indexOf(final Object[] array, final Object value)
  {
    if (array != null)
    {
      for (int i = 0; i < array.length; i++)
      {
        // Objects.equals lets a null value match a null element.
        if (Objects.equals(array[i], value))
        {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * @return A set of the elements in array order, duplicates dropped; empty for <code>null</code>.
   */
  public static <T> Set<T> toSet(final T[] array)
  {
    // LinkedHashSet keeps the first occurrence of each element in its original position.
    final Set<T> set = new LinkedHashSet<>();
    if (array != null)
    {
      set.addAll(Arrays.asList(array));
    }
    return set;
  }

  /**
   * @return The strings of <code>values</code> in iteration order.
   */
  public static String[] toArray(final Collection<String> values)
  {
    // A null collection throws NullPointerException.
    return values.toArray(new String[0]);
  }

  /**
   * @return A new array of component type <code>type</code> holding the elements of <code>values</code>.
   * @throws ArrayStoreException If an element is not a <code>type</code>.
   */
  public static <T> T[] toTypedArray(final Class<T> type, final Object[] values)
  {
    @SuppressWarnings("unchecked")
    final T[] result = (T[]) Array.newInstance(type, values.length);
    System.arraycopy(values, 0, result, 0, values.length);
    return result;
  }
}

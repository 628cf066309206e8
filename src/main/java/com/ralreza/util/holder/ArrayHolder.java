package com.ralreza.util.holder;

import com.ralreza.util.ArrayUtils;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.StringUtils;

/**
 * An array wrapper (holder), so that we can {@link #hashCode()} / {@link #equals(Object)} two arrays.
 */
public final class ArrayHolder<T>
{
  /**
   * The length of the summary String that is generated for the {@link #toString()}.
   */
  private static final int SUMMARY_LENGTH = 20;

  /**
   * The value (or <i>key</i>) for the {@link ArrayHolder} instance.
   */
  private final T value;

  /**
   * Creates a new {@link ArrayHolder}.
   *
   * @param value The array to use. Can be <i>null</i>.
   * @throws IllegalArgumentException If <code>value</code> is not an array.
   */
  public ArrayHolder(T value)
  {
    // Checked here so every non-null value is an array, which ArrayUtils.arrayLength in toString
    // relies on. Since T is unbounded, primitive arrays such as int[] are accepted too.
    if ((value != null) && (!value.getClass().isArray()))
      throw new IllegalArgumentException("argument (" + value.getClass() + ") is not an array");
    this.value = value;
  }

  /**
   * Returns the array for the {@link ArrayHolder} instance.
   *
   * @return The array, possibly <i>null</i>.
   */
  public final T getValue()
  {
    return this.value;
  }

  @Override
  public final String toString()
  {
    StringBuilder sb = new StringBuilder();
    if (this.value == null)
    {
      sb.append("null");
    }
    else
    {
      sb.append(this.value.getClass().getSimpleName());
      sb.append("(length=");
      sb.append(ArrayUtils.arrayLength(this.value));
      sb.append(",");
      sb.append("summary=");
      // Arrays do not override toString, so the summary shows the type code and identity hash,
      // never the elements.
      sb.append(StringUtils.abbreviateMiddle(this.value.toString(), SUMMARY_LENGTH));
      sb.append(")");
    }
    return sb.toString();
  }

  @Override
  public final int hashCode()
  {
    return DeepObjects.hashObject(this.value);
  }

  @Override
  public final boolean equals(Object o)
  {
    boolean result = false;
    if (o instanceof ArrayHolder)
    {
      ArrayHolder<?> other = (ArrayHolder<?>)o;
      result = DeepObjects.deepEquals(this.value, other.value);
    }
    return result;
  }
}

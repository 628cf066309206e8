package com.ralreza.util.holder;

import com.ralreza.util.DeepObjects;
import com.ralreza.util.StringUtils;

import java.util.Collection;

/**
 * A {@link Collection} wrapper (holder), so that we can {@link #hashCode()} / {@link #equals(Object)} two {@link Collection}'s.
 */
public final class CollectionHolder<T extends Collection<?>>
{
  /**
   * The length of the summary String that is generated for the {@link #toString()}.
   */
  private static final int SUMMARY_LENGTH = 20;

  /**
   * The value (or <i>key</i>) for the {@link CollectionHolder} instance.
   */
  final private T value;

  /**
   * Creates a new {@link CollectionHolder}.
   *
   * @param value The {@link Collection} to use. Can be <i>null</i>.
   */
  public CollectionHolder(T value)
  {
    this.value = value;
  }

  /**
   * Returns the {@link Collection} for the {@link CollectionHolder} instance.
   *
   * @return The {@link Collection}, possibly <i>null</i>.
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
      // Reported as "length", but this is the element count from size().
      sb.append(this.value.size());
      sb.append(",");
      sb.append("summary=");
      // The whole collection's toString is built before it is shortened to SUMMARY_LENGTH, so the
      // cost grows with the collection even though the output does not.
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
    // The type argument is erased at runtime, so holders declared with different collection types
    // can still compare equal.
    if (o instanceof CollectionHolder)
    {
      CollectionHolder<?> other = (CollectionHolder<?>)o;
      result = DeepObjects.deepEquals(this.value, other.value);
    }
    return result;
  }
}

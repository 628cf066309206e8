package com.ralreza.util.holder;

import com.ralreza.util.DeepObjects;
import com.ralreza.util.StringUtils;

/**
 * A {@link CharSequence} wrapper (holder), so that we can {@link #hashCode()} / {@link #equals(Object)} two {@link CharSequence}'s.
 */
public final class CharSequenceHolder
{
  /**
   * The length of the summary String that is generated for the {@link #toString()}.
   */
  private static final int SUMMARY_LENGTH = 20;

  /**
   * The value (or <i>key</i>) for the {@link CharSequenceHolder} instance.
   */
  private final CharSequence value;

  /**
   * Creates a new {@link CharSequenceHolder}.
   *
   * @param value The {@link CharSequence} to use. Can be <i>null</i>.
   */
  public CharSequenceHolder(CharSequence value)
  {
    this.value = value;
  }

  /**
   * Creates a new {@link CharSequenceHolder}.
   *
   * @param value The {@link CharSequence} to use, as a <code>char[]</code>. Can be <i>null</i>, or
   *              empty, and will be converted to a <code>CharSequence</code> (a <code>String</code>).
   */
  public CharSequenceHolder(char[] value)
  {
    // The array is copied into a new String, so later writes to the caller's array change neither
    // this holder's value nor its hash code.
    this((value == null ? null : new String(value)));
  }


  /**
   * Returns the {@link CharSequence} for the {@link CharSequenceHolder} instance.
   *
   * @return The {@link CharSequence}, possibly <i>null</i>.
   */
  public final CharSequence getValue()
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
      sb.append(this.value.length());
      sb.append(",");
      sb.append("summary=");
      sb.append(StringUtils.abbreviateMiddle(this.value.toString(), SUMMARY_LENGTH));
      sb.append(")");
    }
    return sb.toString();
  }

  @Override
  public final int hashCode()
  {
    // Hash and equality both run DeepObjects on the wrapped value alone. Change them together so
    // that equal holders keep equal hash codes.
    return DeepObjects.hashObject(this.value);
  }

  @Override
  public final boolean equals(Object o)
  {
    boolean result = false;
    // A null argument or any other type fails the instanceof check, so equals returns false for
    // it.
    if (o instanceof CharSequenceHolder)
    {
      CharSequenceHolder other = (CharSequenceHolder)o;
      result = DeepObjects.deepEquals(this.value, other.value);
    }
    return result;
  }
}

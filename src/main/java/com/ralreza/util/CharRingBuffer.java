/*
 * Keeps the last characters appended in a fixed array used as a ring; start marks the oldest
 * character and length counts those held, and charAt turns a logical index into a ring index.
 */
package com.ralreza.util;

/**
 * A character buffer of fixed capacity that keeps the last characters appended: once full, each
 * new character drops the oldest.
 */
public final class CharRingBuffer implements CharSequence
{
  private final char[] ring;
  /**
   * Ring index of the oldest character; advances only once the buffer is full.
   */
  private int start;
  private int length;

  public CharRingBuffer(final int capacity)
  {
    if (capacity <= 0)
    {
      throw new IllegalArgumentException("capacity must be positive: " + capacity);
    }
    this.ring = new char[capacity];
  }

  public void clear()
  {
    start = 0;
    length = 0;
  }

  /**
   * Appends <code>len</code> characters of <code>source</code> from <code>offset</code>.
   */
  public void append(final char[] source, final int offset, final int len)
  {
    for (int i = offset; i < offset + len; i++)
    {
      if (length < ring.length)
      {
        ring[(start + length) % ring.length] = source[i];
        length++;
      }
      else
      {
        // Full: the oldest character is overwritten and start moves on, e.g. capacity 3 after
        // "abcde" holds d, e, c with start 2, read as "cde".
        ring[start] = source[i];
        start = (start + 1) % ring.length;
      }
    }
  }

  @Override
  public int length()
  {
    return length;
  }

  @Override
  public char charAt(final int index)
  {
    if (index < 0 || index >= length)
    {
      throw new IndexOutOfBoundsException("index " + index + ", length " + length);
    }
    return ring[(start + index) % ring.length];
  }

  @Override
  public CharSequence subSequence(final int from, final int to)
  {
    if (from < 0 || to > length || from > to)
    {
      throw new IndexOutOfBoundsException("range " + from + "-" + to + ", length " + length);
    }
    final StringBuilder sb = new StringBuilder(to - from);
    for (int i = from; i < to; i++)
    {
      sb.append(charAt(i));
    }
    // Returns a String copy, not a view, so later appends do not change it.
    return sb.toString();
  }

  @Override
  public String toString()
  {
    return subSequence(0, length).toString();
  }
}

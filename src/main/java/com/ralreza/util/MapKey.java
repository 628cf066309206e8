/*
 * Wraps a string for use in hash maps: equals and hashCode use a lower-cased copy, while toString
 * returns the text as given.
 */
package com.ralreza.util;

import java.util.Locale;

/**
 * A map key that compares text without regard to case (as header names do) and keeps the text
 * as it was first given.
 */
public final class MapKey
{
  private final String key;
  private final String folded;

  public MapKey(final String key)
  {
    this.key = key;
    // Locale.ROOT makes the folding independent of the default locale; "Content-Type" and
    // "content-type" fold to the same key.
    this.folded = key == null ? null : key.toLowerCase(Locale.ROOT);
  }

  @Override
  public boolean equals(final Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (!(o instanceof MapKey))
    {
      return false;
    }
    final String other = ((MapKey) o).folded;
    // A null key equals only another null key, and hashes to 0.
    return folded == null ? other == null : folded.equals(other);
  }

  @Override
  public int hashCode()
  {
    return folded == null ? 0 : folded.hashCode();
  }

  /**
   * @return The key as it was given.
   */
  @Override
  public String toString()
  {
    return key;
  }
}

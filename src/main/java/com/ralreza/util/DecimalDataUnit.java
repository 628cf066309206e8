package com.ralreza.util;

/**
 * Units of data size in powers of 1000 (as disk and network sizes are given), the decimal
 * counterpart of {@link BinaryDataUnit}.
 */
public enum DecimalDataUnit
{
  BYTES(1L),
  KILOBYTES(1000L),
  MEGABYTES(1000L * 1000L),
  GIGABYTES(1000L * 1000L * 1000L);

  /** The size of the unit in bytes. */
  private final long bytes;

  DecimalDataUnit(final long bytes)
  {
    this.bytes = bytes;
  }

  /**
   * @param amount An amount in this unit.
   *
   * @return The amount in bytes, saturated at {@link Long#MAX_VALUE} / {@link Long#MIN_VALUE}.
   */
  public long toBytes(final long amount)
  {
    final long max = Long.MAX_VALUE / this.bytes;
    if (amount > max)
    {
      return Long.MAX_VALUE;
    }
    if (amount < -max)
    {
      return Long.MIN_VALUE;
    }
    return amount * this.bytes;
  }
}

/*
 * Converts amounts between bit, byte and binary kilo-, mega- and gigabyte units, each stored as
 * its size in bits. All conversions go through convert, which multiplies by the ratio of the two
 * sizes when the source unit is at least as large and divides when it is smaller; the toX methods
 * just pick the target constant.
 */
package com.ralreza.util;

/**
 * Units of binary data size (powers of 1024), converting amounts between each other the way
 * {@link java.util.concurrent.TimeUnit} does: a conversion to a larger unit truncates, and one that
 * would overflow saturates at {@link Long#MAX_VALUE} (or {@link Long#MIN_VALUE}).
 */
public enum BinaryDataUnit
{
  BITS(1L, "b"),
  BYTES(8L, "B"),
  KILOBYTES(8L << 10, "KB"),
  MEGABYTES(8L << 20, "MB"),
  GIGABYTES(8L << 30, "GB");

  /** The size of the unit in bits. */
  private final long bits;

  /** The symbol shown after an amount. */
  private final String symbol;

  BinaryDataUnit(final long bits, final String symbol)
  {
    this.bits = bits;
    this.symbol = symbol;
  }

  /**
   * @return The unit's symbol, e.g. <code>"KB"</code>.
   */
  public String getShortName()
  {
    return this.symbol;
  }

  /**
   * @param amount An amount in this unit.
   *
   * @return The amount followed by the unit's symbol, e.g. <code>"512 KB"</code>.
   */
  public String toString(final long amount)
  {
    return amount + " " + this.symbol;
  }

  /**
   * @param amount     The amount in <code>sourceUnit</code>.
   * @param sourceUnit The unit of <code>amount</code>.
   *
   * @return The amount in this unit.
   */
  public long convert(final long amount, final BinaryDataUnit sourceUnit)
  {
    // Source unit at least as large: the ratio is a whole number, so multiply, e.g.
    // KILOBYTES.convert(3, MEGABYTES) gives 3 * 1024 = 3072.
    if (sourceUnit.bits >= this.bits)
    {
      final long factor = sourceUnit.bits / this.bits;
      // Any amount above MAX_VALUE / factor would overflow when multiplied, so it is clamped
      // instead; the same unit gives factor 1 and returns the amount unchanged.
      final long max = Long.MAX_VALUE / factor;
      if (amount > max)
      {
        return Long.MAX_VALUE;
      }
      if (amount < -max)
      {
        return Long.MIN_VALUE;
      }
      return amount * factor;
    }
    // Integer division truncates toward zero, e.g. KILOBYTES.convert(1500, BYTES) is 1500 / 1024 =
    // 1, and -1500 gives -1.
    return amount / (this.bits / sourceUnit.bits);
  }

  public long toBits(final long amount)
  {
    // The target unit's convert is called with this as the source, so 2 KILOBYTES in bits is 2 *
    // 8192 = 16384.
    return BITS.convert(amount, this);
  }

  public long toBytes(final long amount)
  {
    return BYTES.convert(amount, this);
  }

  public long toKilobytes(final long amount)
  {
    return KILOBYTES.convert(amount, this);
  }

  public long toMegabytes(final long amount)
  {
    return MEGABYTES.convert(amount, this);
  }

  public long toGigabytes(final long amount)
  {
    return GIGABYTES.convert(amount, this);
  }
}

/*
 * Prefixes UTF-16 encoded bytes with the big-endian or little-endian byte order mark. Both public
 * methods share one copy into a new array and leave the input array untouched.
 */
package com.ralreza.util;

/**
 * Marks UTF-16 text with its byte order mark.
 */
public final class Utf16Converter
{
  private static final byte[] BIG_ENDIAN_BOM = {(byte) 0xFE, (byte) 0xFF};
  private static final byte[] LITTLE_ENDIAN_BOM = {(byte) 0xFF, (byte) 0xFE};

  private Utf16Converter()
  {
  }

  /**
   * @return The bytes preceded by the UTF-16 big-endian byte order mark.
   */
  public static byte[] addBigEndianBom(final byte[] content)
  {
    return prepend(BIG_ENDIAN_BOM, content);
  }

  /**
   * @return The bytes preceded by the UTF-16 little-endian byte order mark.
   */
  public static byte[] addLittleEndianBom(final byte[] content)
  {
    return prepend(LITTLE_ENDIAN_BOM, content);
  }

  private static byte[] prepend(final byte[] bom, final byte[] content)
  {
    // The result is two bytes longer than the content; empty content yields just the mark.
    final byte[] result = new byte[bom.length + content.length];
    System.arraycopy(bom, 0, result, 0, bom.length);
    System.arraycopy(content, 0, result, bom.length, content.length);
    return result;
  }
}

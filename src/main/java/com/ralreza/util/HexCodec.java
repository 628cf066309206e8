/*
 * Converts byte arrays to upper-case hex text and back, and adds small byte-array helpers: an MD5
 * hex digest, copying, emptiness tests and ZLIB deflate and inflate. All hex paths go through one
 * shared HexFormat, so encode and decode agree on the format. The decoders accept either case,
 * blanks at both ends and an odd digit count. Each compression call makes and ends its own native
 * codec, so no state is shared between calls.
 */
package com.ralreza.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Hexadecimal text of byte arrays, and the byte-array helpers that go with it (copy, emptiness,
 * compression of stored buffers).
 */
public final class HexCodec
{
  /**
   * HexFormat is immutable, so one shared instance serves all threads; upper case only affects
   * output, since parseHex accepts digits of either case.
   */
  private static final HexFormat UPPER = HexFormat.of().withUpperCase();

  private HexCodec()
  {
  }

  /**
   * @return The upper-case hex text of <code>data</code>, two digits per byte; <code>null</code> for <code>null</code>.
   */
  public static String encode(final byte[] data)
  {
    return data == null ? null : UPPER.formatHex(data);
  }

  /**
   * @return The hex text of the UTF-8 bytes of <code>text</code>.
   */
  public static String encode(final String text)
  {
    // For example "é" becomes the two UTF-8 bytes C3 A9 and so the text "C3A9".
    return text == null ? null : encode(text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Same as {@link #encode(byte[])}.
   */
  public static String encodeHex(final byte[] data)
  {
    return encode(data);
  }

  /**
   * Same as {@link #encode(byte[])}.
   */
  public static String toHex(final byte[] data)
  {
    return encode(data);
  }

  /**
   * Same as {@link #encode(byte[])}.
   */
  public static String toHexString(final byte[] data)
  {
    return encode(data);
  }

  /**
   * @param hex Hex digits, either case, two per byte (an odd count is read with a leading zero, as
   *            BigInteger.toString(16) gives it); surrounding blanks are ignored.
   * @return The bytes; <code>null</code> for <code>null</code>.
   * @throws IllegalArgumentException If the text holds a character that is not a hex digit.
   */
  public static byte[] decode(final String hex)
  {
    if (hex == null)
    {
      return null;
    }
    String digits = hex.trim();
    // An odd count gets a leading zero: "ABC" becomes "0ABC" and so the bytes 0x0A, 0xBC; an empty
    // or all-blank text gives an empty array.
    return UPPER.parseHex(digits.length() % 2 == 0 ? digits : "0" + digits);
  }

  /**
   * Decodes hex digits held as ASCII bytes.
   */
  public static byte[] decode(final byte[] hex)
  {
    // Bytes outside ASCII decode to the replacement character, which is not a hex digit, so such
    // input ends in IllegalArgumentException.
    return hex == null ? null : decode(new String(hex, StandardCharsets.US_ASCII));
  }

  /**
   * Same as {@link #decode(String)}, except that an odd number of digits (such as the text of a
   * BigInteger) reads as if it had a leading zero.
   */
  public static byte[] fromHex(final String hex)
  {
    // The padding here tests the trimmed text, so decode receives an even count and its own
    // padding has nothing left to do.
    return decode(hex != null && hex.trim().length() % 2 == 1 ? "0" + hex.trim() : hex);
  }

  /**
   * @return The lower-case hex text of the MD5 digest of <code>data</code>.
   */
  public static String md5Hex(final byte[] data)
  {
    try
    {
      // An MD5 digest is 16 bytes, so the result is 32 lower-case digits.
      return encode(MessageDigest.getInstance("MD5").digest(data)).toLowerCase();
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /**
   * @return A copy of <code>data</code>, or <code>null</code>.
   */
  public static byte[] copyOf(final byte[] data)
  {
    return data == null ? null : data.clone();
  }

  /**
   * @return <code>true</code> if <code>data</code> is <code>null</code> or has no bytes.
   */
  public static boolean isEmpty(final byte[] data)
  {
    return data == null || data.length == 0;
  }

  /**
   * @return <code>true</code> if <code>digest</code> holds no digest (<code>null</code> or zero length).
   */
  public static boolean isEmptyDigest(final byte[] digest)
  {
    return isEmpty(digest);
  }

  /**
   * @return <code>data</code> compressed with ZLIB deflate.
   */
  public static byte[] deflate(final byte[] data)
  {
    final Deflater deflater = new Deflater();
    try
    {
      deflater.setInput(data);
      deflater.finish();
      final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, data.length / 2));
      final byte[] chunk = new byte[8192];
      // After finish(), each deflate call fills at most one chunk, so the loop repeats until the
      // whole compressed stream, trailer included, has been written out.
      while (!deflater.finished())
      {
        out.write(chunk, 0, deflater.deflate(chunk));
      }
      return out.toByteArray();
    }
    finally
    {
      // end() frees the native zlib memory at once instead of waiting for garbage collection.
      deflater.end();
    }
  }

  /**
   * @return The bytes that {@link #deflate(byte[])} compressed into <code>data</code>.
   * @throws IllegalArgumentException If <code>data</code> is not ZLIB data.
   */
  public static byte[] inflate(final byte[] data)
  {
    final Inflater inflater = new Inflater();
    try
    {
      inflater.setInput(data);
      final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, data.length * 2));
      final byte[] chunk = new byte[8192];
      while (!inflater.finished())
      {
        final int n = inflater.inflate(chunk);
        // No output while the inflater wants more input means the data ended before the ZLIB
        // stream did, and a dictionary request cannot be met; without this check the loop would
        // spin forever.
        if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
        {
          throw new IllegalArgumentException("truncated compressed data");
        }
        out.write(chunk, 0, n);
      }
      return out.toByteArray();
    }
    catch (DataFormatException e)
    {
      // DataFormatException is checked, so it is turned into the unchecked exception the signature
      // documents.
      throw new IllegalArgumentException(e.getMessage(), e);
    }
    finally
    {
      inflater.end();
    }
  }
}

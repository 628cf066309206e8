/*
 * Offers two decoders: form decoding through URLDecoder, and a path decoder that gathers the
 * escaped bytes before it turns them into text, so multi-byte characters survive.
 */
package com.ralreza.util;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Decoding of percent-encoded (URL) text.
 */
public final class PathDecoder
{
  private PathDecoder()
  {
  }

  /**
   * Decodes form-style URL text: <code>%XX</code> escapes as UTF-8 and <code>+</code> as a space.
   *
   * @return The decoded text, or <code>null</code> for <code>null</code>.
   * @throws IllegalArgumentException If an escape is malformed.
   */
  public static String decode(final String encoded)
  {
    return encoded == null ? null : URLDecoder.decode(encoded, StandardCharsets.UTF_8);
  }

  /**
   * Decodes the <code>%XX</code> escapes of a URL path as UTF-8; <code>+</code> stays as it is.
   *
   * @return The decoded path, or <code>null</code> for <code>null</code>.
   * @throws IllegalArgumentException If an escape is malformed.
   */
  public static String decodePath(final String path)
  {
    // Text without a '%' is returned as it is, with no copy made.
    if (path == null || path.indexOf('%') < 0)
    {
      return path;
    }
    final ByteArrayOutputStream out = new ByteArrayOutputStream(path.length());
    int i = 0;
    while (i < path.length())
    {
      final int escape = path.indexOf('%', i);
      final int plainEnd = escape < 0 ? path.length() : escape;
      // Plain text is written as UTF-8 bytes next to the escaped bytes, so the whole path is
      // decoded as one UTF-8 sequence: "a%C3%A9b" gives 'a', 0xC3, 0xA9, 'b' and so "aéb".
      final byte[] plain = path.substring(i, plainEnd).getBytes(StandardCharsets.UTF_8);
      out.write(plain, 0, plain.length);
      if (escape < 0)
      {
        break;
      }
      // Two digits must follow the '%': in "ab%4" the escape is at 2, and 2 + 2 reaches the length
      // 4, so it throws.
      if (escape + 2 >= path.length())
      {
        throw new IllegalArgumentException("incomplete escape in " + path);
      }
      // Non-hex digits make parseInt throw NumberFormatException, which is itself an
      // IllegalArgumentException.
      out.write(Integer.parseInt(path.substring(escape + 1, escape + 3), 16));
      i = escape + 3;
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }
}

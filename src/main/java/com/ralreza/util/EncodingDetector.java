/*
 * Picks a character encoding name from a leading byte-order mark, found either in a byte array or
 * at the head of a mark-supporting stream, and falls back to a caller-given default.
 */
package com.ralreza.util;

import java.io.IOException;
import java.io.InputStream;

public final class EncodingDetector {

  private static final int MARK_LIMIT = (int) BinaryDataUnit.MEGABYTES.toBytes(10L);

  private EncodingDetector() {
  }

  public static String detectFromBom(final byte[] bytes,
                                     final String defaultEncoding) {
    // Arrays shorter than four bytes return the default, even if they start with a complete mark.
    if (bytes.length < 4) {
      return defaultEncoding;
    }

    switch (bytes[0]) {
      case (byte) 0xEF:
        if (bytes[1] == (byte) 0xBB && bytes[2] == (byte) 0xBF)
          return "UTF-8";
        break;

      case (byte) 0xFF:
        if (bytes[1] == (byte) 0xFE)
          return "UTF-16LE";
        break;

      case (byte) 0xFE:
        if (bytes[1] == (byte) 0xFF)
          return "UTF-16BE";
        break;
    }

    return defaultEncoding;
  }

  public static String detect(final InputStream is,
                              final String defaultEncoding) throws IOException {
    byte[] bytes = new byte[4];

    // Marking before the read and resetting after it leaves the stream at its starting position
    // for the caller.
    is.mark(MARK_LIMIT);
    final int read = is.read(bytes, 0, bytes.length);
    is.reset();

    if (read == -1) {
      return defaultEncoding;
    }

    return detectFromBom(bytes, defaultEncoding);
  }

  public static String detect(final byte[] bytes) throws IOException {
    // Arrays with no recognized mark yield the literal "unknownEncoding".
    return detectFromBom(bytes, "unknownEncoding");
  }

}

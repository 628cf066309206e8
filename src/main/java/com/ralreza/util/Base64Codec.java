/*
 * Encodes bytes to Base64 text, optionally wrapped into lines, and decodes such text back to bytes
 * through a lookup table built once at class load. The encoders walk the input in 3-byte groups,
 * writing four alphabet characters per group and padding a final partial group with '='. The
 * decoders collect four valid characters at a time and hand each quad to decodeQuad, which writes
 * one to three bytes depending on where padding appears. The validation helpers test single bytes
 * or whole arrays without decoding, and main prints the encoding of a file.
 */
package com.ralreza.util;

import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

/**
 * Base64 encoding and decoding utilities. It converts the byte buffer to a string via base64 encoding
 *
 */
public final class Base64Codec {

  /**
   * The Constant MIME_LINE_LENGTH.
   */
  public static final int MIME_LINE_LENGTH = 76;

  /**
   * The Constant NO_WRAP.
   */
  public static final int NO_WRAP = 0;

  /**
   * The Base64 alphabet.
   */
  private static final int[] ALPHABET = {
    'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S',
    'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l',
    'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4',
    '5', '6', '7', '8', '9', '+', '/'
  };

  /**
   * The Constant INVALID_MARKER.
   */
  private static final int INVALID_MARKER = 127;

  /**
   * The Constant PAD_CHAR.
   */
  private static final int PAD_CHAR = '=';

  /**
   * The Constant NEWLINE.
   */
  private static final int NEWLINE = '\n';

  /**
   * Translates a Base64 character to its 6-bit value, or INVALID_MARKER if it is not part of the alphabet.
   **/
  private static final int[] DECODE_TABLE = new int[128];

  /**
   * The Constant BUFFER_SIZE.
   */
  private static final int BUFFER_SIZE = (int) BinaryDataUnit.KILOBYTES.toBytes(8L);

  static {
    // Any ASCII code that is not in the alphabet stays marked invalid, so the decoders skip it or
    // reject it.
    Arrays.fill(DECODE_TABLE, INVALID_MARKER);

    // Every table entry the loop does not set keeps INVALID_MARKER. The marker 127 cannot be
    // mistaken for a real value, since real values only run from 0 to 63.
    for (int i = 0; i < ALPHABET.length; i++) {
      // Each character maps to its index, so 'A' gives 0 and '/' gives 63.
      DECODE_TABLE[ALPHABET[i]] = i;
    }

    // '=' maps to 0 so it passes the validity checks and is collected into a quad. decodeQuad
    // finds padding by the raw character, not by this value.
    DECODE_TABLE[PAD_CHAR] = 0;
  };

  /**
   * You can't call the constructor.
   */
  private Base64Codec() {
  }

  /**
   * Decodes four characters from array <var>source</var> and writes the resulting bytes (up to three of them) to <var>destination</var> starting at
   * <var>destOffset</var>. This method does not check for errors.
   *
   * @param source
   *          The array to read from (Base64-encoded, ASCII-encoded)
   * @param destination
   *          The array to write to
   * @param destOffset
   *          The index of where to write in <var>destination</var>
   * 
   * @return The number of decoded bytes converted 1 to 3 bytes
   */
  private static int decodeQuad(final int[] source, final byte[] destination,
      final int destOffset) {
    // Example: Dk==
    int padPos = 3;

    // Padding is read from the end. The order matters because a '=' in position 2 must override
    // the result of position 3. For example, "Dk==" gives 1 byte and "Dk8=" gives 2.
    if (source[3] == PAD_CHAR) {
      padPos = 2;
    }
    if (source[2] == PAD_CHAR) {
      padPos = 1;
    }

    // A '=' looks up 0, so padded positions add only zero bits to the shifts below. The table is
    // indexed without a check, so every source value must be below 128, which both decoders ensure
    // before calling.
    final int outBuff1 = DECODE_TABLE[source[0]];
    final int outBuff2 = DECODE_TABLE[source[1]];
    final int outBuff3 = DECODE_TABLE[source[2]];
    final int outBuff4 = DECODE_TABLE[source[3]];

    int outIndex = destOffset;

    // Worked example for two bytes: in "Dk8=", '8' is 60. The first byte is 0x0E as before, and
    // the second is ((36 << 4) & 0xF0) | (60 >> 2) = 0x40 | 0x0F = 0x4F.
    switch (padPos) {
      case 1:
        // For "Dk==", 'D' is 3 and 'k' is 36, so the byte is (3 << 2) | (36 >> 4) = 12 | 2 = 0x0E.
        // The low 4 bits of 'k' are ignored.
        destination[outIndex] = (byte) (((outBuff1 << 2) & 0xFC) | ((outBuff2 >> 4) & 0x03));
        return 1;
      case 2:
        destination[outIndex++] = (byte) (((outBuff1 << 2) & 0xFC) | ((outBuff2 >> 4) & 0x03));
        destination[outIndex] = (byte) (((outBuff2 << 4) & 0xF0) | ((outBuff3 >> 2) & 0x0F));
        return 2;
      case 3:
      // padPos is only ever 1, 2 or 3, so the default label only shares the three-byte branch.
      default:
        destination[outIndex++] = (byte) (((outBuff1 << 2) & 0xFC) | ((outBuff2 >> 4) & 0x03));
        destination[outIndex++] = (byte) (((outBuff2 << 4) & 0xF0) | ((outBuff3 >> 2) & 0x0F));
        // Four 6-bit values fill 24 bits, which become three whole bytes.
        destination[outIndex] = (byte) (((outBuff3 << 6) & 0xC0) | ((outBuff4) & 0x3F));
        return 3;
    }
  }

  /**
   * Decodes the input string into an array of bytes, skipping characters outside the Base64 alphabet.
   * 
   * @param source
   *          the string to decode (as characters)
   * 
   * @return the byte array output
   */
  public static byte[] decode(final String source) {
    // The public decode is always lenient, so any character outside the alphabet is silently
    // dropped.
    return decodeLenient(source, true);
  }

  /**
   * Decodes an input string to byte[]. When not lenient, this method throws an IllegalArgumentException on characters outside the Base64 alphabet other than line
   * breaks.
   * 
   * @param source
   *          The string to decode (as characters)
   * @param lenient
   *          if set to true characters outside the alphabet are skipped
   * 
   * @return the byte array output
   */
  public static byte[] decodeLenient(final String source, final boolean lenient) {
    // Holds the characters of the current quad; the array is reused, and quadIndex counts how many
    // of its slots are filled.
    int[] base64 = new int[4];
    int quadIndex = 0;
    // A null source throws NullPointerException here.
    final int length = source.length();
    // Every 4 characters yield at most 3 bytes, and 3 more bytes are kept spare. For example, 8
    // characters reserve 9 bytes.
    byte[] decoded = new byte[((length / 4) * 3) + 3];
    int destOffset = 0;
    char character;

    for (int i = 0; i < length; i++) {
      character = source.charAt(i);

      // Characters at 128 or above are tested against the table length first, so they never index
      // past the end of the table.
      if (character < DECODE_TABLE.length && DECODE_TABLE[character] != INVALID_MARKER) {
        // The raw character is stored, not its 6-bit value, because decodeQuad looks the value up
        // again and compares the character itself with '='.
        base64[quadIndex++] = character;

        // A quad is decoded only once it has four characters. A trailing group of 1 to 3
        // characters produces no output.
        if (quadIndex == base64.length) {
          quadIndex = 0;
          // decodeQuad returns how many bytes it wrote, so destOffset always points just past the
          // last real byte.
          destOffset += decodeQuad(base64, decoded, destOffset);
        }
      } else if ((character != NEWLINE && character != '\r') && !lenient) {
        // Strict mode still lets CR and LF through silently. Any other character outside the
        // alphabet, such as a space or a tab, stops decoding with a message from the LOGGING
        // resource bundle.
        throw new IllegalArgumentException(ResourceBundleWrapper.LOGGING
            .getString("BASE64_NON_ALPHABET_CHAR", character));
      }
    }

    // The buffer is trimmed to the bytes actually written, for example 9 reserved but 7 used.
    if (destOffset == decoded.length) {
      return decoded;
    } else {
      // For an empty string, 3 bytes are reserved and none are used, so a new empty array comes
      // back.
      final byte[] copy = new byte[destOffset];
      System.arraycopy(decoded, 0, copy, 0, destOffset);
      return copy;
    }
  }

  /**
   * Decodes the input byte array into a byte sub-array, skipping bytes outside the Base64 alphabet.
   * 
   * @param source
   *          the data to decode (as bytes)
   * 
   * @return the byte array
   */
  public static byte[] decodeBytes(final byte[] source) {
    // Works like decodeLenient on byte input, but is always lenient: no byte ever raises an
    // exception, and CR, LF and every other non-alphabet byte are simply skipped.
    int[] base64 = new int[4];
    int quadIndex = 0;
    byte[] decoded = new byte[((source.length / 4) * 3) + 3];
    int destOffset = 0;

    for (byte element : source) {
      // Bytes above 127 are negative in Java and are skipped before they could be used as a table
      // index.
      if (element < 0 || DECODE_TABLE[element] == INVALID_MARKER) {
        continue;
      }

      // The byte is non-negative here, so storing it as an int keeps its ASCII value for the '='
      // test in decodeQuad.
      base64[quadIndex++] = element;

      if (quadIndex == base64.length) {
        quadIndex = 0;
        destOffset += decodeQuad(base64, decoded, destOffset);
      }
    }

    if (destOffset == decoded.length) {
      return decoded;
    } else {
      final byte[] copy = new byte[destOffset];
      // As in decodeLenient, the result is copied down to exactly the decoded length.
      System.arraycopy(decoded, 0, copy, 0, destOffset);
      return copy;
    }
  }

  /**
   * Encodes a byte array into a Base64 String wrapped at 76 characters per line.
   * 
   * @param source
   *          the data to encode
   * 
   * @return the encoded data as a string
   */
  public static String encodeToString(final byte[] source) {
    // Lines are broken with '\n' alone, never CRLF, and the output never ends in a newline.
    return encodeChunked(source, MIME_LINE_LENGTH);
  }

  /**
   * Encodes a String into a Base64 String. The string is converted to bytes using UTF-8 character encoding.
   * 
   * @param src
   *          the string to encode
   * 
   * @return the encoded Base64 string
   */
  public static String encodeString(final String src) {

    // StringUtils.getUtf8Bytes supplies the bytes, and the output is wrapped at 76 characters like
    // encodeToString.
    return encodeChunked(StringUtils.getUtf8Bytes(src), MIME_LINE_LENGTH);
  }

  /**
   * Encodes a byte array into Base64, wrapping lines at the given length, and returns the encoded string.
   * 
   * @param source
   *          the data to encode
   * @param lineLength
   *          length of the line
   * 
   * @return the encoded data as a string
   */
  public static String encodeChunked(final byte[] source, final int lineLength) {
    // Example: Dk== (next Line)
    int outLength = (source.length + 2) / 3 * 4;
    // outLength just above rounds the input up to whole 3-byte groups: 5 bytes give (5 + 2) / 3 *
    // 4 = 8 characters, and 0 bytes give 0.
    int sourceIndex = 0;
    int destIndex = 0;
    int lineRemaining = 0; // characters written on the current line
    int left = source.length;
    int wrapAt = lineLength;
    int maxLine;
    // Each 3-byte group emits 4 characters, so the line length is rounded down to a multiple of 4.
    // For example, 76 stays 76 and 10 becomes 8. A length of 3 or less, NO_WRAP included, turns
    // wrapping off.
    if (wrapAt > 3) {
      maxLine = wrapAt - (wrapAt % 4);
      // An empty input skips this step, since the formula would otherwise add -1 newlines.
      if (outLength > 0) {
        // One newline is added between full lines. For example, 60 bytes give 80 characters; with
        // lines of 76 that needs ceil(80 / 76) - 1 = 1 newline, 81 characters in all.
        outLength += (outLength + maxLine - 1) / maxLine - 1;
      }
    } else {
      // With Integer.MAX_VALUE, lineRemaining never reaches the limit, so no newline is ever
      // written.
      maxLine = Integer.MAX_VALUE;
    }
    // The array is sized exactly, so every slot gets written and no trimming is needed.
    final char[] destination = new char[outLength];

    for (; left >= 3; left -= 3) {
      // Masking with 0xFF turns each signed byte into a value from 0 to 255 before shifting, so
      // 0x80 adds 128, not -128.
      final int inBuff =
          ((source[sourceIndex++] & 0xFF) << 16) + ((source[sourceIndex++] & 0xFF) << 8)
              + (source[sourceIndex++] & 0xFF);

      // The newline goes before a group, never after one, so the output never ends with a newline.
      if (lineRemaining >= maxLine) {
        destination[destIndex++] = '\n';
        lineRemaining = 0;
      }

      // The 24 bits split into four 6-bit indexes, highest first; inBuff is at most 0xFFFFFF, so
      // inBuff >> 18 never exceeds 63.
      destination[destIndex++] = (char) ALPHABET[inBuff >> 18];
      destination[destIndex++] = (char) ALPHABET[(inBuff >> 12) & 0x3f];
      destination[destIndex++] = (char) ALPHABET[(inBuff >> 6) & 0x3f];
      destination[destIndex++] = (char) ALPHABET[inBuff & 0x3f];
      lineRemaining += 4;
    }

    // The final padded group is wrapped just like a full group.
    if (left > 0 && lineRemaining >= maxLine) {
      // lineRemaining is not reset here because nothing is written after the last group.
      destination[destIndex++] = '\n';
    }

    // One leftover byte gives two characters and "==". For example, 0x0E gives 'D' (14 >> 2 = 3)
    // and 'g' ((14 << 4) & 0x3F = 32), so the result is "Dg==".
    if (left == 1) {
      final int inBuff = (source[sourceIndex] & 0xFF);
      destination[destIndex++] = (char) ALPHABET[inBuff >> 2];
      destination[destIndex++] = (char) ALPHABET[(inBuff << 4) & 0x3f];
      destination[destIndex++] = '=';
      destination[destIndex] = '=';
    } else if (left == 2) {
      // Two leftover bytes give three characters and one '='. For example, 0x0E and 0x4F make
      // inBuff 0x0E4F, whose indexes 3, 36 and 60 give "Dk8=".
      final int inBuff = ((source[sourceIndex] & 0xFF) << 8) + (source[sourceIndex + 1] & 0xFF);
      destination[destIndex++] = (char) ALPHABET[inBuff >> 10];
      destination[destIndex++] = (char) ALPHABET[(inBuff >> 4) & 0x3f];
      // Shifting left by 2 pads the 16 bits out to 18, so the low two bits of the third character
      // are zero.
      destination[destIndex++] = (char) ALPHABET[(inBuff << 2) & 0x3f];
      destination[destIndex] = '=';
    }

    // An empty source gives an empty string.
    return new String(destination);
  }

  /**
   * Encodes a byte array into Base64, wrapping lines at the given length, and returns the encoded byte[].
   *
   * @param source
   *          the data to encode
   * @param lineLength
   *          length of the line
   * 
   * @return the encoded data as an array of bytes
   */
  public static byte[] encodeChunkedBytes(final byte[] source, final int lineLength) {
    // Example: Dk== (next Line)
    int outLength = (source.length + 2) / 3 * 4;
    // outLength just above is computed as in encodeChunked, so the character count becomes the
    // byte count here.
    int sourceIndex = 0;
    int destIndex = 0;
    int lineRemaining = 0; // characters written on the current line
    int left = source.length;
    int wrapAt = lineLength;
    int maxLine;

    // The wrapping rule is the same as in encodeChunked: widths of 3 or less, NO_WRAP included,
    // turn wrapping off, and larger widths round down to a multiple of 4.
    if (wrapAt > 3) {
      maxLine = wrapAt - (wrapAt % 4);
      if (outLength > 0) {
        outLength += (outLength + maxLine - 1) / maxLine - 1;
      }
    } else {
      maxLine = Integer.MAX_VALUE;
    }

    // The layout matches encodeChunked exactly, with ASCII codes stored as bytes.
    final byte[] destination = new byte[outLength];

    for (; left >= 3; left -= 3) {
      final int inBuff =
          ((source[sourceIndex++] & 0xFF) << 16) + ((source[sourceIndex++] & 0xFF) << 8)
              + (source[sourceIndex++] & 0xFF);

      if (lineRemaining >= maxLine) {
        // The newline is stored as the single byte 10, matching the '\n' of the string encoder.
        destination[destIndex++] = '\n';
        lineRemaining = 0;
      }

      destination[destIndex++] = (byte) ALPHABET[inBuff >> 18];
      destination[destIndex++] = (byte) ALPHABET[(inBuff >> 12) & 0x3f];
      destination[destIndex++] = (byte) ALPHABET[(inBuff >> 6) & 0x3f];
      destination[destIndex++] = (byte) ALPHABET[inBuff & 0x3f];
      lineRemaining += 4;
    }

    if (left > 0 && lineRemaining >= maxLine) {
      destination[destIndex++] = '\n';
    }

    // Padding follows the same one-byte and two-byte rules as in encodeChunked; for example, a
    // single 0x0E gives the bytes of "Dg==".
    if (left == 1) {
      final int inBuff = (source[sourceIndex] & 0xFF);
      destination[destIndex++] = (byte) ALPHABET[inBuff >> 2];
      destination[destIndex++] = (byte) ALPHABET[(inBuff << 4) & 0x3f];
      destination[destIndex++] = '=';
      destination[destIndex] = '=';
    } else if (left == 2) {
      final int inBuff = ((source[sourceIndex] & 0xFF) << 8) + (source[sourceIndex + 1] & 0xFF);
      destination[destIndex++] = (byte) ALPHABET[inBuff >> 10];
      destination[destIndex++] = (byte) ALPHABET[(inBuff >> 4) & 0x3f];
      destination[destIndex++] = (byte) ALPHABET[(inBuff << 2) & 0x3f];
      destination[destIndex] = '=';
    }

    return destination;
  }

  /**
   * Tests an array of binary data to determine whether it could be Base64 encoded data. The function will stop if it finds a byte which isn't from the accepted set
   * (Base64 alphabet, = or whitespace).
   * 
   * @param source
   *          the input byte array
   * 
   * @return boolean
   */
  public static boolean isBase64(final byte[] source) {
    // An empty array passes this check.
    boolean result = true;

    // The loop stops at the first rejected byte. A '=' is accepted anywhere, so only the character
    // set is checked, not the layout.
    for (byte b : source) {
      if (!isBase64Byte(b)) {
        result = false;
        break;
      }
    }

    return result;
  }

  /**
   * Is this byte part of a Base64 encoded byte stream?
   *
   * @param octet
   *          the octet
   * 
   * @return boolean whether or not the input is a base64 encoded byte
   */
  public static boolean isBase64Byte(final byte octet) {
    // Accepts the alphabet, '=' and the four whitespace bytes of isWhitespace.
    return isPad(octet) || isWhitespace(octet) || isAlphabetByte(octet);
  }

  /**
   * Tests an array of binary data to determine whether it is correctly padded Base64 encoded data.
   * 
   * @param source
   *          the input byte array
   * 
   * @return boolean whether or not the input is padded correctly
   */
  public static boolean isBase64Padded(final byte[] source) {
    // Only whole quads are accepted, with at most two '=' and only at the end. Unlike isBase64,
    // whitespace is rejected here. An empty array is reported as padded.
    boolean result = (source.length % 4) == 0;
    // Counts the '=' seen so far; once it is non-zero, every later byte must also be '='.
    int padCount = 0;

    if (result) {
      for (byte element : source) {
        if (isPad(element)) {
          ++padCount;

          if (padCount > 2) {
            result = false;
            break;
          }
        } else if (padCount > 0 || !isAlphabetByte(element)) {
          // A non-pad byte after a pad fails, and so does any non-alphabet byte such as
          // whitespace: "Dk==" passes, while "Dk=a" and "D===" do not.
          result = false;
          break;
        }
      }
    }

    return result;
  }

  /**
   * Checks whether a byte is valid.
   *
   * @param octet
   *          the octet
   * 
   * @return boolean true if a base64 alphabet byte, false otherwise
   */
  public static boolean isAlphabetByte(final byte octet) {
    // The sign check comes first so a byte above 127 never indexes the table with a negative
    // value.
    return octet >= 0 && DECODE_TABLE[octet] != INVALID_MARKER;
  }

  /**
   * Checks whether an input consists of whitespace.
   *
   * @param octet
   *          the octet
   * 
   * @return boolean true if a space character, false otherwise
   */
  public static boolean isWhitespace(final byte octet) {
    // 32 is the ASCII space.
    return octet == 32 || octet == '\r' || octet == '\n' || octet == '\t';
  }

  /**
   * Checks to see if input byte is a padding character.
   *
   * @param octet
   *          the octet
   * 
   * @return boolean
   */
  public static boolean isPad(final byte octet) {
    // The byte is widened to int for the comparison, so a negative byte never equals '='.
    return PAD_CHAR == octet;
  }

  /**
   * Prints the Base64 encoding of a file.
   *
   * @param argv
   *          the file name and the number of columns
   * 
   * @throws Exception
   *           the exception
   */
  public static final void main(final String[] argv) throws Exception {

    // A wrong argument count prints the usage line and returns without an error status.
    if (argv.length != 2) {
      System.out.println("usage: Base64 <filename> <numColumns>");
      return;
    }

    // try-with-resources closes both streams even when reading or encoding throws.
    try (FileInputStream fis = new FileInputStream(new File(argv[0]));
        BufferedInputStream is = new BufferedInputStream(fis);) {

      final byte buf[] = new byte[BUFFER_SIZE];
      // read binary file and display base-64 encoded string
      ByteArrayOutputStream bas;
      int length;

      // The whole file is gathered in memory before encoding, since encodeChunked needs the
      // complete array.
      bas = new ByteArrayOutputStream();

      // read returns -1 at end of stream, so the loop stops there and a 0-byte read does not end
      // it.
      while ((length = is.read(buf)) >= 0) {
        bas.write(buf, 0, length);
      }

      // The second argument is the line length, not a column count for ConsoleFormatter. A value
      // of 3 or less prints everything on one line, and a non-numeric value throws
      // NumberFormatException.
      final String output = encodeChunked(bas.toByteArray(), Integer.parseInt(argv[1]));

      // println adds a line separator after the encoded text, which itself has no trailing
      // newline.
      System.out.println(output);
    }
  }
}

package com.ralreza.util;

import java.math.BigInteger;

/**
 * Various Hexadecimal encoding utilities for pretty-printing.
 */
public final class HexUtils {
    private static final int HEX_RADIX = 16;
    private static final int BYTE_HEX_DIGITS = 2;
    private static final int GROUP_SIZE = 8;
    private static final int MIN_HEX_WIDTH = 6;

    private HexUtils() {
    }

    /**
     * Formats an integer as an "n"-digit number in upper case Hexadecimal, with leading zeros for padding. The width
     * "n" is a minimum, not an absolute.
     *
     * @param l an arbitrary long for which to return a Hex string
     * @return the hex rep of "l" padded with zeros to a minimum width of 6
     */
    public static final String toPaddedHex(long l) {
        // Negative values come out as 16-digit two's complement, e.g. -1 gives "FFFFFFFFFFFFFFFF";
        // 255 gives "0000FF".
        String s = Long.toHexString(l).toUpperCase();

        int width = s.length();
        if (width < MIN_HEX_WIDTH) {
            StringBuilder pad = new StringBuilder();
            int padSize = MIN_HEX_WIDTH - width;
            for (int i = 0; i < padSize; i++) {
                pad.append("0");
            }
            pad.append(s);
            s = pad.toString();
        }
        return s;
    }

    /**
     * Convert a BigInteger to a signed hex string.
     */
    public static final String toSignedHex(BigInteger i) {
        boolean isNegative;
        // BigInteger gives sign and magnitude, e.g. -255 gives "-ff". The magnitude is formatted
        // and the sign re-prepended, so the result is not two's complement.
        String s = i.toString(HEX_RADIX);

        isNegative = s.startsWith("-");
        if (isNegative) {
            s = s.substring(1, s.length());
        }

        s = HexUtils.toSpacedHex(HexCodec.fromHex(s));
        if (isNegative) {
            s = "-" + s;
        }
        return s;
    }

    /**
     * Convert a set of binary data into a string of hex characters separated by spaces.
     *
     * @param data the binary data
     * @return the hex string, left-padded with zeros to whole groups of 8 characters, groups separated by spaces
     */
    public static final String toSpacedHex(byte[] data) {
        String hex = HexCodec.toHex(data);

        int hexLength = hex.length();
        // Pads to whole 8-character groups, e.g. 3 bytes, which is 6 hex digits, get 2 leading
        // zeros. Empty data becomes "00000000".
        int extraChars = hexLength % GROUP_SIZE;
        if (extraChars != 0 || hexLength == 0) {
            String padding = StringUtils.repeat(GROUP_SIZE - extraChars, '0');
            hex = padding + hex;
            hexLength = hex.length();
        }

        // Capacity allows one space between each pair of groups.
        StringBuilder spacedData = new StringBuilder(hexLength + hexLength / GROUP_SIZE - 1);    // Account for spaces

        for (int i = 0; i < hexLength; i += BYTE_HEX_DIGITS) {
            // i moves in steps of 2, so it lands on every multiple of 8; a space goes before each
            // group except the first.
            if (i % GROUP_SIZE == 0 && i < hex.length() && i > 0)
                spacedData.append(" ");

            spacedData.append(hex.substring(i, i + BYTE_HEX_DIGITS));
        }

        return spacedData.toString();
    }
}

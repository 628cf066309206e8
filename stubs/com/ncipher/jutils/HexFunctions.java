// Stand-in for the nCipher HSM library (not served): reports no module.
package com.ncipher.jutils;

/**
 * Hexadecimal text of byte arrays.
 */
public final class HexFunctions {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private HexFunctions() {
    }

    /**
     * @return two lower-case hex digits per byte
     */
    public static String byte2hex(final byte[] data) {
        final StringBuilder text = new StringBuilder(data.length * 2);
        for (final byte b : data) {
            text.append(DIGITS[(b >> 4) & 0xf]).append(DIGITS[b & 0xf]);
        }
        return text.toString();
    }
}

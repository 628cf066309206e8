// Stand-in for the Cryptix OpenPGP library (not served): bytes as hex text.
package cryptix.openpgp.util;

import org.bouncycastle.util.encoders.Hex;

/**
 * Hex text.
 */
public final class PGPHex {

    private PGPHex() {
    }

    /**
     * @return two lower-case hex digits per byte, without separators
     */
    public static String toString(final byte[] bytes) {
        return Hex.toHexString(bytes);
    }
}

// Stand-in for the Cryptix OpenPGP library (not served): OpenPGP stream and key helpers.
package cryptix.openpgp.util;

import cryptix.openpgp.PGPKeyBundle;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers.
 */
public final class PGPUtil {

    private PGPUtil() {
    }

    /**
     * @return the stream itself for binary OpenPGP data (its first byte has the high bit set, as
     *         every packet header has), otherwise an {@link ArmoredInputStream} decoding it
     */
    public static InputStream getDecoderStream(final InputStream in) throws IOException {
        if (in instanceof ArmoredInputStream) {
            return in;
        }
        final InputStream source = in.markSupported() ? in : new BufferedInputStream(in);
        source.mark(1);
        final int first = source.read();
        source.reset();
        if (first >= 0 && (first & 0x80) == 0) {
            return new ArmoredInputStream(source);
        }
        return source;
    }

    /**
     * @return whether the bundle holds a key that can encrypt
     */
    public static boolean isEncryptionKey(final PGPKeyBundle bundle) {
        return bundle.getEncryptionKey() != null;
    }
}

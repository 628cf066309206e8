// Stand-in for the Cryptix OpenPGP library (not served): reads ASCII-armoured and clear-signed OpenPGP data (BouncyCastle's armor reader).
package cryptix.openpgp.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes ASCII armor; for a clear-signed message it first returns the signed text
 * ({@link #isClearText()} is true meanwhile), then the decoded signature.
 */
public class ArmoredInputStream extends org.bouncycastle.bcpg.ArmoredInputStream {

    public ArmoredInputStream(final InputStream in) throws IOException {
        super(in);
    }
}

// Stand-in for the Cryptix OpenPGP library (not served): writes OpenPGP data ASCII-armoured (BouncyCastle's armor writer).
package cryptix.openpgp.util;

import java.io.OutputStream;

/**
 * Encodes binary OpenPGP data as ASCII armor; the armor header follows the first packet (message,
 * public key block, private key block, signature). Closing writes the checksum and the footer and
 * leaves the stream below open.
 */
public class ArmoredOutputStream extends org.bouncycastle.bcpg.ArmoredOutputStream {

    public ArmoredOutputStream(final OutputStream out) {
        super(out);
    }
}

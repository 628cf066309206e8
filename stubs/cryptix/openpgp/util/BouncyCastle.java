// Stand-in for the Cryptix OpenPGP library (not served): the BouncyCastle provider instance its OpenPGP work is done with.
package cryptix.openpgp.util;

import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The BouncyCastle JCA provider used for the OpenPGP operations (whether or not it is installed).
 */
public final class BouncyCastle {

    private static final Provider PROVIDER = new BouncyCastleProvider();

    private BouncyCastle() {
    }

    public static Provider provider() {
        return PROVIDER;
    }
}

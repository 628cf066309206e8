// Stand-in for the Cryptix OpenPGP library (not served): the key id of an OpenPGP key.
package cryptix.openpgp.provider;

import cryptix.openpgp.PGPPrivateKey;
import cryptix.openpgp.PGPPublicKey;
import cryptix.pki.KeyID;

import java.security.InvalidKeyException;
import java.security.Key;

/**
 * Makes key ids (fingerprint and 64-bit key id) of OpenPGP keys.
 */
public class PGPKeyIDFactory {

    public PGPKeyIDFactory() {
    }

    /**
     * @throws InvalidKeyException if the key is not an OpenPGP key
     */
    public KeyID engineGenerateKeyID(final Key key) throws InvalidKeyException {
        final org.bouncycastle.openpgp.PGPPublicKey pub;
        if (key instanceof PGPPublicKey) {
            pub = ((PGPPublicKey) key).getKey();
        } else if (key instanceof PGPPrivateKey) {
            pub = ((PGPPrivateKey) key).getPublicKey();
        } else {
            throw new InvalidKeyException("Not an OpenPGP key: " + (key == null ? null : key.getClass().getName()));
        }
        return new KeyID(pub.getFingerprint(), pub.getKeyID());
    }
}

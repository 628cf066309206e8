// Stand-in for the Cryptix PKI classes (not served): a set of keys with their certificates.
package cryptix.pki;

import java.security.PublicKey;
import java.util.Iterator;

/**
 * Keys that belong together (e.g. an OpenPGP key with its subkeys and user ids).
 */
public abstract class KeyBundle {

    /**
     * @return the main public keys of the bundle
     */
    public abstract Iterator<PublicKey> getPublicKeys();
}

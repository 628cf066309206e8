// Stand-in for the Cryptix PKI classes (not served): creates key bundles of a provider's format.
package cryptix.pki;

import java.security.NoSuchAlgorithmException;

/**
 * Makes key bundles.
 */
public abstract class KeyBundleFactory {

    /**
     * @param format  the bundle format, e.g. "OpenPGP"
     * @return the factory a security provider registers as "KeyBundleFactory.format"
     */
    public static KeyBundleFactory getInstance(final String format) throws NoSuchAlgorithmException {
        return Engines.create("KeyBundleFactory", format, KeyBundleFactory.class);
    }

    /**
     * @return a bundle without keys
     */
    public abstract KeyBundle generateEmptyKeyBundle() throws KeyBundleException;
}

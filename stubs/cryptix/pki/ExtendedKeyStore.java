// Stand-in for the Cryptix PKI classes (not served): a key store of key bundles (an OpenPGP key ring).
package cryptix.pki;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Enumeration;

/**
 * Key bundles by alias, loaded from and stored to a stream.
 */
public abstract class ExtendedKeyStore {

    /**
     * @param type  the store type, e.g. "OpenPGP/KeyRing"
     * @return an empty store of the type a security provider registers as "ExtendedKeyStore.type"
     * @throws KeyStoreException if no provider offers the type
     */
    public static ExtendedKeyStore getInstance(final String type) throws KeyStoreException {
        try {
            return Engines.create("ExtendedKeyStore", type, ExtendedKeyStore.class);
        } catch (NoSuchAlgorithmException e) {
            throw new KeyStoreException(e.getMessage(), e);
        }
    }

    /**
     * Reads the store; a null stream gives an empty store.
     *
     * @param password  checks the integrity of the data, when the format has such a check
     */
    public abstract void load(InputStream in, char[] password)
            throws IOException, NoSuchAlgorithmException, CertificateException;

    /**
     * Writes the store.
     */
    public abstract void store(OutputStream out, char[] password)
            throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException;

    public abstract Enumeration<String> aliases() throws KeyStoreException;

    public abstract boolean containsAlias(String alias) throws KeyStoreException;

    public abstract int size() throws KeyStoreException;

    /**
     * @return the bundle under the alias; null if there is none
     */
    public abstract KeyBundle getKeyBundle(String alias) throws KeyStoreException;

    /**
     * @return whether the bundle under the alias holds private keys
     */
    public abstract boolean isKeyEntry(String alias) throws KeyStoreException;

    /**
     * Adds a bundle under the alias the store gives it, replacing a bundle of that alias.
     */
    public abstract void setKeyBundleEntry(KeyBundle bundle) throws KeyStoreException;

    public abstract void deleteEntry(String alias) throws KeyStoreException;
}

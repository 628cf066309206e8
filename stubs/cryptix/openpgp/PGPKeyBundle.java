// Stand-in for the Cryptix OpenPGP library (not served): an OpenPGP key with its user ids and subkeys, public or with its secret keys.
package cryptix.openpgp;

import cryptix.pki.KeyBundle;
import cryptix.pki.KeyBundleException;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Iterator;

/**
 * An OpenPGP key (a transferable public or secret key): its main key, user ids and subkeys.
 */
public abstract class PGPKeyBundle extends KeyBundle {

    /**
     * @return the user ids ({@link PGPPrincipal})
     */
    public abstract Iterator<PGPPrincipal> getPrincipals();

    /**
     * @return the subkeys ({@link PGPPublicKey})
     */
    public abstract Iterator<PublicKey> getPublicSubKeys();

    /**
     * @return whether the bundle holds secret keys
     */
    public abstract boolean containsPrivateKey();

    /**
     * Unlocks the secret key of a public key of the bundle.
     *
     * @return the private key ({@link PGPPrivateKey}); null if the bundle holds no secret key for it
     * @throws UnrecoverableKeyException if the passphrase does not unlock it
     */
    public abstract PrivateKey getPrivateKey(PublicKey key, char[] passphrase) throws UnrecoverableKeyException;

    /**
     * @return the OpenPGP encoding: a public key ring, or a secret key ring when the bundle holds secret keys
     */
    public abstract byte[] getEncoded() throws KeyBundleException;

    /**
     * @return the key that encrypts to the bundle (the newest encryption subkey, else the main key
     *         when it can encrypt); null if there is none
     */
    public abstract org.bouncycastle.openpgp.PGPPublicKey getEncryptionKey();

    /**
     * @return the secret key with a key id; null if the bundle holds none
     */
    public abstract org.bouncycastle.openpgp.PGPSecretKey getSecretKey(long keyId);

    /**
     * Sets the main key with its self-signed user id.
     */
    public abstract void addCertificate(Certificate certificate) throws KeyBundleException;

    /**
     * Adds the secret key of the main key, locked with the passphrase.
     */
    public abstract void addPrivateKey(PrivateKey key, PublicKey publicKey, char[] passphrase, SecureRandom random)
            throws KeyBundleException;

    /**
     * Adds a subkey, bound to the main key with a signature of its private key.
     *
     * @param expiration  when the subkey expires; null for never
     */
    public abstract void addPublicSubKey(PublicKey subKey, PrivateKey mainPrivateKey, Date expiration)
            throws KeyBundleException;

    /**
     * Adds a subkey as another bundle holds it (with its binding signature).
     */
    public abstract void addPublicSubKey(PublicKey subKey, KeyBundle source) throws KeyBundleException;

    /**
     * Adds the secret key of a subkey, locked with the passphrase.
     */
    public abstract void addPrivateSubKey(PrivateKey key, PublicKey publicKey, char[] passphrase, SecureRandom random)
            throws KeyBundleException;
}

/*
 * Turns raw OpenPGP key data into stored keys in three steps. parseKeyMessages splits every key
 * bundle of the data into public and private ones. parseKey picks the first public key and the
 * private bundle whose main key matches it. storeKeyBundle fills the policy map from the bundles
 * and then adds them to the key ring store. validateKeyRing rechecks an already stored key for
 * expiry and against its private part, and errors surface as PgpException, or as
 * ValidationException from storeKeyBundle.
 */
package com.ralreza.server.security.pgp;

import com.ralreza.server.ValidationException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.PgpKeyPolicyMap;
import com.ralreza.util.resources.ResourceBundleWrapper;

import cryptix.message.KeyBundleMessage;
import cryptix.message.Message;
import cryptix.message.MessageException;
import cryptix.openpgp.PGPKeyBundle;
import cryptix.openpgp.PGPPublicKey;
import cryptix.openpgp.provider.FsPgpMessageFactory;
import cryptix.openpgp.util.PGPUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Key;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.crypto.interfaces.DHKey;

/**
 * Reads OpenPGP keys (binary or armored) and stores them: the key bundles go into the key rings,
 * the details of the key into its {@link PgpKeyPolicyMap}.
 */
public class PgpKeyImporter {

    private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();

    /**
     * The key bundles found in key data, split into public keys and keys with a private part.
     */
    public static class KeyMessageCollections {

        /**
         * Filled through the getters by parseKeyMessages; ArrayList keeps the order of the data,
         * which parseKey relies on to take the first key.
         */
        private final Collection<KeyBundleMessage> publicKeyMessages = new ArrayList<>();

        private final Collection<KeyBundleMessage> privateKeyMessages = new ArrayList<>();

        public Collection<KeyBundleMessage> getPublicKeyMessages() {
            return publicKeyMessages;
        }

        public Collection<KeyBundleMessage> getPrivateKeyMessages() {
            return privateKeyMessages;
        }
    }

    /**
     * Reads all key bundles of the data.
     *
     * @param keyData binary or armored key data, one or more keys
     * @return the public and the private key bundles found
     * @throws PgpException if the data cannot be read or holds no key
     */
    public KeyMessageCollections parseKeyMessages(final byte[] keyData) throws PgpException {
        final KeyMessageCollections result = new KeyMessageCollections();
        try {
            final FsPgpMessageFactory factory = new FsPgpMessageFactory(new ByteArrayInputStream(keyData));
            // Reads messages until the factory returns null; messages that are not key bundles are
            // skipped.
            for (Message message = factory.generateMessage(); message != null; message = factory.generateMessage()) {
                if (message instanceof KeyBundleMessage) {
                    final KeyBundleMessage keyMessage = (KeyBundleMessage) message;
                    // A bundle that holds any private key counts as private, even though it also
                    // carries the public part.
                    if (((PGPKeyBundle) keyMessage.getKeyBundle()).containsPrivateKey()) {
                        result.getPrivateKeyMessages().add(keyMessage);
                    } else {
                        result.getPublicKeyMessages().add(keyMessage);
                    }
                }
            }
        } catch (MessageException | IOException e) {
            // Any read failure, even after some keys were found, discards everything and reports
            // invalid key data.
            throw new PgpException(ResourceBundleWrapper.LOGGING.getString("OPGP_ERR_INVALID_KEY"), e);
        }
        // Data that reads cleanly but holds no key bundle is rejected with its own message.
        if (result.getPublicKeyMessages().isEmpty() && result.getPrivateKeyMessages().isEmpty()) {
            throw new PgpException(ResourceBundleWrapper.LOGGING.getString("OPGP_ERR_EMPTY_KEY_BUNDLE"));
        }
        return result;
    }

    /**
     * Reads one key: its public bundle and, for a key pair, its private bundle.
     *
     * @param keyData binary or armored key data
     * @return the bundles of the first key of the data
     * @throws PgpException if the data cannot be read or holds no public key
     */
    public KeyBundlePair parseKey(final byte[] keyData) throws PgpException {
        final KeyMessageCollections messages = parseKeyMessages(keyData);
        final KeyBundlePair pair = new KeyBundlePair();
        // Only the first public bundle is taken, as the loop breaks at once: data holding public
        // keys A and B gives A.
        for (final KeyBundleMessage message : messages.getPublicKeyMessages()) {
            pair.setPublicBundle((PGPKeyBundle) message.getKeyBundle());
            break;
        }
        // Data holding only private bundles is rejected here.
        if (pair.getPublicBundle() == null) {
            throw new PgpException(ResourceBundleWrapper.LOGGING.getString("OPGP_ERR_MAIN_PUBLIC_KEY_NOT_FOUND_IN_BUNDLE"));
        }
        // The first private bundle whose main key matches is paired. With public A, public B and
        // private B in the data, nothing matches A and the pair stays public only.
        for (final KeyBundleMessage message : messages.getPrivateKeyMessages()) {
            final PGPKeyBundle privateBundle = (PGPKeyBundle) message.getKeyBundle();
            if (PgpKeyUtils.mainKeysMatch(pair.getPublicBundle(), privateBundle)) {
                pair.setPrivateBundle(privateBundle);
                break;
            }
        }
        return pair;
    }

    /**
     * Fills the policy map with the details of the key: key ring id, fingerprint, algorithms,
     * sizes, dates and the email of the user id. A map without an alias gets the key's user name.
     *
     * @param keyPair the bundles of the key
     * @param map the policy map to fill
     * @throws PgpException if the key has no main public key, or the user name is no valid alias
     */
    public void populatePolicyMap(final KeyBundlePair keyPair, final PgpKeyPolicyMap map) throws PgpException {
        // Falls back to the private bundle, so a pair holding only a private bundle can still be
        // described.
        final PGPKeyBundle bundle = keyPair.getPublicBundle() != null
                ? keyPair.getPublicBundle() : keyPair.getPrivateBundle();
        final PGPPublicKey mainKey = PgpKeyUtils.getMainPublicKey(bundle);
        final PgpKeyUtils.KeyInfo info = PgpKeyUtils.describeKey(mainKey);
        map.setKeyRingId(info.getKeyId());
        map.setFingerprint(info.getFingerprint());
        // 1 marks a key pair and 0 a public key only; PgpKeyExpiryTask reads this flag.
        map.setIsKeyPair(keyPair.getPrivateBundle() != null ? 1 : 0);
        map.setMasterKeyAlgorithm(PgpKeyUtils.getAlgorithmName(mainKey.getPacket()));
        map.setMasterKeyStandardAlgorithm(mainKey.getAlgorithm());
        map.setMasterKeyLength(keyLength(mainKey));
        map.setMasterKeyCanEncrypt(PgpKeyUtils.isEncryptionKey(bundle) ? 1 : 0);

        // When there are several subkeys, only the last public one is described.
        final PGPPublicKey subKey = PgpKeyUtils.getLastPublicSubKey(bundle);
        // Without a subkey the subkey fields of the map are left as they were.
        map.setHasSubKey(subKey != null);
        if (subKey != null) {
            map.setSubKeyAlgorithm(PgpKeyUtils.getAlgorithmName(subKey.getPacket()));
            map.setSubKeyStandardAlgorithm(subKey.getAlgorithm());
            map.setSubKeyLength(keyLength(subKey));
        }

        // Creation date, master key validity and overall expiry come from the same bundle as the
        // key details above.
        final PgpKeyExpiry expiry = new PgpKeyExpiry(bundle);
        map.setMasterKeyCreateDate(expiry.getCreationDate());
        map.setMasterKeyValidity(expiry.getMasterKeyExpiration());
        map.setExpiryDateStr(expiry.getExpiration());

        final String userId = PgpKeyUtils.getPrincipalName(bundle);
        // The email is the text between the first '<' and the next '>': for "Ops <x>" open is 4,
        // the email is x and the default alias is Ops.
        final int open = userId.indexOf('<');
        final int close = userId.indexOf('>', open + 1);
        // Both brackets must be present and in order; a user id with no '<' sets no email.
        if (open >= 0 && close > open) {
            map.setMasterKeyEmail(userId.substring(open + 1, close));
        }
        // An alias already on the map is kept; only a missing one is derived from the user id.
        if (map.getKeyAlias() == null) {
            try {
                // open > 0 rather than >= 0: a user id that starts with '<' has no name part, so
                // the whole trimmed user id, brackets included, becomes the alias.
                map.setKeyAlias(open > 0 ? userId.substring(0, open).trim() : userId.trim());
            } catch (ValidationException e) {
                // A name the map refuses as an alias becomes a PgpException.
                throw new PgpException(e.getMessage(), e);
            }
        }
    }

    /**
     * Stores the bundles of a key in the key rings and fills its policy map. The private bundle of
     * a key pair must open with the passphrase of the map.
     *
     * @param keyPair the bundles of the key
     * @param map the policy map of the key
     * @throws ValidationException if the key is not valid or cannot be stored; the cause tells why
     */
    public void storeKeyBundle(final KeyBundlePair keyPair, final PgpKeyPolicyMap map) throws ValidationException {
        try {
            // Runs first so the map has its alias before getPrivateKey uses it below.
            populatePolicyMap(keyPair, map);
            final PgpKeyRingStore keyRingStore = PgpManager.getInstance().getKeyRingStore();
            if (keyPair.getPrivateBundle() != null) {
                // A missing passphrase is tried as the empty one.
                final String passphrase = map.getPgpPassphrase() == null ? "" : map.getPgpPassphrase();
                // The unlocked key is not kept; this call runs before anything is added to the key
                // rings.
                PgpKeyUtils.getPrivateKey(map.getKeyAlias(),
                        PgpKeyUtils.getMainPublicKey(keyPair.getPrivateBundle()),
                        keyPair.getPrivateBundle(), passphrase.toCharArray());
                keyRingStore.addKeyPair(keyPair.getPublicBundle(), keyPair.getPrivateBundle());
            } else {
                keyRingStore.addPublicKey(keyPair.getPublicBundle());
            }
        } catch (PgpException | PgpKeyRingException e) {
            // Logged only at fine level, since the cause travels on in the ValidationException;
            // the map may already have been filled when this is reached.
            LOG.fine("OPGP_ERR_INVALID_KEY", e);
            throw new ValidationException(e.getMessage(), e);
        }
    }

    /**
     * Checks that the key of a key ring id is in the public key ring, is not expired, and, when
     * the private key ring holds it too, that its private bundle belongs to it.
     *
     * @param keyRingId the key ring id
     * @throws PgpException if the key is missing, expired or does not match its private part
     */
    public void validateKeyRing(final String keyRingId) throws PgpException {
        final PgpKeyRingStore keyRingStore = PgpManager.getInstance().getKeyRingStore();
        try {
            final PGPKeyBundle publicBundle = keyRingStore.getPublicKeyBundle(keyRingId);
            // Expiry is checked on the public bundle only.
            PgpKeyUtils.checkNotExpired(new PGPKeyBundle[] {publicBundle});
            // The match test runs only when the store also holds a private key under this id; a
            // public-only key passes after the expiry check.
            if (keyRingStore.containsKey(keyRingId)
                    && !PgpKeyUtils.mainKeysMatch(publicBundle, keyRingStore.getPrivateKeyBundle(keyRingId))) {
                throw new PgpException(ResourceBundleWrapper.LOGGING.getString("OPGP_ERR_INVALID_KEY"));
            }
        } catch (PgpKeyRingException e) {
            throw new PgpException(e.getMessage(), e);
        }
    }

    /**
     * @return the size in bits of an RSA, DSA, ElGamal or EC key; 0 for any other key
     */
    private static int keyLength(final Key key) {
        if (key instanceof RSAKey) {
            // RSA size is the modulus length: a 2048-bit modulus gives 2048.
            return ((RSAKey) key).getModulus().bitLength();
        }
        if (key instanceof DSAKey) {
            // DSA keys, and DH keys below, are sized by the bit length of their prime p.
            return ((DSAKey) key).getParams().getP().bitLength();
        }
        if (key instanceof DHKey) {
            return ((DHKey) key).getParams().getP().bitLength();
        }
        if (key instanceof ECKey) {
            // EC keys report the field size of their curve, for example 256 for a 256-bit prime
            // field.
            return ((ECKey) key).getParams().getCurve().getField().getFieldSize();
        }
        // An unrecognised key type yields 0 rather than an error, so the map then stores a length
        // of 0.
        return 0;
    }
}

package com.ralreza.server.security.pgp;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.KeyManagementPolicy;
import com.ralreza.util.DateHelper;
import com.ralreza.util.resources.ResourceBundleWrapper;

import cryptix.message.KeyBundleMessage;
import cryptix.openpgp.PGPKeyBundle;
import cryptix.openpgp.PGPPrincipal;
import cryptix.openpgp.PGPPrivateKey;
import cryptix.openpgp.PGPPublicKey;
import cryptix.openpgp.algorithm.PGPAlgorithmFactory;
import cryptix.openpgp.packet.PGPKeyPacket;
import cryptix.openpgp.provider.PGPKeyBundleImpl;
import cryptix.openpgp.provider.PGPKeyIDFactory;
import cryptix.openpgp.util.PGPHex;
import cryptix.openpgp.util.PGPUtil;
import cryptix.pki.KeyID;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

/**
 * Utility methods used to deal with PGP keys.
 *
 */
public final class PgpKeyUtils {

    /** Logger. */
    private static final TypedLogger log = LoggingManager.getInstance().getSystemLogger();

    /** Key expiration checker. */
    private static Timer expiryTimer = null;

    /**
     * Private constructor (utility class pattern).
     */
    private PgpKeyUtils() {
    }

    /**
     * Get human-readable text attached to the key bundle
     * (usually a name or an e-mail address).
     * @param bundle the key bundle
     * @return the name
     */
    protected static String getPrincipalName(final PGPKeyBundle bundle) {
        // Only the first principal is used. A bundle with no principals yields an empty string,
        // never null.
        Iterator it = bundle.getPrincipals();
        PGPPrincipal name = null;
        if (it.hasNext()) {
            name = (PGPPrincipal) it.next();
        }
        return name == null ? "" : name.getName();
    }

    /**
     * Extracts information from key: fingerprint and shortkeyid.
     * @param key the key
     * @return the information about the key
     * @throws PgpException if an error occurs
     */
    protected static KeyInfo describeKey(final Key key) throws PgpException {
        KeyInfo info = new KeyInfo();
        KeyID keyId = null;
        try {
            keyId = (new PGPKeyIDFactory()).engineGenerateKeyID(key);
        } catch (InvalidKeyException e) {
            log.fine("OPGP_ERR_INVALID_KEY", e);
            throw new PgpException(
                    ResourceBundleWrapper.LOGGING.getString("OPGP_ERR_INVALID_KEY"));
        }
        // A null key ID leaves both the fingerprint and the short key ID unset (null) in the
        // returned info.
        if (keyId != null) {
            info.setFingerprint(formatKeyId(keyId));
            info.setKeyId(getShortKeyId(keyId));
        }
        return info;
    }

    /**
     * Get the PGP main public key in a bundle.
     * @param bundle the key bundle
     * @return the main public key
     * @throws PgpException if an error occurs
     */
    protected static PGPPublicKey getMainPublicKey(final PGPKeyBundle bundle)
            throws PgpException {
        if (bundle == null) {
            throw new PgpException(ResourceBundleWrapper.LOGGING
                    .getString("OPGP_ERR_EMPTY_KEY_BUNDLE"));
        }
        // The first public key the bundle returns is taken as the main key. Any later public keys
        // are ignored.
        Iterator it = bundle.getPublicKeys();
        if (it.hasNext()) {
            return (PGPPublicKey) it.next();
        }
        throw new PgpException(ResourceBundleWrapper.LOGGING
                .getString("OPGP_ERR_MAIN_PUBLIC_KEY_NOT_FOUND_IN_BUNDLE"));
    }

    /**
     * Compare the fingerprints of the main keys in both bundles.
     * @param bundle1 a non-null PGP key bundle
     * @param bundle2 a non-null PGP key bundle
     * @return true if the main keys of the two bundles have the same fingerprint
     */
    protected static boolean mainKeysMatch(final PGPKeyBundle bundle1,
            final PGPKeyBundle bundle2)
        throws PgpException {
        // A null bundle, or one without a public key, throws PgpException before anything is
        // compared.
        PGPPublicKey key1 = PgpKeyUtils.getMainPublicKey(bundle1);
        PGPPublicKey key2 = PgpKeyUtils.getMainPublicKey(bundle2);
        KeyInfo key1Info = PgpKeyUtils.describeKey(key1);
        KeyInfo key2Info = PgpKeyUtils.describeKey(key2);

        log.finer(" public key: main key's fingerprint = " + key1Info.getFingerprint()
                + "public key: main key's keyid = " + key1Info.getKeyId()
                + "private key: main key's fingerprint = " + key2Info.getFingerprint()
                + "private key: main key's keyid = " + key2Info.getKeyId());

        // This equality result is only logged. The return value depends on the fingerprints alone.
        if (key1.equals(key2)) {
            log.finer("main keys are equals");
        } else {
            log.finer("main keys are not equal");
        }

        // If a key produced no key ID, its fingerprint is null, and this call throws
        // NullPointerException for key1.
        return key1Info.getFingerprint().equals(key2Info.getFingerprint());
    }

    /**
     * Get the private PGP key (corresponding to the main public key)
     * from a PGP key bundle and a passphrase.
     * @param alias alias for the PGP key.
     * @param mainPublicKey the PGP key bundle's main public key
     * @param bundle the PGP key bundle
     * @param password the PGP key password
     * @return the private PGP key
     * @throws PgpException if an error occurs or if no private key matching
     *             the main public key is found in the bundle
     * @throws NullPointerException if bundle is null
     */
    protected static PGPPrivateKey getPrivateKey(final String alias,
            final PGPPublicKey mainPublicKey,
            final PGPKeyBundle bundle,
            final char[] password)
            throws PgpException {
        try {
            // A null result means no private key in the bundle matches the main public key. It is
            // reported with the alias.
            PrivateKey rtn = bundle.getPrivateKey(mainPublicKey, password);
            if (rtn == null) {
                throw new PgpException(ResourceBundleWrapper.LOGGING
                        .getString("OPGP_ERR_PRIVATE_KEY_NOT_FOUND_IN_BUNDLE", alias));
            } else {
                return (PGPPrivateKey) rtn;
            }
        } catch (UnrecoverableKeyException e) {
            // A wrong passphrase surfaces as UnrecoverableKeyException. It is reported as an
            // invalid passphrase, and the cause is kept.
            log.fine("OPGP_ERR_INVALID_PASSPHRASE");
            throw new PgpException(ResourceBundleWrapper.LOGGING
                    .getString("OPGP_ERR_INVALID_PASSPHRASE"), e);
        }
    }

    /**
     * Get the last public sub-key in the bundle, or null if the bundle
     * does not have sub-keys.
     * @param bundle the PGP key bundle
     * @return the public sub-key
     * @throws NullPointerException if bundle is null
     */
    protected static PGPPublicKey getLastPublicSubKey(final PGPKeyBundle bundle) {
        PGPPublicKey rtn = null;
        Iterator it = bundle.getPublicSubKeys();
        // The whole iterator is drained so that the last sub-key wins. An empty iterator leaves
        // the result null.
        while (it.hasNext()) {
            rtn = (PGPPublicKey) it.next();
        }
        return rtn;
    }

    /**
     * Get algorithm used by the public key packet.
     * @param pkt the public key packet
     * @return the name of the public-key algorithm
     */
    protected static String getAlgorithmName(
            final PGPKeyPacket pkt) {
        PGPAlgorithmFactory fac =
            PGPAlgorithmFactory.getDefaultInstance();
        // The name is looked up from the packet's numeric algorithm ID through the default
        // factory.
        return fac.getPublicKeyName(pkt.getAlgorithmID());
    }

    /**
     * Format a key ID.
     * @param keyId the key ID
     * @return a formatted string
     */
    protected static String formatKeyId(final KeyID keyId) {
        // The full key ID bytes become uppercase hex without a prefix. Null bytes give an empty
        // string.
        byte[] fp = keyId.getBytes();
        if (fp == null) {
            return "";
        } else {
            // converts the fingerprint to Hex
            String result = PGPHex.toString(fp);
            // translates lower case to upper case
            return result.toUpperCase();
        }
    }

    /**
     * Get the short key ID for a given key.
     * @param keyId key ID
     * @return the short key ID (0x<8 characters>)
     */
    protected static String getShortKeyId(final KeyID keyId) {
        // Four bytes become eight hex digits. For example, bytes 12 AB CD EF give "0x12ABCDEF".
        return formatHexId(keyId.getBytes(4));
    }

    /**
     * Get the short key ID for a given Bundle.
     * @param bundle PGP key pair bundle
     * @return the short key ID (0x<8 characters>)
     */
    protected static String getMainKeyId(final PGPKeyBundle bundle)
            throws PgpException {
        PGPPublicKey mainPublicKey = getMainPublicKey(bundle);
        KeyInfo info = describeKey(mainPublicKey);
        return info.getKeyId();
    }

    /**
     * Format a Hexa ID.
     * @param id the data to format
     * @return a string like 0x... with the upper-case hex digits; for 8 bytes
     *     of data only the last 8 hex digits are kept
     */
    protected static String formatHexId(final byte[] id) {
        char[] hexadecimal =
            new char[] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C',
                'D', 'E', 'F'};
        // This capacity is only a sizing hint. It allows 3 chars per byte plus one per 16 bytes,
        // while only 2 per byte are written.
        StringBuilder sb = new StringBuilder(id.length * 3 + (id.length >> 4));
        for (byte b : id) {
            // The high nibble is written first, then the low nibble. The mask matters because byte
            // is signed and >> sign-extends: (byte) 0xAB >> 4 is -6, and & 0x0f turns it into 0xA.
            sb.append(hexadecimal[ (b >> 4) & 0x0f]);
            sb.append(hexadecimal[b & 0x0f]);
        }
        String rtn = sb.toString();
        // Sixteen hex digits means 8 input bytes, and only the last 8 digits are kept: bytes
        // 01..08 give "0x05060708". Other lengths are kept in full, and an empty array gives "0x".
        if (rtn.length() == 16) {
            rtn = "0x" + rtn.substring(8);
        } else {
            rtn = "0x" + rtn;
        }
        return rtn;
    }

    /**
     * Schedule a daily expiry check, starting tomorrow at the time
     * configured in the key management policy. If that time can't be parsed,
     * a default start date is used.
     */
    public static void scheduleDailyExpiryCheck() {
        KeyManagementPolicy es =
            KeyManagementPolicy.getKeyManagementPolicy();
        Date startTime = null;
        try {
            // If the configured time can't be parsed, the check falls back to tomorrow.
            startTime = DateHelper.tomorrowAt(es.getTime());
        } catch (ParseException pe) {
            startTime = DateHelper.tomorrow();
        }
        // The period is 1 day = 86,400,000 ms.
        long delay = TimeUnit.DAYS.toMillis(1); // After 24 hours, we do it again.
        scheduleExpiryCheck(startTime, delay);
    }

    /**
     * Schedule the next expiry check for the specified next execution time.
     * Then schedule the check to run again with the specified period
     * (delay).
     *
     * @param nextExecution Time of the next execution.
     * @param delay Time (in milliseconds) between subsequent expiry attempts.
     */
    public static void scheduleExpiryCheck(final Date nextExecution,
            final long delay) {
        // The timer thread is a daemon, so it does not keep the JVM alive. The field only
        // references the most recently created timer, so cancelExpiryCheck stops only that one.
        expiryTimer = new Timer("Key Expiry", true);
        PgpKeyExpiryTask task = new PgpKeyExpiryTask();
        // Timer.schedule with a period is fixed-delay. Each run is timed from the actual start of
        // the previous one, so a late run shifts all later runs.
        expiryTimer.schedule(task, nextExecution, delay);
    }

    /**
     * Cancels the expiry checker, if one is currently scheduled.
     */
    protected static void cancelExpiryCheck() {
        if (expiryTimer != null) {
            expiryTimer.cancel();
            // Clearing the field makes repeated cancel calls no-ops.
            expiryTimer = null;
        }
    }

    /**
     * Whether the key is intended to be used for encryption.
     *
     * @param keyBundle a key.
     * @return {@code true} if the key is an encryption key,
     *     {@code false} otherwise.
     */
    protected static boolean isEncryptionKey(final PGPKeyBundle keyBundle) {
        return PGPUtil.isEncryptionKey(keyBundle);
    }

    /**
     * Sees whether or not a key with the specified alias is intended
     * to be used for encryption of data.
     *
     * @param keyRingAlias alias of a key.
     * @return {@code true} if the key is an encryption key,
     *     {@code false} otherwise or if the key can't be retrieved.
     */
    protected static boolean isEncryptionKeyAlias(final String keyRingAlias) {
        try {
            PGPKeyBundle keyBundle =
                PgpManager.getInstance().getKeyRingStore()
                    .getPublicKeyBundle(keyRingAlias);
            // A key ring lookup failure is reported as "not an encryption key" rather than as an
            // error.
            return isEncryptionKey(keyBundle);
        } catch (PgpKeyRingException e) {
            return false;
        }
    }

    /**
     * Checks whether a key bundle contains a private key or just a public key.
     *
     * @param keyBundle the bundle to be considered.
     * @return {@code true} if the bundle contains a private key, {@code false}
     *     otherwise for the bundle to contain just a public key.
     */
    protected static boolean hasPrivateKey(final PGPKeyBundle keyBundle) {
        return keyBundle.containsPrivateKey();
    }

    /**
     * Checks a set of key bundles for expiration.
     * @param keyBundles the bundles to check
     * @throws PgpKeyExpirationException if a key is expired.
     * @throws NullPointerException if {@code keyBundles} is {@code null}
     * @throws IllegalArgumentException if {@code keyBundles} is empty (0 length)
     * @throws PgpException if the main key ID of a bundle could not be determined
     */
    protected static void checkNotExpired(final PGPKeyBundle[] keyBundles)
        throws PgpException, PgpKeyExpirationException {
        // A null array throws NullPointerException and an empty array throws
        // IllegalArgumentException. An empty input therefore never passes as "not expired".
        if (keyBundles == null) {
            throw new NullPointerException();
        }
        if (keyBundles.length == 0) {
            throw new IllegalArgumentException();
        }
        PgpManager instance = PgpManager.getInstance();
        // The loop stops at the first expired bundle, so later bundles are not checked. Key ID and
        // alias are looked up only for that expired bundle.
        for (PGPKeyBundle bundle : keyBundles) {
            PgpKeyExpiry expiryChecker = new PgpKeyExpiry(bundle);
            if (expiryChecker.isExpired()) {
                String keyId = getMainKeyId(bundle);
                String alias = instance.getKeyAliasByRingId(keyId);
                throw new PgpKeyExpirationException(alias, keyId,
                        expiryChecker.getMasterKeyExpiration());
            }
        }
    }

    /**
     * Verify if a key is expired or not.
     * @param keyRingId deduce key bundle from key ring ID
     * @return true if key is expired, false if not.
     * @throws PgpKeyRingException if expiry check cannot be performed
     */
    protected static boolean isKeyExpired(final String keyRingId) throws PgpException,
            PgpKeyRingException {
        PGPKeyBundle[] bundles =
            PgpManager.getInstance().getKeyRingStore()
                .getPublicKeyBundles(new String[] {keyRingId});
        try {
            // Only expiry maps to true. Any other failure propagates as PgpException.
            checkNotExpired(bundles);
            return false;
        } catch (PgpKeyExpirationException e) {
            return true;
        }
    }

    /**
     * Verify if a key is valid.
     * @param keyRingId key ring ID
     * @return true if the key is valid, false if not
     */
    protected static boolean isKeyValid(final String keyRingId) {
        try {
            // Only PgpException is treated as invalid. Other exceptions propagate.
            PgpManager.getInstance().getKeyParser().validateKeyRing(keyRingId);
        } catch (PgpException e) {
            return false;
        }
        return true;
    }


    /**
     * Throws an exception if the specified key has a private key.
     * @param key Key to check for no private key
     */
    public static void requirePublicKey(final PGPKeyBundle key) {
        // A null key passes both this check and requirePrivateKey without error.
        if ((key != null) && hasPrivateKey(key)) {
            throw new IllegalArgumentException("expecting public key");
        }
    }

    /**
     * Throws an exception if the specified key does not have a private key.
     * @param key Key to check for private key
     */
    public static void requirePrivateKey(final PGPKeyBundle key) {
        if ((key != null) && !hasPrivateKey(key)) {
            throw new IllegalArgumentException("expecting private key");
        }
    }

    /**
     * Parses key data into paired and unpaired keys.
     * @param keyRingId the key data to parse
     * @return keys and key pairs parsed from the data into a collection for
     * presentation to the user
     * @throws PgpException if the data cannot be imported.
     */
    public static KeyBatch parseKeyBatch(final byte[] keyRingId) throws PgpException {
        PgpKeyImporter parser =
            PgpManager.getInstance().getKeyParser();
        PgpKeyImporter.KeyMessageCollections batchKeyCollections =
            parser.parseKeyMessages(keyRingId);
        List<PGPKeyBundle> unpairedKeys = new ArrayList<PGPKeyBundle>();
        List<KeyBundlePair> pairedKeys = new ArrayList<KeyBundlePair>();
        Collection<KeyBundleMessage> publicKeyBatch = batchKeyCollections.getPublicKeyMessages();
        Collection<KeyBundleMessage> privateKeyBatch = batchKeyCollections.getPrivateKeyMessages();

        if (log.isFinerEnabled()) {
            log.finer("batch key file parsed: publicKeyBatch.size() = " + publicKeyBatch.size()
                + "privateKeyBatch.size() = " + privateKeyBatch.size());
        }

        // Every public bundle is compared against every private bundle. A public bundle that
        // matches several private bundles yields one pair per match. A private bundle that matches
        // no public bundle appears in neither list.
        for (KeyBundleMessage publicBundle : publicKeyBatch) {
            PGPKeyBundle publicKeyBundle = (PGPKeyBundle) publicBundle.getKeyBundle();
            boolean pairFound = false;
            for (KeyBundleMessage keyPairBundle : privateKeyBatch) {
                PGPKeyBundle privateKeyBundle = (PGPKeyBundle) keyPairBundle.getKeyBundle();

                // Private bundles that are not PGPKeyBundleImpl, or that hold no private key, are
                // never paired. A PgpException from mainKeysMatch aborts the whole parse.
                if (privateKeyBundle instanceof PGPKeyBundleImpl
                        && ((PGPKeyBundleImpl) privateKeyBundle).containsPrivateKey()
                        && mainKeysMatch(publicKeyBundle, privateKeyBundle)) {
                    pairedKeys.add(new KeyBundlePair(publicKeyBundle, privateKeyBundle));
                    pairFound = true;
                }
            }
            if (pairFound == false) {
                unpairedKeys.add(publicKeyBundle);
            }
        }
        return new KeyBatch(unpairedKeys, pairedKeys);
    }

    /**
     * Class used to model key information.
     *
     */
    protected static class KeyInfo {

        /** Short key ID of the key. */
        private String keyId;

        /** Fingerprint of the key. */
        private String fingerprint;

        /**
         * Set the fingerprint of the key (full-length).
         * @param fingerprint
         */
        public void setFingerprint(final String fingerprint) {
            this.fingerprint = fingerprint;
        }

        /**
         * Get the fingerprint of the key (full-length).
         * @return the fingerprint
         */
        public String getFingerprint() {
            return fingerprint;
        }

        /**
         * Set the short key ID of the key (0x + 8 characters).
         * @param keyId
         */
        public void setKeyId(final String keyId) {
            this.keyId = keyId;
        }

        /**
         * Get the short key ID of the key (0x + 8 characters).
         * @return the keyId
         */
        public String getKeyId() {
            return keyId;
        }

    }

    /**
     * Used by parsing key methods to hold zero or more paired keys and zero
     * or more unpaired keys.
     *
     */
    public static class KeyBatch {
        /** Unpaired keys in the key batch. */
        private List<PGPKeyBundle> unpairedKeys;
        /** Paired keys in the key batch. */
        private List<KeyBundlePair> pairedKeys;

        /**
         * Create an instance of key batch with the specified set of unpaired and
         * paired keys.
         * @param unpaired List of unpaired key bundles.
         * @param paired List of paired key bundles.
         */
        public KeyBatch(final List<PGPKeyBundle> unpaired,
            final List<KeyBundlePair> paired) {
            // The given lists are stored as they are, so later changes by the caller show through
            // the getters.
            this.unpairedKeys = unpaired;
            this.pairedKeys = paired;
        }

        /**
         * Retrieves a list of unpaired keys found during parsing of a keyring
         * file.
         *
         * @return Collection of PGPKeyBundle objects.
         */
        public List<PGPKeyBundle> getUnpairedKeys() {
            return unpairedKeys;
        }

        /**
         * Sets the paired key pairs.
         *
         * @param pairedKeys Collection of one or more KeyBundlePair
         *        objects.
         */
        public void setPairedKeys(final List<KeyBundlePair> pairedKeys) {
            this.pairedKeys = pairedKeys;
        }

        /**
         * Retrieves a list of paired key pairs found during parsing of a key
         * ring file.
         *
         * @return Collection of one or more KeyBundlePair objects.
         */
        public List<KeyBundlePair> getPairedKeys() {
            return pairedKeys;
        }

    }

}

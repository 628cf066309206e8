package com.ralreza.server.security.pki;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.hsm.nfast.NfastAliasFilter;
import com.ralreza.server.security.hsm.nfast.SecurityWorldManager;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * KeyStore utility methods.
 */
public final class KeyStoreUtil
{
    private static final TypedLogger log = LoggingManager.getInstance().getSystemLogger();

    private KeyStoreUtil() { }

    /**
     * Normalize the password depending on the keystore type.
     *
     * @param _keyStore the keystore
     * @param _password the clear text password
     * @return normalized password
     */
    public static final char[] resolvePassword(final KeyStore _keyStore, final char[] _password)
    {
        // Any unsupported type fails here with IllegalArgumentException before the password rule
        // is applied. JKS and PKCS12 keep the password as given. An nFast store gets null unless
        // SecurityWorldManager reports protection enabled for it.
        checkType(_keyStore);
        return isSupportedType(_keyStore) ? _password : null;
    }

    /**
     * Set a key entry unless an identical entry already exists, then remove the entry
     * that the alias previously resolved to if it is now redundant.
     *
     * @param _keyStore the keystore
     * @param _alias the entry alias
     * @param _key the key
     * @param _password the clear text password
     * @param _chain the certificate chain
     * @throws KeyStoreException if there is a keystore problem
     */
    public static final void setKeyEntry(final KeyStore _keyStore,
                                         final String _alias,
                                         final Key _key,
                                         final char[] _password,
                                         final Certificate[] _chain) throws KeyStoreException
    {
        // An identical entry under exactly this alias leaves the store untouched, so an unchanged
        // entry is never rewritten.
        if (isIdenticalKeyEntry(_keyStore, _alias, _key, _password, _chain)) {
            if (log.isFinerEnabled()) {
                log.finer("Skipping setKeyEntry for alias '" + _alias + "' -- identical entry already exists");
            }
            return;
        }
        // The alias must be resolved before the write. Afterwards the exact alias exists and would
        // resolve to itself, hiding a legacy slash-case or differently cased entry.
        String oldAlias = resolveAlias(_keyStore, _alias, true);
        _keyStore.setKeyEntry(_alias, _key, resolvePassword(_keyStore, _password), _chain);
        // The new entry is written first, so the old one is removed only once its replacement
        // exists.
        removeReplacedAlias(_keyStore, _alias, oldAlias);
    }

    /**
     * Set a certificate entry unless an identical entry already exists, then remove the entry
     * that the alias previously resolved to if it is now redundant.
     *
     * @param _keyStore the keystore
     * @param _alias the entry alias
     * @param _cert the certificate
     * @throws KeyStoreException if there is a keystore problem
     */
    public static final void setCertificateEntry(final KeyStore _keyStore,
                                                 final String _alias,
                                                 final Certificate _cert) throws KeyStoreException
    {
        if (isIdenticalCertificateEntry(_keyStore, _alias, _cert)) {
            if (log.isFinerEnabled()) {
                log.finer("Skipping setCertificateEntry for alias '" + _alias
                          + "' -- identical entry already exists");
            }
            return;
        }
        // Resolved before the write for the same reason as in setKeyEntry.
        String oldAlias = resolveAlias(_keyStore, _alias, true);
        _keyStore.setCertificateEntry(_alias, _cert);
        removeReplacedAlias(_keyStore, _alias, oldAlias);
    }

    private static final void removeReplacedAlias(final KeyStore _keyStore,
                                                  final String _alias,
                                                  final String _oldAlias) throws KeyStoreException
    {
        // Nothing is removed when no old alias was found, when it equals the new alias, or when it
        // is already gone.
        if (_oldAlias != null && !_alias.equals(_oldAlias) && _keyStore.containsAlias(_oldAlias)) {
            Set<String> aliases = getAliases(_keyStore);
            // Only delete the old entry if both aliases are distinct entries in the store
            if (aliases.contains(_alias) && aliases.contains(_oldAlias)) {
                // Both names must appear as separate aliases before deleting. In a store that
                // lists the two names as one entry, deleting the old name would remove the entry
                // just written.
                _keyStore.deleteEntry(_oldAlias);
            }
        }
    }

    /**
     * Create and load a keystore of the given type.
     *
     * @param _type the keystore type
     * @param _param keystore load/store parameter (may be null for an empty keystore)
     * @return the loaded keystore
     * @throws KeyStoreException for an instantiation error
     * @throws NoSuchAlgorithmException if the algorithm cannot be found
     * @throws CertificateException if any certificates cannot be loaded
     * @throws IOException for an unhandled input/output error
     */
    public static final KeyStore loadKeyStore(final String _type, final KeyStoreLoadParameter _param) throws
        KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
    {
        // A null parameter yields an empty, initialized store.
        KeyStore ks = KeyStore.getInstance(_type);
        loadKeyStoreFrom(ks, _param);
        return ks;
    }

    /**
     * Encode a private key and its certificate chain as a keystore of the default type.
     *
     * @param _key the private key
     * @param _chain the certificate chain
     * @return the encoded keystore
     * @throws GeneralSecurityException for a keystore error
     * @throws IOException for an input/output error
     */
    public static final byte[] encodeKeyPair(final PrivateKey _key, final Certificate[] _chain) throws
        GeneralSecurityException, IOException
    {
        KeyStore ks = loadKeyStore(KeyStore.getDefaultType(), null);
        // The entry is protected with KEYSTORE_PASSWORD, while the store as a whole is protected with
        // SECURITY_PASSWORD below.
        setKeyEntry(ks, "KeyPair", _key, PKIManager.KEYSTORE_PASSWORD, _chain);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only the output side of the parameter is used. saveKeyStoreTo closes the stream, but a
        // closed ByteArrayOutputStream still returns its bytes.
        saveKeyStoreTo(ks, new StreamLoadParameter((InputStream) null, out, PKIManager.SECURITY_PASSWORD));
        return out.toByteArray();
    }

    /**
     * Encode a certificate as a keystore of the default type.
     *
     * @param _cert the certificate
     * @return the encoded keystore
     * @throws GeneralSecurityException for a keystore error
     * @throws IOException for an input/output error
     */
    public static final byte[] encodeCertificate(final Certificate _cert) throws GeneralSecurityException,
        IOException
    {
        KeyStore ks = loadKeyStore(KeyStore.getDefaultType(), null);
        setCertificateEntry(ks, "Certificate", _cert);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Written directly rather than through saveKeyStoreTo. The password still goes through
        // resolvePassword, so the type rules apply.
        ks.store(out, resolvePassword(ks, PKIManager.SECURITY_PASSWORD));
        return out.toByteArray();
    }

    /**
     * Validates the keystore type immediately though the type may be unsupported by
     * the runtime environment.
     *
     * @param _type the keystore type
     * @param _param keystore load/store parameter
     * @throws KeyStoreException for an instantiation error
     * @throws NoSuchAlgorithmException if the algorithm cannot be found
     * @throws CertificateException if any certificates cannot be loaded
     * @throws IOException for an unhanded input/output error
     */
    public static final void createKeyStore(final String _type, final KeyStoreLoadParameter _param) throws
        KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
    {
        // The name is checked before KeyStore.getInstance, so an unsupported type fails with
        // IllegalArgumentException instead of a provider error.
        checkTypeName(_type);
        persistKeyStore(loadKeyStore(_type, _param), _param);
    }

    /**
     * Save the clear keystore.
     *
     * @param _ks the keystore
     * @param _param keystore load/store parameter
     *
     * @throws KeyStoreException for an instantiation error
     * @throws NoSuchAlgorithmException if the algorithm cannot be found
     * @throws CertificateException if any certificates cannot be loaded
     * @throws IOException for an unhanded input/output error
     */
    public static final void persistKeyStore(final KeyStore _ks,
                                             final KeyStoreLoadParameter _param) throws KeyStoreException,
        NoSuchAlgorithmException, CertificateException, IOException
    {
        checkType(_ks);
        // All entries are removed before saving, so the saved store is empty.
        clearKeyStore(_ks);
        saveKeyStoreTo(_ks, _param);
        // The type-specific step runs only after the save. For a file-based parameter it deletes
        // the file returned by getFile().
        checkLoadParameter(_ks, _param);
    }

    private static final void checkLoadParameter(final KeyStore _ks, final KeyStoreLoadParameter _param) throws
        KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
    {
        // Each type has its own step, and any other type is rejected.
        if (isJks(_ks)) {
            checkJksParameter(_ks, _param);
        } else if (isPkcs12(_ks)) {
            checkPkcs12Parameter(_ks, _param);
        } else if (SecurityWorldManager.supportsKeyStore(_ks)) {
            storeNfastKeyStore(_ks, _param);
        } else {
            throw new IllegalArgumentException("Unsupported KeyStore type: " + _ks.getType());
        }
    }
    /**
     * Check a jks parameter and delete the file of a file based parameter.
     *
     * @param _ks the keystore
     * @param _param the jks parameter
     */
    private static final void checkJksParameter(final KeyStore _ks, final KeyStoreLoadParameter _param)
    {
        if (!isJks(_ks)) {
            throw new IllegalArgumentException("Not a JKS type keystore: " + _ks.getType());
        }
        // A stream parameter needs no further action. Only the file-based parameter has a file to
        // delete.
        if (_param instanceof StreamLoadParameter) {
            // OK
        } else if (_param instanceof FsLoadStoreParameter) {
            File jksFile = ((FsLoadStoreParameter) _param).getFile();
            FileUtils2.deleteFile(jksFile);

        } else {
            throw new IllegalArgumentException("Unsupported FsLoadStoreParameter type: "
                                               + _param.getClass().getName());
        }
    }

    private static final void checkPkcs12Parameter(final KeyStore _ks, final KeyStoreLoadParameter _param)
    {
        if (!isPkcs12(_ks)) {
            throw new IllegalArgumentException("Not a PKCS12 type keystore: " + _ks.getType());
        }
        if (_param instanceof StreamLoadParameter) {
            // OK
        } else if (_param instanceof FsLoadStoreParameter) {
            File pkcs11File = ((FsLoadStoreParameter) _param).getFile();
            FileUtils2.deleteFile(pkcs11File);

        } else {
            throw new IllegalArgumentException("Unsupported FsLoadStoreParameter type: "
                                               + _param.getClass().getName());
        }
    }

    private static final void storeNfastKeyStore(final KeyStore _ks, final KeyStoreLoadParameter _param) throws KeyStoreException,
        NoSuchAlgorithmException, CertificateException, IOException
    {
        if (!SecurityWorldManager.supportsKeyStore(_ks)) {
            throw new IllegalArgumentException("Not an Nfast type keystore: " + _ks.getType());
        }
        // The store is written to memory only. Its bytes are used to select the nFast alias files
        // below, not to persist anything.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The parameter is dereferenced here, so it must be non-null.
        KeyStore.PasswordProtection passProtection = _param.getProtectionParameter();
        char[] passwd = (passProtection != null)
            ? passProtection.getPassword()
            : null;
        // The password may be null when nFast protection is disabled, per resolvePassword.
        _ks.store(out, KeyStoreUtil.resolvePassword(_ks, passwd));
        if (_param instanceof StreamLoadParameter) {
            // OK
        } else if (_param instanceof FsLoadStoreParameter) {
            File pkcs11File = ((FsLoadStoreParameter) _param).getFile();
            FileUtils2.deleteFile(pkcs11File);

        } else {
            throw new IllegalArgumentException("Unsupported FsLoadStoreParameter type: "
                                               + _param.getClass().getName());
        }
        // The alias files are removed after the parameter's own file, using the store bytes just
        // written.
        File[] nfastFiles = listNfastFiles(out.toByteArray());
        for (File nfileFile : nfastFiles) {
            FileUtils2.deleteFile(nfileFile);
        }
    }

    /**
     * List the nFast alias files.
     *
     * @param _bytes the keystore data
     * @return the nFast alias files
     */
    public static final File[] listNfastFiles(final byte[] _bytes)
    {
        // The store bytes are decoded as UTF-8 and handed to NfastAliasFilter to choose files in
        // LOCAL_DIR.
        String encoding = StringUtils.newStringUtf8(_bytes);
        return new File(SecurityWorldManager.LOCAL_DIR).listFiles(new NfastAliasFilter(encoding));
    }

    /**
     * Remove all entries in a keystore.
     *
     * @param _ks the keystore
     *
     * @throws KeyStoreException if the keystore was not initialized
     */
    public static final void clearKeyStore(final KeyStore _ks) throws KeyStoreException
    {
        // Rejects unsupported types before any entry is touched.
        checkType(_ks);
        for (String alias : getAliases(_ks)) {
            _ks.deleteEntry(alias);
        }
    }

    /**
     * Test if this keystore is a non-nFast type.
     *
     * @param _ks the keystore
     * @return true if this keystore is a non-nFast type
     */
    public static final boolean isNonNfastKeyStore(final KeyStore _ks)
    {
        // Throws IllegalArgumentException for an unsupported type rather than returning true.
        return !isNfastType(_ks.getType());
    }

    /**
     * Test if the keystore type is an nFast type.
     *
     * @param _type keystore type
     * @return true if this keystore is an nFast type
     * @throws IllegalArgumentException if the keystore is an unsupported type
     */
    public static final boolean isNfastType(final String _type)
    {
        if (isJksType(_type)) {
            return false;
        } else if (isPkcs12Type(_type)) {
            return false;
        } else if (SecurityWorldManager.isSupportedKeyStoreType(_type)) {
            // A supported nFast type returns whatever requireSupportedKeyStoreType reports, not a
            // fixed true.
            return SecurityWorldManager.requireSupportedKeyStoreType(_type);
        } else {
            // An unknown type never yields false, so false always means JKS, PKCS12 or a
            // SecurityWorldManager result.
            throw new IllegalArgumentException("Unsupported KeyStore type: " + _type);
        }
    }

    /**
     * Resolve the requested alias to the physical alias in the keystore.
     * <p>
     * The requested alias is tried first, then optionally its legacy format, then a case
     * insensitive match among all aliases.
     *
     * @param _ks the keystore
     * @param _alias the requested alias
     * @param _checkLegacyFormat true to search alternate alias format for match
     * @return the matched alias, or the requested alias if none matches
     */
    public static final String resolveAlias(final KeyStore _ks, final String _alias,
                                            final boolean _checkLegacyFormat)
    {
        try {
            if (hasAlias(_alias, _ks)) {
                    if (log.isFinerEnabled()) {
                        log.finer("Alias '" + _alias + "' found in KeyStore as requested.");
                    }
                    return _alias;
            }
            // Back-compatibility
            if (_checkLegacyFormat) {
                String otherAliasFormat = PKIKeyStoreUtils.toSlashCase(_alias);
                if (hasAlias(otherAliasFormat, _ks)) {
                    if (log.isFinerEnabled()) {
                        log.finer("Legacy alias '" + otherAliasFormat + "' found in KeyStore "
                                            + "for requested alias '" + _alias + "'");
                    }
                    return otherAliasFormat;
                }
            }
            // The first case-insensitive match in enumeration order wins. If several aliases
            // differ only by case, the store's ordering decides which one is returned.
            for (String alias : getAliases(_ks)) {
                if (alias.equalsIgnoreCase(_alias)) {
                    if (log.isFinerEnabled()) {
                        log.finer("Case sensitive alias '" + alias + "' found in KeyStore "
                                      + "for requested alias '" + _alias + "'");
                    }
                    return alias;
                }
            }
            // no matching entry found -- return original alias
            return _alias;
        } catch (KeyStoreException _ex) {
            log.finer(_ex.getMessage(), _ex);
            return _alias;
        }
    }

    /**
     * Test if this entry exists in the keystore.
     *
     * @param _origAlias the requested alias
     * @param _keyStore the keystore
     * @return true if the matched alias is a key or certificate entry and either contains a slash or
     *         differs from the requested alias only by case in a case insensitive keystore
     * @throws KeyStoreException if there is a problem accessing the keystore
     */
    public static final boolean hasEntry(final KeyStore _keyStore, final String _origAlias) throws KeyStoreException
    {
        final String theAlias = resolveAlias(_keyStore, _origAlias, true);
        if (!_keyStore.isKeyEntry(theAlias) && !_keyStore.isCertificateEntry(theAlias)) {
            return false;
        }
        // An alias containing a slash counts as present regardless of how it was matched.
        if (theAlias.indexOf('/') >= 0) {
            return true;
        }
        // An exact match without a slash returns false. isCaseInsensitiveStore is evaluated last,
        // so its IllegalArgumentException for other types, PKCS12 included, is only reached when
        // the names differ by case alone.
        return !_origAlias.equals(theAlias)
               && _origAlias.equalsIgnoreCase(theAlias)
               && isCaseInsensitiveStore(_keyStore);
    }

    /**
     * Test if this key matches the entry.
     *
     * @param _key the clear key to match
     * @param _chain the certificate chain (may be null)
     * @param _alias the entry alias
     * @param _keyStore the keystore
     * @param _password the keystore password
     *
     * @return true if the key matches the entry
     * @throws KeyStoreException if there is a keystore problem
     * @throws NoSuchAlgorithmException if the alias algorithm cannot be found
     * @throws UnrecoverableKeyException for a key security violation
     * @throws InvalidKeyException if there is a key problem
     */
    public static final boolean keyMatchesEntry(final Key _key,
                                                final Certificate[] _chain,
                                                final String _alias,
                                                final KeyStore _keyStore,
                                                final char[] _password) throws
        KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, InvalidKeyException
    {
        // A null key never matches, and the store is not consulted.
        if (_key == null) {
            return false;
        }

        // A certificate-only or missing entry is compared against a null key.
        Key entryKey = _keyStore.isKeyEntry(_alias) ? KeyStoreUtil.recoverKey(_keyStore, _alias, _password) : null;
        // A null chain skips the chain comparison; only the key decides.
        boolean matches = (_chain == null) || DeepObjects.areEqual(_chain, _keyStore.getCertificateChain(_alias));

        if (matches) {
            matches = DeepObjects.deepEquals(_key, entryKey);
            // Private keys that compare unequal as objects get a second chance. They are compared
            // by the signatures they produce over the same text.
            if (!matches && (_key instanceof PrivateKey) && (entryKey instanceof PrivateKey)) {
                matches = signaturesMatch((PrivateKey) _key, (PrivateKey) entryKey);
            }
        }

        return matches;
    }

    /**
     * Test if this certificate matches the entry.
     *
     * @param _cert the clear certificate to match
     * @param _alias the entry alias
     * @param _keyStore the keystore
     *
     * @return true if the certificate matches the entry
     * @throws KeyStoreException if there is a keystore problem
     */
    public static final boolean certificateMatchesEntry(final Certificate _cert,
                                                        final String _alias,
                                                        final KeyStore _keyStore) throws KeyStoreException
    {
        if (_cert == null) {
            return false;
        }
        // A key entry under this alias is compared against null, not against its chain
        // certificate.
        Certificate cert = _keyStore.isCertificateEntry(_alias) ? _keyStore.getCertificate(_alias) : null;
        return DeepObjects.deepEquals(_cert, cert);
    }

    /**
     * Test if the resolved alias exists in the keystore.
     *
     * @param _resolvedAlias the resolved alias
     * @param _keyStore the keystore
     * @return true if the resolved alias exists in the keystore
     * @throws KeyStoreException if there is a problem accessing the keystore
     */
    public static final boolean hasAlias(final String _resolvedAlias, final KeyStore _keyStore) throws KeyStoreException
    {
        return _keyStore.isKeyEntry(_resolvedAlias) || _keyStore.isCertificateEntry(_resolvedAlias);
    }

    /**
     * Recover a key from the keystore.
     *
     * @param _keyStore the keystore
     * @param _alias the entry alias
     * @param _password the keystore password
     *
     * @return the recovered key
     * @throws KeyStoreException if the alias cannot be found
     * @throws NoSuchAlgorithmException if the alias algorithm cannot be found
     * @throws UnrecoverableKeyException for an unrecoverable key
     */
    public static final Key recoverKey(final KeyStore _keyStore, final String _alias, final char[] _password)
        throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
    {
        // The password is normalized first, so an unprotected nFast store is queried with null.
        char[] passwd = KeyStoreUtil.resolvePassword(_keyStore, _password);
        return _keyStore.getKey(_alias, passwd);
    }

    /**
     * Returns true if the generated signatures for the keys match.
     *
     * @param _thatKey private test key to compare
     * @param _thisKey private base key
     *
     * @return true if the generated signatures for the keys match
     * @throws InvalidKeyException for a key operation failure
     */
    public static final boolean signaturesMatch(final PrivateKey _thatKey, final PrivateKey _thisKey)
        throws InvalidKeyException
    {
        // Compare the keys by the signatures they produce over the same text
        String text = "This is a clear text message.";
        byte[] buffer = StringUtils.getUtf8Bytes(text);
        String thatAlg = _thatKey.getAlgorithm();
        String thisAlg = _thisKey.getAlgorithm();
        if (thatAlg == null) {
            throw new InvalidKeyException(ResourceBundleWrapper.LOGGING.getString("PU_PRIVATEKEY_ALG_NULL"));
        }
        if (thisAlg == null) {
            throw new InvalidKeyException(ResourceBundleWrapper.LOGGING.getString("PU_PRIVATEKEY_ALG_NULL"));
        }
        // Keys of different algorithms never match, and no signing is attempted. The algorithm
        // names are compared case-insensitively.
        if (!thatAlg.equalsIgnoreCase(thisAlg)) {
            return false;
        }
        String sigAlg = getSignatureAlgorithm(thatAlg);
        Signature thatSign;
        Signature thisSign;
        try {
            thatSign = Signature.getInstance(sigAlg);
            thisSign = Signature.getInstance(sigAlg);
        } catch (NoSuchAlgorithmException ex) {
            // A missing signature algorithm is reported as an unchecked exception, since the
            // method declares only InvalidKeyException.
            throw new IllegalStateException(ex.getMessage(), ex);
        }
        try {
            thatSign.initSign(_thatKey);
            thatSign.update(buffer);
            byte[] thatSigned = thatSign.sign();
            thisSign.initSign(_thisKey);
            thisSign.update(buffer);
            byte[] thisSigned = thisSign.sign();
            // The signatures must be byte-for-byte equal.
            return Arrays.equals(thatSigned, thisSigned);
        } catch (SignatureException ex) {
            throw new InvalidKeyException(ex.getMessage(), ex);
        } catch (RuntimeException ex) {
            log.finer("unexpected exception", ex);
            return false;
        }
    }

    private static String getSignatureAlgorithm(final String _keyAlgorithm) throws InvalidKeyException
    {
        // The key algorithm name is matched case-insensitively. Any name other than RSA, DSA or EC
        // is rejected with a localized InvalidKeyException.
        if (_keyAlgorithm.equalsIgnoreCase("RSA")) {
            return "SHA1withRSA";
        } else if (_keyAlgorithm.equalsIgnoreCase("DSA")) {
            return "SHA1withDSA";
        } else if (_keyAlgorithm.equalsIgnoreCase("EC")) {
            return "SHA1withECDSA";
        } else {
            throw new InvalidKeyException(ResourceBundleWrapper.LOGGING.getString("PU_UNSUPPORTED_KEY_ALG",
                                                                                  new Object[] { _keyAlgorithm }));
        }
    }

    /**
     * Test if the cleartext key entry is identical to the keystore key entry.
     *
     * @param _alias the entry alias
     * @param _keyStore the keystore
     * @param _key the cleartext key
     * @param _password the cleartext keystore password
     * @param _certChain the certificate chain
     * @return true if the cleartext key entry is identical to the keystore key entry
     */
    public static final boolean isIdenticalKeyEntry(final KeyStore _keyStore,
                                                    final String _alias,
                                                    final Key _key,
                                                    final char[] _password,
                                                    final Certificate[] _certChain)
    {
        try {
            // Only an entry stored under exactly this alias can be identical. Legacy and case
            // variants are not considered.
            if (!_keyStore.isKeyEntry(_alias)) {
                return false;
            }
        } catch (KeyStoreException _ex) {
            log.finer(_ex.getMessage(), _ex);
            return false;
        }
        // The legacy format is not checked here, so a slash-case entry never counts as identical.
        final String resolvedAlias = resolveAlias(_keyStore, _alias, false);
        if (!resolvedAlias.equals(_alias)) {
            return false;
        }
        // Every checked failure is reported as "not identical", so callers go on to write the
        // entry.
        try {
            return keyMatchesEntry(_key, _certChain, _alias, _keyStore, _password);
        } catch (InvalidKeyException | UnrecoverableKeyException | NoSuchAlgorithmException
                | KeyStoreException _ex) {
            log.finer(_ex.getMessage(), _ex);
            return false;
        }
    }

    /**
     * Test if the cleartext certificate entry is identical to the keystore cert entry.
     *
     * @param _alias the entry alias
     * @param _keyStore the keystore
     * @param _cert the cleartext certificate
     * @return true if the cleartext certificate entry is identical to the keystore cert entry
     */
    public static final boolean isIdenticalCertificateEntry(final KeyStore _keyStore,
                                                            final String _alias,
                                                            final Certificate _cert)
    {
        try {
            // Only a certificate entry stored under exactly this alias can be identical.
            if (!_keyStore.isCertificateEntry(_alias)) {
                return false;
            }
        } catch (KeyStoreException _ex) {
            log.finer(_ex.getMessage(), _ex);
            return false;
        }
        final String resolvedAlias = resolveAlias(_keyStore, _alias, false);
        if (!resolvedAlias.equals(_alias)) {
            return false;
        }
        try {
            return certificateMatchesEntry(_cert, _alias, _keyStore);
        } catch (KeyStoreException _ex) {
            log.finer(_ex.getMessage(), _ex);
            return false;
        }
    }

    /**
     * Test if the keystore treats aliases case-insensitively.
     * A jks keystore returns false, an nFast keystore returns true.
     *
     * @param _keyStore the alias keystore
     * @return true if the keystore treats aliases case-insensitively
     * @throws IllegalArgumentException for any other keystore type
     */
    private static final boolean isCaseInsensitiveStore(final KeyStore _keyStore)
    {
        final String type = _keyStore.getType();
        if (isJksType(type)) {
            return false;
        } else if (SecurityWorldManager.isSupportedKeyStoreType(type)) {
            return true;
        } else {
            throw new IllegalArgumentException("Unsupported KeyStore type: " + type);
        }
    }

    private static final void loadKeyStoreFrom(final KeyStore _ks, final KeyStoreLoadParameter _param) throws
    NoSuchAlgorithmException, CertificateException, IOException
    {
        checkType(_ks);
        // A null parameter gives an empty store without touching any stream or password.
        if (_param == null) {
            _ks.load(null, null);
            return;
        }
        KeyStore.PasswordProtection passProtection = _param.getProtectionParameter();
        char[] passwd = KeyStoreUtil.resolvePassword(_ks, (passProtection != null)
                        ? passProtection.getPassword()
                        : null);
        // The input stream is closed even if load fails. A null stream from the parameter also
        // gives an empty store.
        try (InputStream in = _param.getInputStream()) {
            _ks.load(in, passwd);
        }
    }

    private static final void saveKeyStoreTo(final KeyStore _ks, final KeyStoreLoadParameter _param) throws
    KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
    {
        checkType(_ks);
        // The parameter is dereferenced here, so it must be non-null.
        KeyStore.PasswordProtection passProtection = _param.getProtectionParameter();
        char[] passwd = KeyStoreUtil.resolvePassword(_ks, (passProtection != null)
                        ? passProtection.getPassword()
                        : null);
        OutputStream out = _param.getOutputStream();
        // A parameter with no output stream saves nothing and reports no error.
        if (out != null) {
            try {
                _ks.store(out, passwd);
            } finally {
                // The caller's stream is always closed, including when store throws.
                out.close();
            }
        }
    }

    private static final boolean isSupportedType(final KeyStore _ks)
    {
        if (isJks(_ks)) {
            return true;
        } else if (isPkcs12(_ks)) {
            return true;
        } else if (SecurityWorldManager.supportsKeyStore(_ks)) {
            // The nFast password is passed on only when protection is enabled for that store.
            return SecurityWorldManager.isProtectionEnabled(_ks);
        } else {
            throw new IllegalArgumentException("Unsupported KeyStore type: " + _ks.getType());
        }
    }

    private static final void checkType(final KeyStore _ks)
    {
        checkTypeName(_ks.getType());
    }

    private static final void checkTypeName(final String _type)
    {
        if (isJksType(_type)) {
            return;
        } else if (isPkcs12Type(_type)) {
            return;
        } else if (SecurityWorldManager.isSupportedKeyStoreType(_type)) {
            return;
        } else {
            throw new IllegalArgumentException("Unsupported KeyStore type: " + _type);
        }
    }

    private static final boolean isPkcs12(final KeyStore _ks)
    {
        return isPkcs12Type(_ks.getType());
    }

    private static final boolean isPkcs12Type(final String _ksType)
    {
        return "PKCS12".equalsIgnoreCase(_ksType);
    }

    private static final boolean isJks(final KeyStore _ks)
    {
        return isJksType(_ks.getType());
    }

    private static final boolean isJksType(final String _ksType)
    {
        return "JKS".equalsIgnoreCase(_ksType);
    }

    private static final Set<String> getAliases(final KeyStore _keyStore) throws KeyStoreException
    {
        Enumeration<String> e = _keyStore.aliases();
        // LinkedHashSet keeps the store's enumeration order, and duplicate names collapse.
        final Set<String> aliases = new LinkedHashSet<>(_keyStore.size());
        while (e.hasMoreElements()) {
            aliases.add(e.nextElement());
        }
        return aliases;
    }

    /**
     * Load the default keystore.
     *
     * @return the default keystore
     * @throws KeyStoreException if the KeyStore cannot be found or initialized
     * @throws IOException for file access errors
     * @throws NoSuchAlgorithmException if the algorithm cannot be found
     * @throws CertificateException if the certificates cannot be loaded
     */
    static KeyStore loadDefaultKeyStore() throws KeyStoreException, IOException, NoSuchAlgorithmException,
    CertificateException
    {
        File jks = new File(PKIManager.KEYSTORE_PATH);
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        // A missing file yields an empty in-memory store. No file is created.
        if (jks.exists()) {
            try (InputStream in = new FileInputStream(jks)) {
                ks.load(in, PKIManager.SECURITY_PASSWORD);
            }
        } else {
            ks.load(null, null);
        }
        return ks;
    }
}

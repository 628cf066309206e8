/*
 * Moves keys and certificates between JCA KeyStore files and FSTrusted objects, and supplies the
 * checks and formatting that work around them: key sizes, key-pair matching, chain ordering,
 * fingerprints, PEM output and TLS usage rules. Loading runs loadKeyStore → loadKeyStoreFile →
 * loadKnownTrusteds, then optionally adds FSTrusteds for aliases not yet known; storing and
 * deleting go through openOrCreateKeyStore and then write the whole store back to its path. Load,
 * store and delete all first check whether the default keystore is protected by the HSM and the
 * hardware is not ready; for a non-JKS type they then return early or throw. The static
 * initializer sets up the shared logger and the auth-type lists before any method runs, and the
 * class cannot be instantiated.
 */
package com.ralreza.server.security.pki;

import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectSupport;
import com.ralreza.server.ManagerException;
import com.ralreza.server.MultiFieldValidationException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.CertificateUtils;
import com.ralreza.server.security.hsm.nfast.SecurityWorldManager;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.CertificateValidator;
import com.ralreza.util.DigestFormatter;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.HexCodec;
import com.ralreza.util.HexUtils;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.oid.Oid;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.EllipticCurve;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

import static com.ralreza.util.resources.ResourceBundleWrapper.LOGGING;

/**
 * Utility methods for key stores, certificates and FSTrusteds.
 */
@SuppressWarnings({"ConstantConditions", "WeakerAccess", "HardcodedFileSeparator", "FeatureEnvy", "NumericCastThatLosesPrecision", "OverlyComplexClass", "SuspiciousReflectionInvocation", "OverlyComplexMethod", "OverlyNestedMethod", "StringConcatenationMissingWhitespace", "OverlyCoupledMethod"})
public final class PKIKeyStoreUtils {

    // Alias that importCertificate reads from the temporary keystore it loads from the supplied
    // bytes.
    public static final String CERTIFICATE_TYPE = "Certificate";

    // Alias under which importKeyPair reads both the private key and its certificate chain.
    public static final String KEYPAIR_TYPE = "KeyPair";

    /** Separator inserted by {@link #toSlashCase(String)}. */
    protected static final char PATH_SEPARATOR = '/';

    // General Name Row Display -----------------------------------------

    private static final String[] GENERAL_NAME_TYPES = {
            "otherName",
            "rfc822Name",
            "dNSName",
            "x400Address",
            "directoryName",
            "ediPartyName",
            "uniformResourceIdentifier",
            "iPAddress",
            "registeredID"
    };

    // Certificate Compatibility -----------------------------------------

    private static final String CLEARTEXT_TEST_MESSAGE = "This is a cleartext message.";

    // Auth Type Sets -----------------------------------------

    private static final Collection<String> SERVER_AUTH_TYPES = Collections.unmodifiableCollection(
            Arrays.asList("DHE_DSS", "DHE_RSA", "ECDHE_ECDSA", "ECDHE_RSA", "RSA_EXPORT", "UNKNOWN"));
    // "RSA" is the only key exchange that checkAuthType maps to the keyEncipherment usage bit. The
    // match is exact and case-sensitive, and this list is tested before the other two.
    private static final Collection<String> ENCIPHERMENT_AUTH_TYPES = Collections.singletonList("RSA");
    // Static (non-ephemeral) Diffie-Hellman exchanges. For these, checkAuthType requires the
    // keyAgreement usage bit rather than digitalSignature.
    private static final Collection<String> KEY_AGREEMENT_AUTH_TYPES = Collections.unmodifiableCollection(
            Arrays.asList("DH_DSS", "DH_RSA", "ECDH_ECDSA", "ECDH_RSA"));
    // Built in the static block as server types, then encipherment, then key agreement: eleven
    // names in all. matchesAnyAuthType tries them in this order and stops at the first one that
    // passes.
    private static final List<String> ALL_AUTH_TYPES;

    // System logger fetched once in the static block. Expected failures go to finer; problems with
    // loading key material go to warning, using resource keys.
    static final TypedLogger LOG;

    // PEM helpers ---------

    private static final String BEGIN_CERTIFICATE_MARKER = "-----BEGIN CERTIFICATE-----";

    // Closing line that wrapPem appends after the base-64 body of a certificate.
    private static final String END_CERTIFICATE_MARKER = "-----END CERTIFICATE-----";

    private static final String BEGIN_CRL_MARKER = "-----BEGIN X509 CRL-----";

    // Closing line that wrapPem appends after the base-64 body of a CRL.
    private static final String END_CRL_MARKER = "-----END X509 CRL-----";

    //
    // Certificate Attribute Names
    //

    private static final String VERSION_ATTRIBUTE = "version";
    // Attribute names are lower-case because getCertificateAttribute lower-cases its argument
    // before the switch, so "SerialNumber" and "serialnumber" select the same case.
    private static final String SERIAL_NUMBER_ATTRIBUTE = "serialnumber";
    private static final String ISSUER_ATTRIBUTE = "issuer";
    // Selects the RFC 2253 form of the issuer from CertificateUtils, where "issuer" selects the DN
    // form.
    private static final String CN_ISSUER_ATTRIBUTE = "cnissuer";
    private static final String SUBJECT_ATTRIBUTE = "subject";
    // Selects the RFC 2253 form of the subject, where "subject" selects the DN form.
    private static final String CN_SUBJECT_ATTRIBUTE = "cnsubject";
    // Selects the notBefore and notAfter dates joined as "from - to".
    private static final String VALIDITY_ATTRIBUTE = "validity";

    // Names that getCertificateAttribute accepts besides OID strings. The static block fills it
    // once, with cnissuer first and the rest in declaration order.
    public static final List<String> ATTRIBUTE_NAMES;

    // Dummy example data  ---------

    public static final String DUMMY_VALUE = "foo";

    static {
        // The combined auth-type list is copied from the three sets and then wrapped unmodifiable,
        // so its iteration order is fixed.
        List<String> authTypes = new ArrayList<>();
        authTypes.addAll(SERVER_AUTH_TYPES);
        authTypes.addAll(ENCIPHERMENT_AUTH_TYPES);
        authTypes.addAll(KEY_AGREEMENT_AUTH_TYPES);
        ALL_AUTH_TYPES = Collections.unmodifiableList(authTypes);

        // The logger is assigned here rather than inline so that it is set inside the same static
        // block as the other derived constants.
        LOG = LoggingManager.getInstance().getSystemLogger();

        ATTRIBUTE_NAMES = new ArrayList<>();
        ATTRIBUTE_NAMES.add(CN_ISSUER_ATTRIBUTE);
        ATTRIBUTE_NAMES.add(VERSION_ATTRIBUTE);
        ATTRIBUTE_NAMES.add(SERIAL_NUMBER_ATTRIBUTE);
        ATTRIBUTE_NAMES.add(ISSUER_ATTRIBUTE);
        ATTRIBUTE_NAMES.add(SUBJECT_ATTRIBUTE);
        ATTRIBUTE_NAMES.add(CN_SUBJECT_ATTRIBUTE);
        ATTRIBUTE_NAMES.add(VALIDITY_ATTRIBUTE);
    }

    // Private constructor: every member is static.
    private PKIKeyStoreUtils() {
    }

    // Wraps the key and chain in a KeyPairStoreEntry and passes it through the temporary-keystore
    // round trip in writeKeyStoreFile. Every entry is deleted from that keystore again before the
    // method ends.
    public static void saveKeyEntry(Key privateKey, Certificate[] certChain)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException,
            UnrecoverableKeyException {
        KeyPairStoreEntry ksHolder = new KeyPairStoreEntry(privateKey, certChain);
        writeKeyStoreFile(ksHolder);
    }

    // Same round trip as saveKeyEntry, but for a single trusted certificate wrapped in a
    // CertificateStoreEntry.
    public static void saveTrustedCertificate(Certificate certificate)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException,
            UnrecoverableKeyException {
        CertificateStoreEntry ksHolder = new CertificateStoreEntry(certificate);
        writeKeyStoreFile(ksHolder);
    }

    // Builds an empty JKS store and lets the holder prepare and populate it. The store is then
    // written to a temporary file and read back, so the holder verifies the entries as they came
    // back from disk. Finally every entry is removed and the emptied store is written back. The
    // temporary file is deleted in the finally block even when any step throws.
    private static void writeKeyStoreFile(TrustManagerHolder ksHolder)
            throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException,
                   UnrecoverableKeyException {
        final KeyStore ks = KeyStore.getInstance("JKS");
        // The store password comes from PKIManager.SECURITY_PASSWORD after KeyStoreUtil adapts it
        // to this store instance. The same array is used for every store and load below.
        final char[] keystorePassword = KeyStoreUtil.resolvePassword(ks, PKIManager.SECURITY_PASSWORD);
        // A KeyStore must be loaded before any entry can be read or written; loading from a null
        // stream creates an empty store.
        ks.load(null, keystorePassword);
        // prepare runs before populate, on the same empty store.
        ksHolder.prepare(ks);
        ksHolder.populate(ks);

        // First we write to file and read it back
        final File keystoreFile = FileUtils2.createTempFile("tempKS", ".store");
        try {

            // store the data in a temp file
            try (FileOutputStream fos = new FileOutputStream(keystoreFile)) {
                ks.store(fos, keystorePassword);
            }

            // reload the data back in
            try (FileInputStream fis = new FileInputStream(keystoreFile)) {
                // Reloading replaces the in-memory entries with the ones decoded from the file, so
                // verify checks what was actually serialized.
                ks.load(fis, keystorePassword);
            }

            // If verification throws, the exception propagates and the finally block still removes
            // the temporary file.
            ksHolder.verify(ks);

            // Clear all entries
            final Enumeration<String> aliases = ks.aliases();
            while ( aliases.hasMoreElements() ) {
                final String alias = aliases.nextElement();
                ks.deleteEntry(alias);
            }

            // store the emptied keystore in the temp file
            try (FileOutputStream fos = new FileOutputStream(keystoreFile)) {
                ks.store(fos, keystorePassword);
            }

            // Only when SecurityWorldManager supports this store: the emptied file's bytes,
            // decoded as UTF-8 and appended to "key_jcecsp_", form the pattern passed to
            // deleteChildrenMatching on SecurityWorldManager.LOCAL_DIR.
            if( SecurityWorldManager.supportsKeyStore(ks) ) {
                final byte[] keystoreData = FileUtils2.readBytes(keystoreFile);
                final String keyString = new String(keystoreData, StandardCharsets.UTF_8);
                final File hsmKeyDir = new File(SecurityWorldManager.LOCAL_DIR);
                FileUtils2.deleteChildrenMatching(hsmKeyDir, "key_jcecsp_"+keyString, null, false);
            }

        } finally {
            // Runs on success and on failure, so the temporary keystore file never outlives the
            // call unless deleteFile itself fails.
            FileUtils2.deleteFile(keystoreFile);
        }
    }

    /**
     * Renders an X.509 certificate as a base-64 PEM certificate, enclosed in the
     * BEGIN CERTIFICATE and END CERTIFICATE markers.
     *
     * @param cert the X.509 certificate to be rendered
     *
     * @throws java.security.cert.CertificateEncodingException
     *          if an encoding error occurs
     */
    public static String encodeCertificatePem(X509Certificate cert)
            throws CertificateEncodingException {
        // getEncoded returns the DER form that the PEM body encodes.
        byte[] der = cert.getEncoded();
        return wrapPem(der, BEGIN_CERTIFICATE_MARKER, END_CERTIFICATE_MARKER);
    }

    /**
     * Renders an X.509 CRL as a base-64 PEM certificate revocation list, enclosed in the
     * BEGIN X509 CRL and END X509 CRL markers.
     *
     * @param crl the X.509 CRL instance to be rendered
     *
     * @throws CRLException if a CRL encoding error occurs
     */
    public static String encodeCrlPem(X509CRL crl)
            throws CRLException {
        // getEncoded returns the DER form of the CRL, which becomes the PEM body.
        byte[] der = crl.getEncoded();
        return wrapPem(der, BEGIN_CRL_MARKER, END_CRL_MARKER);
    }

    // Output is the begin marker, a newline, the base-64 text chunked at 76, a newline and the end
    // marker; no newline is added after the end marker. Example: 1000 DER bytes give 1336 base-64
    // characters, which is 17 full 76-character lines plus one line of 44.
    private static String wrapPem(byte[] der, String begin, String end) {
        return begin  + "\n" +
                Base64Codec.encodeChunked(der, 76) +
                "\n" + end;
    }

    /**
     * Converts certificates to X.509 certificates.
     */
    public static X509Certificate[] toX509Certificates(Certificate[] certChain,
                                                       String provider)
            throws CertificateException, NoSuchProviderException {
        // Each certificate is re-encoded to DER and parsed again, so the result comes from the
        // requested provider's X.509 factory. An empty chain yields an empty array; a null element
        // throws NullPointerException.
        byte[][] derList = new byte[certChain.length][];
        for(int i=0; i<certChain.length; i++){
            derList[i] = certChain[i].getEncoded();
        }

        return toX509Certificates(derList, provider);
    }

    /**
     * Converts ASN.1 DER to X.509 certificates.
     */
    public static X509Certificate[] toX509Certificates(byte[][] certs,
                                                       String provider)
            throws CertificateException, NoSuchProviderException {
        X509Certificate[] x509Certs = new X509Certificate[certs.length];

        final CertificateFactory cf;
        // A null provider uses the first installed provider that offers X.509; a named provider
        // that is not installed raises NoSuchProviderException.
        if(provider == null){
            cf = CertificateFactory.getInstance("X.509");
        }else{
            cf = CertificateFactory.getInstance("X.509", provider);
        }

        for(int i=0; i<certs.length; i++){
            final byte[] der = certs[i];
            final ByteArrayInputStream bais = new ByteArrayInputStream(der);
            // An "X.509" factory produces X509Certificate objects. Each array slot must hold one
            // encoded certificate, or generateCertificate throws CertificateException.
            x509Certs[i] = (X509Certificate) cf.generateCertificate(bais);
        }

        return x509Certs;
    }

    // Compares only the issuer and subject principals and does not verify any signature. A null
    // certificate gives false; X500Principal.equals compares canonical name forms.
    public static boolean isSelfSigned(final X509Certificate cert) {
        boolean selfSigned;

        if (cert == null) {
            selfSigned = false;
        } else {
            final X500Principal issuerX500Principal = cert.getIssuerX500Principal();
            selfSigned = (issuerX500Principal != null && issuerX500Principal.equals(cert.getSubjectX500Principal()));
        }

        return selfSigned;
    }

    /**
     * Determines whether or not a key pair as specified by the given certificate is a CA or not.
     *
     * @return {@code true} if this certificate claims to be a CA certificate.
     *
     * @see java.security.cert.X509Certificate#getBasicConstraints()
     */
    public static boolean isCa(final X509Certificate cert) {
        if (cert == null) {
            return false;
        }
        // getBasicConstraints returns -1 when the certificate is not a CA or has no basic
        // constraints, and otherwise its path length. A CA with pathLen 0 therefore still counts
        // as a CA.
        return cert.getBasicConstraints() >= 0;
    }

    /**
     * Checks if the public key corresponds to the private key
     *
     * @param publicKey the public key.
     * @param privateKey the private key.
     * @return true if the pulic key corresponds to the private key, else false.
     * @throws InvalidKeyException if the inputs are not valid.
     */
    public static boolean keysMatch(PublicKey publicKey,
                                    PrivateKey privateKey)
            throws InvalidKeyException {
        // Tests the pair by a round trip on a fixed 28-byte UTF-8 message: RSA encrypts with the
        // public key and decrypts with the private key; DSA and EC sign with the private key and
        // verify with the public key.
        final String message = CLEARTEXT_TEST_MESSAGE;
        final byte[] cleartext = StringUtils.getUtf8Bytes(message);

        // A null key throws NullPointerException here, before any of the InvalidKeyException
        // checks.
        final String privateKeyAlg = privateKey.getAlgorithm();
        final String publicKeyAlg = publicKey.getAlgorithm();

        if(privateKeyAlg == null){
            throw new InvalidKeyException(LOGGING.getString("PU_PRIVATEKEY_ALG_NULL"));
        }

        if(publicKeyAlg == null){
            throw new InvalidKeyException(LOGGING.getString("PU_PUBLICKEY_ALG_NULL"));
        }

        // Keys of different algorithms are reported as not matching, without any cryptographic
        // work.
        if(!privateKeyAlg.equalsIgnoreCase(publicKeyAlg)){
            return false;
        }

        try {

            // The dispatch compares exactly "RSA", "DSA" and "EC". A name that differs only in
            // case passes the check above but then reaches the unsupported-algorithm branch.
            if(publicKeyAlg.equals("RSA")){

                // PKCS#1 v1.5 padding needs 11 bytes of overhead, so the 28-byte message fits any
                // modulus of at least 39 bytes, that is 312 bits.
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.ENCRYPT_MODE, publicKey);
                byte[] ciphertext = cipher.doFinal(cleartext);

                // With a private key that does not match, decryption usually fails the padding
                // check. That BadPaddingException is caught below and the method returns false.
                cipher.init(Cipher.DECRYPT_MODE, privateKey);
                byte[] inverse = cipher.doFinal(ciphertext);

                // If decryption succeeds but yields different bytes, the string comparison fails
                // and the method returns false.
                return message.equals(StringUtils.newStringUtf8(inverse));

            }else if(publicKeyAlg.equals("DSA") || publicKeyAlg.equals("EC")){
                final String algo;

                if(publicKeyAlg.equals("EC")){
                    // The digest is SHA-1 for both signature families; only the signing algorithm
                    // differs.
                    algo = "SHA1withECDSA";
                } else {
                    algo = "SHA1withDSA";
                }

                // One Signature object serves both steps, because initVerify resets it after
                // signing.
                Signature signer = Signature.getInstance(algo);

                // sign with private key
                signer.initSign(privateKey);
                signer.update(cleartext);
                byte[] signature = signer.sign();

                // verify with public key
                signer.initVerify(publicKey);
                signer.update(cleartext);
                // Verification with a public key that does not match returns false rather than
                // throwing.
                return signer.verify(signature);

            }else{
                // InvalidKeyException is not in either catch list, so both this throw and a
                // failing cipher or signer init propagate to the caller.
                throw new InvalidKeyException(LOGGING.getString("PU_UNSUPPORTED_KEY_ALG", new Object[]{publicKeyAlg}));
            }

        } catch (NoSuchAlgorithmException |
                SignatureException |
                IllegalBlockSizeException |
                IllegalStateException |
                NoSuchPaddingException ise) {
            // Provider, padding and state failures become InvalidKeyException, keeping the
            // original as the cause, so callers handle a single checked type.
            throw new InvalidKeyException(ise.getMessage(), ise);
        } catch (BadPaddingException | RuntimeException nextException) {
            // A padding failure or runtime error is logged at finer and treated as a mismatch, so
            // the method falls through to false.
            LOG.finer(nextException.getMessage(), nextException);
        }

        return false;
    }

    // Picks a maximum by algorithm name and compares it with the size measured by getKeySize. RSA
    // and DSA use PKIManager.MAX_KEY_LENGTH, EC uses 571, and any other name uses
    // MAX_KEY_LENGTH_LIMIT.
    public static void checkKeySize(PublicKey pk)
            throws InvalidKeyException {
        final String alg = pk.getAlgorithm();

        final int maxSize;
        if ("RSA".equalsIgnoreCase(alg)) {
            maxSize = PKIManager.MAX_KEY_LENGTH;
        } else if("DSA".equalsIgnoreCase(alg)) {
            maxSize = PKIManager.MAX_KEY_LENGTH;
        }else if("EC".equalsIgnoreCase(alg)){
            maxSize = 571;
        }else{
            // Reached, for example, by a key that implements RSAKey but reports an algorithm name
            // other than "RSA". getKeySize still measures its modulus, and the limit applies.
            maxSize = PKIManager.MAX_KEY_LENGTH_LIMIT;
        }

        // The comparison is strictly greater, so a size equal to the limit passes. Example: a
        // P-521 EC key measures 521, which is not above 571, so it passes.
        if(getKeySize(pk) > maxSize){
            throw new InvalidKeyException(LOGGING.getString("PU_KEYSIZE_TOO_BIG",
                    new Object[]{getKeySize(pk), alg, maxSize}));
        }

    }

    public static void checkCertificateKeySize(Certificate cert)
            throws InvalidKeyException {
        // A null certificate throws NullPointerException here.
        PublicKey pk = cert.getPublicKey();
        checkKeySize(pk);
    }

    /**
     * Extract the size of a Public Key.
     *
     * @throws InvalidKeyException if the key is of the wrong type, or the underlying crypto object is missing
     * a required parameter.
     */
    public static int getKeySize( final PublicKey key ) throws InvalidKeyException {
        // The size comes from the key's own parameters, not from its algorithm name. Key types
        // other than RSA, DSA and EC are rejected.
        if (key == null) {
            throw new InvalidKeyException(LOGGING.getString("PU_KEY_NULL"));
        }

        final int size;

        if (key instanceof RSAKey) {
            // RSA size is the modulus bit length; a 2048-bit modulus gives 2048.
            size = bitLengthOrFail(((RSAKey) key).getModulus(), "PU_KEYS_RSA_MOD_NULL");
        } else if (key instanceof DSAKey) {
            // DSA size is the bit length of p. Without parameters, only a public key can be
            // measured, through y; since y < p, that value can be a few bits below the true size.
            final DSAParams dsaParams = ((DSAKey) key).getParams();
            if (dsaParams == null) {
                // Without parameters only a public key can be measured
                if (key instanceof DSAPublicKey) {
                    size = bitLengthOrFail(((DSAPublicKey) key).getY(), "PU_KEYS_DSA_Y_NULL");
                } else {
                    throw new InvalidKeyException(LOGGING.getString("PU_UNSUPPORTED_KEY_TYPE"));
                }
            } else {
                size = bitLengthOrFail(dsaParams.getP(), "PU_KEYS_DSA_P_NULL");
            }


        } else if (key instanceof ECKey) {
            // EC size is the field size of the curve: P-256 gives 256. Missing parameters or a
            // missing curve each raise InvalidKeyException with their own message key.
            final ECParameterSpec ecParams = ((ECKey) key).getParams();
            if (ecParams == null) {
                throw new InvalidKeyException(LOGGING.getString("PU_UNSUPPORTED_KEY_TYPE"));
            }

            final EllipticCurve curve = ecParams.getCurve();
            if (curve == null) {
                throw new InvalidKeyException(LOGGING.getString("PU_KEYS_EC_ORDER_NULL"));
            }

            // For a prime field this is the bit length of the prime, for a binary field the degree
            // m.
            size = curve.getField().getFieldSize();
        } else {
            throw new InvalidKeyException(LOGGING.getString("PU_UNSUPPORTED_KEY_TYPE"));
        }

        return size;
    }

    // Turns a missing parameter into InvalidKeyException whose text is the given resource key
    // looked up in LOGGING.
    private static int bitLengthOrFail(BigInteger integral, String message)
            throws InvalidKeyException {
        if (integral == null) {
            throw new InvalidKeyException(LOGGING.getString(message));
        }

        return integral.bitLength();
    }

    /**
     * Helper method to find the key pair
     *
     * @param chain the certificate chain
     * @param privateKey the private key
     * @return return the index of the key pair in given certificate chain that matches the private key
     * @throws CertificateException if the index cannot be found
     */
    public static int findMatchingCertIndex(Certificate[] chain, PrivateKey privateKey)
            throws CertificateException {

        // Null arguments raise the unchecked IllegalArgumentException, not the declared
        // CertificateException.
        if(chain == null){
            throw new IllegalArgumentException(LOGGING.getString("PU_CERTCHAIN_NULL"));
        }
        if(privateKey == null){
            throw new IllegalArgumentException(LOGGING.getString("PU_PRIVATEKEY_NULL"));
        }

        // The first certificate whose public key passes keysMatch wins. Example: for [root, leaf]
        // with the leaf's private key, the result is 1. An InvalidKeyException for one entry is
        // logged and that entry is skipped.
        for(int i=0; i<chain.length; i++){
            final Certificate cert = chain[i];

            final PublicKey publicKey = cert.getPublicKey();

            try {
                final boolean keysMatch = keysMatch(publicKey, privateKey);
                if(keysMatch){
                    return i;
                }
            } catch (InvalidKeyException e) {
                LOG.finer("unexpected exception: " + e.getMessage(),e);
            }
        }
        // Also reached for an empty chain, because the loop never runs.
        throw new CertificateException(LOGGING.getString("PU_NONE_OF_CERTS_ARE_COMPLEMENTARY"));
    }

    // Returns the index of the first certificate whose public key verifies pickMe's signature. Any
    // verification error means "not the issuer" and the search moves on.
    private static int findIssuerIndex(Certificate[] refs, Certificate pickMe)
            throws CertificateException {

        // look inside the given certs for the issuer
        for (int j = 0; j < refs.length; j++) {
            PublicKey ref = refs[j].getPublicKey();
            try {
                pickMe.verify(ref);
                return j;
            } catch (Exception ex) {
                /* This means this is not the issuer */
            }
        }
        // Also thrown when refs is empty, which is how orderCertificateChain detects the end of
        // the chain.
        throw new CertificateException(LOGGING.getString(
                "PU_COULD_NOT_FIND_MATCHING_ISSUER_IN_CERT_CHAIN"));
    }

    /**
     * Orders the certificate chain with the most specific certificate first, finding each issuer
     * by verifying the signature of the previous certificate.
     *
     * @param chain the certificate chain to be ordered.
     * @param key the private key.
     * @return the ordered list of certificates (most local first).
     */
    public static Certificate[] orderCertificateChain(Certificate[] chain,
                                                      PrivateKey key) {

        // Builds leaf-first order. Duplicates are removed, the leaf is found through the private
        // key, and each next issuer is found by signature verification. Whatever cannot be placed
        // is appended at the end.
        List<Certificate> sorted = new ArrayList<>();
        List<Certificate> chainList = new ArrayList<>();

        // Remove duplicates
        for (Certificate aChain : chain) {
            if (!chainList.contains(aChain)) {
                chainList.add(aChain);
            }
        }

        final int keyMatch;
        try {
            // Any failure, including a null key or no matching certificate, returns the original
            // array unchanged, duplicates included.
            keyMatch = findMatchingCertIndex(
                    chainList.toArray(new Certificate[0]), key);
        } catch (Exception e) {
            return chain;
        }
        sorted.add(chainList.get(keyMatch));
        // keyMatch is an int, so this calls remove(int) and removes by index, not by object.
        chainList.remove(keyMatch);

        // sorted grows by one for each issuer found, so the loop keeps going until findIssuerIndex
        // throws. Example: [root, inter, leaf, leaf] dedupes to [root, inter, leaf], the leaf
        // matches, and the loop adds inter, then root. root's own key has already been removed, so
        // the next search fails and the loop breaks.
        int i = 0;
        while (i < sorted.size()) {
            Certificate a = sorted.get(i);
            try {
                int newCert = findIssuerIndex(
                        chainList.toArray(new Certificate[0]), a);
                sorted.add(chainList.get(newCert));
                chainList.remove(newCert);
                ++i;
            } catch (Exception ex) {
                break;
            }
        }

        // Add the rest to the back
        sorted.addAll(chainList);
        return sorted.toArray(new Certificate[0]);
    }

    /**
     * Gets the md5 fingerprint for the provided public key.
     */
    public static String md5Fingerprint( final PublicKey publicKey ) {
        // Hashes the key's encoded form. A null key throws NullPointerException.
        return md5Fingerprint( publicKey.getEncoded() );
    }

    /**
     * Gets the md5 fingerprint for the provided data.
     */
    public static String md5Fingerprint( final byte[] content ) {
        return digestHex( content, "MD5" );
    }

    // Digests the bytes and renders them with HexUtils.toSpacedHex: 16 bytes for MD5, 20 for
    // SHA-1.
    private static String digestHex( final byte[] content, final String algorithm ) {
        final String hex;

        try {
            final byte[] buffer = MessageDigest.getInstance(algorithm).digest(content);
            hex = HexUtils.toSpacedHex(buffer);
        } catch (NoSuchAlgorithmException e) {
            // Every Java SE platform is required to offer MD5 and SHA-1, so this is reported as a
            // VM fault rather than a checked exception.
            throw new IllegalStateException("VM must support " + algorithm);
        }

        return hex;
    }

    /**
     * Gets the sha1 fingerprint for the provided public key.
     */
    public static String sha1Fingerprint( final PublicKey publicKey ) {
        return sha1Fingerprint( publicKey.getEncoded() );
    }

    /**
     * Gets the sha1 fingerprint for the provided content.
     */
    public static String sha1Fingerprint( final byte[] content ) {
        return digestHex( content, "SHA-1" );
    }

    /**
     * Gets the key or certificate algorithm. For keys this is the private
     * key algorithm.  For a certificate this is the public key algorithm.
     *
     * @param kt The TrustedX509Certificate or TrustedKeyPair.
     * @return The algorithm (or null).
     */
    public static String getKeyAlgorithm( final FSTrusted kt ) {
        // FSTrustedX509Certificate is tested before FSTrustedCertificate because it is a subtype
        // of it, and its certificate must be read through getX509Certificate. Any other FSTrusted
        // type gives null.
        final String alg;

        if ( kt instanceof FSTrustedX509Certificate ) {
            alg = publicKeyAlgorithm( ((FSTrustedX509Certificate) kt).getX509Certificate() );
        } else if ( kt instanceof FSTrustedCertificate ) {
            alg = publicKeyAlgorithm( ((FSTrustedCertificate)kt).getCertificate() );
        } else if ( kt instanceof FSTrustedKeyPair ) {
            final PrivateKey key = ((FSTrustedKeyPair)kt).getPrivateKey();
            alg = key == null ? null : key.getAlgorithm();
        } else {
            alg = null;
        }

        return alg;
    }

    // Null-safe at both levels: a missing certificate or a missing public key yields null.
    private static String publicKeyAlgorithm( final Certificate certificate ) {
        final String alg;

        if ( certificate == null  ) {
            alg = null;
        } else {
            final PublicKey key = certificate.getPublicKey();
            alg = key == null ? null : key.getAlgorithm();
        }

        return alg;
    }

    /**
     * Copy a KeyStore using the provided password for elements.
     *
     * @param keystoreType The new keystore type
     * @param keystorePassword The new keystore password
     * @param keyStore The keystore to copy
     * @param passwordChecked The password of the keys in the keystore to copy
     * @return the new keystore.
     * @throws KeyStoreException if the keystore fail to copy
     */
    public static KeyStore copyKeyStore(final String keystoreType,
                                        final char[] keystorePassword,
                                        final KeyStore keyStore,
                                        final char[] passwordChecked)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {
        // The target starts empty; load(null, null) creates an empty store of the requested type.
        final KeyStore ks = KeyStore.getInstance(keystoreType);
        ks.load(null, null);

        final Set<String> copyAliases = new HashSet<>();
        final Enumeration<String> aliases = keyStore.aliases();
        while ( aliases.hasMoreElements() ) {
            final String alias = aliases.nextElement();
            if ( ks.isCertificateEntry(alias) || ks.isKeyEntry(alias) ) {
                copyAliases.add( alias);
            }
        }
        // A non-empty set aborts before any entry is written, with every collected alias joined
        // into the message.
        if ( !copyAliases.isEmpty() )
            throw new KeyStoreException(LOGGING.getString("PU_CANNOT_OVERWRITE_EXISTING_ALIASES",new String[]{StringUtils.join(
                    copyAliases)}));

        // Enumerates the source again and copies entries under their original aliases. Aliases
        // that are neither key nor certificate entries are not copied.
        final Enumeration<String> keyAliases = keyStore.aliases();
        while ( keyAliases.hasMoreElements() ) {
            final String alias = keyAliases.nextElement();
            if ( keyStore.isKeyEntry( alias ) ) {
                // The key is recovered with the source's entry password and stored again under
                // keystorePassword, so the copy's entries use the new password.
                final Key key = KeyStoreUtil.recoverKey(keyStore, alias, passwordChecked);
                final Certificate[] chain = keyStore.getCertificateChain( alias );
                KeyStoreUtil.setKeyEntry(ks, alias, key, keystorePassword, chain);
            } else if ( keyStore.isCertificateEntry( alias ) ) {
                final Certificate cert = keyStore.getCertificate(alias);
                // Certificate entries need no password and are copied as they are.
                KeyStoreUtil.setCertificateEntry(ks, alias, cert);
            }
        }

        return ks;
    }

    /**
     * Validate that the given certificate is valid.
     *
     * @param cert the cert to validate.
     * @throws CertificateException if the certificate is invalid for any reason.
     */
    public static void validateCertificate(final X509Certificate cert) throws CertificateException
    {
        // Delegates the checks to CertificateValidator; any rejection arrives as
        // CertificateException.
        CertificateValidator.validate(cert);
    }

    /**
     * @see #validateCertificate(java.security.cert.X509Certificate)
     *
     * For CRL instead of certificate
     */
    public static void validateCrl(final X509CRL crl) throws CertificateException
    {
        CertificateValidator.validate(crl);
    }

    // Collects, for each certificate in the key pair's chain, every certificate-type FSTrusted
    // whose certificate equals it. Certificate.equals compares encoded forms. The result follows
    // chain order and then array order, may repeat an entry, and is empty when the chain is null.
    public static ArrayList<FSTrustedCertificate> findTrustedCertificates(
                                    FSTrustedKeyPair key,
                                    FSTrusted[] trusteds)
    {
        ArrayList<FSTrustedCertificate> containing = new ArrayList<>();

        final Certificate[] chain = key.getCertificateChain();
        if(chain != null){
            for (final Certificate cert : chain) {
                for (final FSTrusted fsTrusted : trusteds) {
                    // FSTrustedX509Certificate passes this test too, since it is a subtype of
                    // FSTrustedCertificate.
                    if (fsTrusted instanceof FSTrustedCertificate) {
                        FSTrustedCertificate trustedCertificate = (FSTrustedCertificate) fsTrusted;
                        final Certificate trustedCert = trustedCertificate.getCertificate();
                        if (cert.equals(trustedCert)) {
                            containing.add(trustedCertificate);
                        }
                    }
                }
            }
        }
        return containing;
    }

    /**
     * Loads a keystore from file and fills the given FSTrusteds with their keys and
     * certificates. Entries of the keystore that are not yet known can be added to the map.
     *
     * @param path the file path to the keystore.
     * @param keystoreType the keystore type string
     * @param keystorePassword the keystore password to open the file
     * @param keyPassword the password of the key entries.
     * @param trusts the FSTrusteds by reference name; loaded unknown entries are added here.
     * @param includeUnknown true to also load entries which are not in trusts
     * @param includeNotInUse marks the FSTrusteds created for unknown entries as system defaults.
     * @return the loaded keystore, or null if the HSM is not ready and there is no keystore file
     * @throws KeyStoreException if the keystore is corrupt.
     */
    public static KeyStore loadKeyStore(String path,
                                        String keystoreType,
                                        char[] keystorePassword,
                                        final char[] keyPassword,
                                        Map<String,FSTrusted> trusts,
                                        boolean includeUnknown,
                                        boolean includeNotInUse)
            throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {


        if(LOG.isFinerEnabled())LOG.finer("Loading keys and certificates from keystore...");

        // The path is used both for reading and, when loadKnownTrusteds rewrites aliases, for
        // writing.
        final File keystoreFile = new File(path);

        // A protected non-JKS keystore cannot be loaded while the HSM is not ready
        if( SecurityWorldManager.isDefaultKeyStoreProtected()
                && !SecurityWorldManager.isHardwareReady()
                && !"JKS".equals(keystoreType) ) {
            // With the HSM not ready, an existing non-JKS file cannot be opened, so this throws;
            // with no file there is nothing to load and callers get null.
            if(keystoreFile.exists())
                throw new KeyStoreException(LOGGING.getString("PR_HSM_NOT_INITED_NO_LOAD"));
            else
                return null;
        }

        // Checked after the HSM guard, so a null password can still produce the null return or the
        // KeyStoreException above. Empty arrays are rejected as well as null ones.
        if(keystorePassword== null || keystorePassword.length == 0){
            throw new IllegalArgumentException("KeyStore password cannot be null");
        }

        if(keyPassword== null || keyPassword.length == 0){
            throw new IllegalArgumentException("KeyStore key password cannot be null");
        }

        final KeyStore ks = KeyStore.getInstance(keystoreType);
        // Both the store and the key password are passed through KeyStoreUtil.resolvePassword for
        // this store instance before use.
        final char[] passwordChecked = KeyStoreUtil.resolvePassword(ks, keystorePassword);
        final char[] newKeyPassword = KeyStoreUtil.resolvePassword(ks, keyPassword);
        // A missing file leaves an empty, initialized store rather than an error.
        loadKeyStoreFile(keystoreFile, ks, passwordChecked);

        // Known FSTrusteds are filled first, and may rewrite the file, before unknown aliases are
        // considered.
        loadKnownTrusteds(path, keystorePassword, trusts, ks, newKeyPassword);

        if(includeUnknown){
            if(LOG.isFinerEnabled())LOG.finer("Loading other certificates and keys in keystore...");

            // Reference names are lower-cased, and aliases are lower-cased when compared, so
            // "MyKey" in trusts and an alias "mykey" count as the same entry.
            Set<String> knownTrustedReferenceNames = new HashSet<>(trusts.size());

            for (String s : trusts.keySet()) {
                knownTrustedReferenceNames.add(s.toLowerCase());
            }

            Enumeration<String> aliases = ks.aliases();
            while(aliases.hasMoreElements()){
                String alias = aliases.nextElement();

                if(!knownTrustedReferenceNames.contains(alias.toLowerCase())){
                    try{
                        if(ks.isKeyEntry(alias)){
                            // The cast fails for a secret-key entry. That ClassCastException is
                            // caught below and only that alias is skipped.
                            PrivateKey key = (PrivateKey) KeyStoreUtil.recoverKey(ks, alias, newKeyPassword);
                            Certificate[] chain = ks.getCertificateChain(alias);

                            // The key size comes from the first certificate in the chain; a null
                            // chain throws NullPointerException, which is also caught below.
                            int keySize = getKeySize(chain[0].getPublicKey());

                            FSTrustedKeyPair trustedKeyPair = new FSTrustedKeyPair();
                            configureTrusted(includeNotInUse, alias, keySize, trustedKeyPair);

                            trustedKeyPair.setPrivateKey(key);
                            trustedKeyPair.setCertificateChain(chain);

                            // Key pairs are stored under the raw alias, while certificate entries
                            // use the name produced by stripJdkSuffix.
                            trusts.put(alias, trustedKeyPair);
                        }else if(ks.isCertificateEntry(alias)){
                            Certificate cert = ks.getCertificate(alias);
                            int keySize = getKeySize(cert.getPublicKey());
                            // Example: in the default cacerts file, an alias "examplerootca [jdk]"
                            // becomes "examplerootca". Aliases from any other path are kept as
                            // they are.
                            final String referenceName = stripJdkSuffix( alias, path );
                            addCertificateTrusted(trusts, includeNotInUse, referenceName, cert, keySize);
                        }
                    }catch(Exception ex){
                        // Each failing alias is logged and skipped, so one bad entry does not stop
                        // the rest from loading.
                        LOG.warning("PR_COULD_NOT_LOAD_FROM_KEYSTORE", new Object[]{alias}, ex);
                    }
                }
            }

        }

        return ks;
    }

    // Passes the alias to ManagedObjectUtil.applyNames in both name positions and sets status 0.
    // When includeNotInUse is set, it also marks the object as a system default and places it in
    // the "Default" admin domain.
    private static void configureTrusted(boolean includeNotInUse, String alias, int keySize, FSTrusted trusted) {
        ManagedObjectUtil.applyNames(trusted, alias, alias);
        trusted.setKeySize(keySize);
        trusted.setStatus(0);
        trusted.setSystemDefault(includeNotInUse);

        if(includeNotInUse){
            trusted.setAdminDomain("Default");
        }
    }

    // The replacement happens only when the path equals PKIManager.DEFAULT_CACERTS_PATH, and it
    // removes every occurrence of " [jdk]".
    private static String stripJdkSuffix( final String alias, final String keystorePath ) {
        return PKIManager.DEFAULT_CACERTS_PATH.equals( keystorePath ) ? 
                alias.replace( " [jdk]", "" ) :
                alias;
    }

    // Creates the X.509 subtype whenever the certificate is an X509Certificate and otherwise the
    // plain type; both receive the certificate through setCertificate.
    private static void addCertificateTrusted(Map<String, FSTrusted> trusts, boolean includeNotInUse, String alias, Certificate cert, int keySize) {
        FSTrustedCertificate trustedCertificate = cert instanceof X509Certificate
                ? new FSTrustedX509Certificate()
                : new FSTrustedCertificate();

        trustedCertificate.setCertificate(cert);
        configureTrusted(includeNotInUse, alias, keySize, trustedCertificate);
        trusts.put(alias, trustedCertificate);
    }

    // For each FSTrusted, resolves its alias, loads its material into it and logs oversized keys.
    // When KeyStoreUtil.hasEntry reports true for the reference name, it rewrites the entry under
    // that name and stores the whole keystore to path right away. Several rewrites therefore mean
    // several full file writes.
    private static void loadKnownTrusteds(String path,
                                          char[] keystorePassword,
                                          Map<String, FSTrusted> trusts,
                                          KeyStore ks,
                                          char[] keyPassword)
            throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        if(LOG.isFinerEnabled())LOG.finer("Loading certificates and keys for known FSTrusteds...");

        for (FSTrusted fsTrusted : trusts.values()) {

            final String referenceName = fsTrusted.getReferenceName();

            // Reads use the alias KeyStoreUtil resolves, which may differ from the reference name;
            // writes use the reference name.
            final String existingAlias = KeyStoreUtil.resolveAlias(ks, referenceName, true);
            if(LOG.isFinerEnabled())LOG.finer("Loading certificates and keys for known FSTrusted \"" + referenceName + "\"");

            if (fsTrusted instanceof FSTrustedKeyPair) {
                if (LOG.isFinerEnabled())
                    LOG.finer("FSTrusted \"" + referenceName + "\" is key-pair: Loading private key and certificate chain");

                final FSTrustedKeyPair trustedKeyPair = (FSTrustedKeyPair) fsTrusted;

                // loadPrivateKey
                final PrivateKey key = loadPrivateKey( ks, keyPassword, referenceName, existingAlias, trustedKeyPair );
                // loadPrivateKey has already marked the trusted as keyDataNotFound, so the chain
                // and size checks are skipped.
                if ( key == null ) continue;

                // loadCertificateChain
                final Certificate[] chain = loadCertificateChain( ks, referenceName, existingAlias, trustedKeyPair );
                // A missing chain or a null first certificate has already been flagged in
                // loadCertificateChain.
                if ( chain == null || chain[0] == null ) continue;


                /**
                 * check if the key supported or not
                 */
                checkKeySupported(trustedKeyPair, trustedKeyPair.getPublicKey());

                // must upgrade alias to FSTrustedName
                if (KeyStoreUtil.hasEntry(ks, referenceName)) {
                    LOG.finer("Upgrading key alias from '" + existingAlias + "' to '" + referenceName + "'");
                    // The recovered key and chain are re-protected with keyPassword. Any I/O
                    // failure while storing propagates out of loadKeyStore.
                    KeyStoreUtil.setKeyEntry(ks, referenceName, key, keyPassword, chain);
                    try (FileOutputStream fos = new FileOutputStream(path)) {
                        ks.store(fos, KeyStoreUtil.resolvePassword(ks, keystorePassword));
                    }
                }

            } else if(fsTrusted instanceof FSTrustedX509Certificate){
                // This branch must come before the FSTrustedCertificate branch, because
                // FSTrustedX509Certificate is a subtype of it.
                final FSTrustedX509Certificate certData = (FSTrustedX509Certificate) fsTrusted;

                if (LOG.isFinerEnabled()) {
                    LOG.finer("FSTrusted \"" + referenceName +
                            "\" is X.509 certificate: Loading X.509 certificate");
                }

                // loadX509CertificateEntry
                final X509Certificate x509 = loadX509CertificateEntry(ks, referenceName, existingAlias, certData);
                if ( x509 == null ) continue;


                /**
                 * check if the key supported or not
                 */
                checkKeySupported(certData, certData.getX509Certificate().getPublicKey());

                // must upgrade alias to FSTrustedName
                if (KeyStoreUtil.hasEntry(ks, referenceName)) {
                    LOG.finer("Upgrading X.509 cert alias from '" + existingAlias + "' to '" + referenceName + "'");
                    // The entry is written under the reference name and the whole store is saved
                    // to path immediately, as in the key-pair branch.
                    KeyStoreUtil.setCertificateEntry(ks, referenceName, x509);
                    try (FileOutputStream fos = new FileOutputStream(path)) {
                        ks.store(fos, KeyStoreUtil.resolvePassword(ks, keystorePassword));
                    }
                }
            } else if(fsTrusted instanceof FSTrustedCertificate){
                // Plain certificates get no HSM fallback, unlike X.509 certificates and key pairs.
                final FSTrustedCertificate certData = (FSTrustedCertificate) fsTrusted;

                // loadCertificateEntry

                final Certificate certificate = loadCertificateEntry( ks, referenceName, existingAlias, certData );
                if ( certificate == null ) continue;


                /**
                 * check if the key supported or not
                 */
                checkKeySupported(certData, certificate.getPublicKey());

                if (KeyStoreUtil.hasEntry(ks, referenceName)) {
                    LOG.finer("Upgrading cert alias from '" + existingAlias + "' to '" + referenceName + "'");
                    // The certificate is written under the reference name and the whole store is
                    // saved to path immediately, as in the other branches.
                    KeyStoreUtil.setCertificateEntry(ks, referenceName, certificate);
                    try (FileOutputStream fos = new FileOutputStream(path)) {
                        ks.store(fos, KeyStoreUtil.resolvePassword(ks, keystorePassword));
                    }

                }
            } else if(LOG.isFinerEnabled()){
                // Other FSTrusted types are passed over, with a message only when finer logging is
                // on.
                LOG.finer("FSTrusted \"" + referenceName +
                        "\" is X.509 unknown type: Not loading anything from keystore.");
            }
        }
    }

    // Turns a size rejection into a warning naming the object, so loading continues with keys
    // above the limit.
    private static void checkKeySupported(ManagedObject fsTrusted, PublicKey publicKey)
    {
        try {
            checkKeySize(publicKey);
        } catch (InvalidKeyException e) {
            LOG.warning("PR_UNSUPPORTED_KEY", new String[]{ManagedObjectUtil.describeWithName(fsTrusted)}, e);
        }
    }

    private static void loadKeyStoreFile(final File keystoreFile,
                                         final KeyStore ks,
                                         final char[] passwordChecked)
            throws IOException, NoSuchAlgorithmException, CertificateException {
        if(LOG.isFinerEnabled())LOG.finer("Loading KeyStore from file: " + keystoreFile.getPath());

        // try-with-resources accepts a null resource and skips closing it. For a missing file,
        // load(null, password) therefore creates an empty store.
        try(final InputStream fis = keystoreFile.exists() ? new FileInputStream(keystoreFile) : null ){
            ks.load(fis, passwordChecked);
        }
    }

    private static Certificate loadCertificateEntry(final KeyStore ks,
                                      final String referenceName,
                                      final String existingAlias,
                                      final FSTrustedCertificate certData) {
        if (LOG.isFinerEnabled())
            LOG.finer("FSTrusted \"" + referenceName +
                    "\" is certificate: Loading certificate");

        // KeyStore.getCertificate returns the certificate of a certificate entry, or the first
        // certificate of a key entry's chain.
        Certificate certificate = null;
        try {
            certificate = ks.getCertificate(existingAlias);
        } catch (Exception ex) {
            LOG.warning("PR_ERROR_WHILE_LOADING_FROM_KEYSTORE", new Object[]{referenceName}, ex);
        }

        // Both a null result and an exception end here, flagging the trusted as keyDataNotFound
        // instead of throwing.
        if (certificate == null) {
            LOG.warning("PR_COULD_NOT_LOAD_CERT", new Object[]{referenceName});
            certData.setKeyDataNotFound(true);
        } else {
            certData.setCertificate(certificate);
        }
        return certificate;
    }

    private static X509Certificate loadX509CertificateEntry(final KeyStore ks,
                                                            final String referenceName,
                                                            final String existingAlias,
                                                            final FSTrustedX509Certificate certData) {

        X509Certificate certificate = null;
        try {
            // A certificate that is not X.509 makes the cast fail; the catch below turns that into
            // a warning and a null result.
            certificate = (X509Certificate) ks.getCertificate(existingAlias);
        } catch (Exception ex) {
            LOG.warning("PR_ERROR_WHILE_LOADING_FROM_KEYSTORE", new Object[]{referenceName}, ex);
        }
        // With the HSM enabled, a missing certificate is replaced by the first certificate of the
        // default key pair's chain, when that pair and its chain exist.
        if (certificate == null && PKIManager.isHsmEnabled()){
            LOG.warning("PR_COULD_NOT_LOAD_X509CERT", new Object[]{referenceName});
            final FSTrustedKeyPair defaultKeyPair = PKIManager.getDefaultKeyPair();
            if (defaultKeyPair != null) {
                final Certificate[] chain = defaultKeyPair.getCertificateChain();
                if(chain != null) {
                    certificate = (X509Certificate) chain[0];
                }
            }
        }
        // If the fallback also finds nothing, the same warning is logged a second time and the
        // trusted is flagged keyDataNotFound.
        if (certificate == null) {
            LOG.warning("PR_COULD_NOT_LOAD_X509CERT", new Object[]{referenceName});
            certData.setKeyDataNotFound(true);
        } else {
            certData.setX509Certificate(certificate);
        }
        return certificate;
    }

    // Expects a non-null array with a non-null first element; both load paths check this before
    // calling.
    private static void applyCertificateChain(final String referenceName,
                                              final FSTrustedKeyPair keyData,
                                              final Certificate[] certificates) {
        final PublicKey pubKey = certificates[0].getPublicKey();
        // In status 2 only the public key of the first certificate is kept, and the chain itself
        // is not stored on the trusted.
        if (keyData.getStatus() == 2) {
            if (LOG.isFinerEnabled()) {
                LOG.finer("FSTrusted \"" + referenceName +
                        "\" is in status " + keyData.getStatusString() +
                        ": loading public key instead of certificate chain.");
            }
            keyData.setPublicKey(pubKey);
        } else {
            keyData.setCertificateChain(certificates);
        }
    }

    private static Certificate[] loadCertificateChain( final KeyStore ks,
                                                       final String referenceName,
                                                       final String existingAlias,
                                                       final FSTrustedKeyPair keyData) {
        Certificate[] certificates = null;
        try {
            certificates = ks.getCertificateChain(existingAlias);
        } catch (Exception ex) {
            LOG.warning("PR_ERROR_WHILE_LOADING_FROM_KEYSTORE", new Object[]{referenceName}, ex);
        }
        // With the HSM enabled, a missing chain is replaced by the default key pair's chain.
        if (certificates == null && PKIManager.isHsmEnabled()) {
            LOG.warning("PR_COULD_NOT_LOAD_CERT_CHAIN", new Object[]{referenceName});
            final FSTrustedKeyPair defaultKeyPair = PKIManager.getDefaultKeyPair();
            if (defaultKeyPair != null) {
                certificates = defaultKeyPair.getCertificateChain();
            }
        }
        if (certificates == null) {
            LOG.warning("PR_COULD_NOT_LOAD_CERT_CHAIN", new Object[]{referenceName});
            keyData.setKeyDataNotFound(true);
        } else if (certificates[0] == null) {
            LOG.warning("PR_FIRST_CERT_IN_CHAIN_NULL", new Object[]{referenceName});
            keyData.setKeyDataNotFound(true);
        } else {
            applyCertificateChain(referenceName, keyData, certificates);
        }
        return certificates;
    }

    private static PrivateKey loadPrivateKey( final KeyStore ks,
                                              final char[] keyPassword,
                                              final String referenceName,
                                              final String existingAlias,
                                              final FSTrustedKeyPair keyData ) {
        PrivateKey key = null;
        LOG.finer("existingAlias: '" + existingAlias + "'");

        try {
            // A secret-key entry fails the PrivateKey cast; the catch below logs it and leaves key
            // null.
            key = (PrivateKey) KeyStoreUtil.recoverKey(ks, existingAlias, keyPassword);
        } catch (Exception ex) {
            LOG.warning("PR_ERROR_WHILE_LOADING_FROM_KEYSTORE", new Object[]{referenceName}, ex);
        }
        // With the HSM enabled, a missing key is replaced by the default key pair's private key.
        if (key == null && PKIManager.isHsmEnabled()) {
            LOG.warning("PR_COULD_NOT_LOAD_PRIVATE_KEY", new Object[]{referenceName});
            final FSTrustedKeyPair defaultKeyPair = PKIManager.getDefaultKeyPair();
            if (defaultKeyPair != null) {
                key = defaultKeyPair.getPrivateKey();
            }
        }
        // On success the key is set on the trusted; otherwise the trusted is flagged
        // keyDataNotFound and null is returned.
        if (key == null) {
            LOG.warning("PR_COULD_NOT_LOAD_PRIVATE_KEY", new Object[]{referenceName});
            keyData.setKeyDataNotFound(true);
        } else {
            keyData.setPrivateKey(key);
        }
        return key;
    }

    // Removes the entries for the given FSTrusteds from the supplied store, or from the file at
    // path when no store is supplied, and then writes the store to path.
    public static void deleteTrustedEntries( final KeyStore ks,
                                             final String path,
                                             final String keystoreType,
                                             final char[] keystorePassword,
                                             final Collection<FSTrusted> trusteds) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {

        if(SecurityWorldManager.isDefaultKeyStoreProtected()
                && !SecurityWorldManager.isHardwareReady()
                && !"JKS".equals(keystoreType)) {
            // With the HSM not ready, an empty list is a no-op, while any real work is refused.
            if(trusteds.isEmpty())
                return;
            else
                throw new KeyStoreException(LOGGING.getString("PR_HSM_NOT_INITIALIZED_NO_STORE"));
        }

        final File keystoreFile = new File(path);
        final KeyStore keyStore = openOrCreateKeyStore(ks, keystoreType, keystorePassword, keystoreFile);

        for (FSTrusted trusted : trusteds) {
            final String referenceName = trusted.getReferenceName();
            final String existingAlias = KeyStoreUtil.resolveAlias(keyStore, referenceName, true);
            // An entry is deleted only when its kind matches the FSTrusted: a key entry for a key
            // pair, a certificate entry for either certificate type. A mismatch leaves the entry
            // in place.
            if (trusted instanceof FSTrustedKeyPair) {
                if(keyStore.isKeyEntry(existingAlias))
                    keyStore.deleteEntry(existingAlias);
            } else if (trusted instanceof FSTrustedCertificate) {
                if(keyStore.isCertificateEntry(existingAlias))
                    keyStore.deleteEntry(existingAlias);
            } else if(LOG.isFinerEnabled()){
                LOG.finer("Unrecognized FSTrusted type (" +
                        trusted.getDisplayType() + " (class: "+trusted.getClass().getName()+
                        ")) in FSTrusted list...ignoring: " + trusted.toString());
            }
        }

        // The password is resolved against the store actually being written. The file is rewritten
        // even when nothing was deleted.
        final char[] passwordChecked = KeyStoreUtil.resolvePassword(keyStore, keystorePassword);
        try (FileOutputStream fos = new FileOutputStream(keystoreFile)) {
            keyStore.store(fos, passwordChecked);
        }
    }

    public static void storeTrustedEntries( KeyStore keyStore,
                                            String path,
                                            String keystoreType,
                                            char[] keystorePassword,
                                            char[] keyPassword,
                                            Collection<FSTrusted> trustedList)
                throws KeyStoreException, IOException, NoSuchAlgorithmException,
                     CertificateException, CertGeneratorException{

        if(SecurityWorldManager.isDefaultKeyStoreProtected()
                && !SecurityWorldManager.isHardwareReady()
                && !"JKS".equals(keystoreType)){
            if(trustedList.isEmpty())
                return;
            else
                throw new KeyStoreException(LOGGING.getString("PR_HSM_NOT_INITIALIZED_NO_STORE"));
        }

        // The store password must be non-empty, but the key password only needs to be non-null
        // here. loadKeyStore, by contrast, also rejects an empty key password.
        if(keystorePassword== null || keystorePassword.length == 0){
            throw new IllegalArgumentException("KeyStore password cannot be null");
        }

        if(keyPassword== null){
            throw new IllegalArgumentException("KeyStore key password cannot be null");
        }

        final File keystoreFile = new File(path);
        final KeyStore ks = openOrCreateKeyStore(keyStore, keystoreType, keystorePassword, keystoreFile);

        final char[] passwordChecked = KeyStoreUtil.resolvePassword(ks, keystorePassword);
        final char[] newKeyPassword = KeyStoreUtil.resolvePassword(ks, keyPassword);


        // Each entry is written under its reference name and then read back through the load
        // helpers, which refresh the FSTrusted from the stored entry and flag it keyDataNotFound
        // when the read fails.
        for (FSTrusted fsTrusted : trustedList) {

            String referenceName = fsTrusted.getReferenceName();
            final String existingAlias;

            if (fsTrusted instanceof FSTrustedKeyPair) {
                final FSTrustedKeyPair trustedKeyPair = (FSTrustedKeyPair) fsTrusted;

                Certificate[] certChain = trustedKeyPair.getCertificateChain();
                // A private key entry in a JCA KeyStore needs a certificate chain, so a status-2
                // pair without one gets a generated placeholder chain.
                if( certChain == null && trustedKeyPair.getStatus() == 2 )
                    certChain = generateDummyChain(trustedKeyPair);

                KeyStoreUtil.setKeyEntry(ks, referenceName, trustedKeyPair.getPrivateKey(), newKeyPassword, certChain);
                existingAlias = KeyStoreUtil.resolveAlias(ks, referenceName, true);
                // The read-back applies status 2 again, so only the public key is kept on the
                // trusted and the placeholder chain does not become its chain.
                loadPrivateKey( ks, newKeyPassword, referenceName, existingAlias, trustedKeyPair );
                loadCertificateChain( ks, referenceName, existingAlias, trustedKeyPair );
            } else if (fsTrusted instanceof FSTrustedX509Certificate) {
                // This branch must precede the FSTrustedCertificate branch, because the X.509 type
                // is a subtype of it.
                final FSTrustedX509Certificate trustedKeyPair = (FSTrustedX509Certificate) fsTrusted;
                KeyStoreUtil.setCertificateEntry(ks, referenceName, trustedKeyPair.getX509Certificate());
                existingAlias = KeyStoreUtil.resolveAlias(ks, referenceName, true);
                loadX509CertificateEntry( ks, referenceName, existingAlias, trustedKeyPair );
            } else if (fsTrusted instanceof FSTrustedCertificate) {
                final FSTrustedCertificate trustedKeyPair = (FSTrustedCertificate) fsTrusted;
                KeyStoreUtil.setCertificateEntry(ks, referenceName, trustedKeyPair.getCertificate());
                existingAlias = KeyStoreUtil.resolveAlias(ks, referenceName, true);
                loadCertificateEntry( ks, referenceName, existingAlias, trustedKeyPair );
            } else if(LOG.isFinerEnabled()){
                LOG.finer("Unrecognized FSTrusted type (" +
                        fsTrusted.getDisplayType() + " (class: "+fsTrusted.getClass().getName()+
                        ")) in FSTrusted list...ignoring: " + fsTrusted.toString());
            }
        }
        // The whole store is written once, after all entries, with the store password resolved
        // above.
        try (FileOutputStream fos = new FileOutputStream(keystoreFile)) {
            ks.store(fos, passwordChecked);
        }
    }

    private static KeyStore openOrCreateKeyStore(KeyStore keyStore, String keystoreType, char[] keystorePassword,
                                                   File keystoreFile)
            throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        // A store passed in is used as it is, without reloading from disk, so the caller's
        // in-memory entries are the starting point.
        final KeyStore ks = keyStore == null ? KeyStore.getInstance(keystoreType) : keyStore;
        final char[] passwordChecked = KeyStoreUtil.resolvePassword(ks, keystorePassword);
        // only a newly created keystore is loaded from file
        if(keyStore == null){
            // A new store is loaded from the file when it exists, or created empty through the
            // null stream otherwise.
            try(final InputStream in = keystoreFile.exists() ? new FileInputStream(keystoreFile) : null){
                ks.load(in, passwordChecked);
            }
        }
        return ks;
    }

    /**
     * Generates a dummy certificate chain
     *
     * @param trustedKeyPair the keypair from which the dummy certificate is generated
     * @return the dummy certificate chain.
     */
    private static Certificate[] generateDummyChain(FSTrustedKeyPair trustedKeyPair)
                                     throws CertGeneratorException {

        // Validity runs from now for 365 days: 365 × 86,400,000 = 31,536,000,000 ms after the
        // start.
        final Date beginDate = new Date();
        final Date endDate = new Date( beginDate.getTime() + TimeUnit.DAYS.toMillis( 365L ) );

        // Fixed placeholder issuer name that every generated certificate carries.
        X500Principal issuer = new X500Principal("C=US, ST=Example State, L=Example City, O=Example Org, OU=devel, " +
                "CN=Dummy Certificate");
        // generate dummy certificate
        FSTrustedCertificate dummyCert = null;

        try {
            // Passes the key pair in two argument positions, with SHA-1 as the digest, the fixed
            // issuer name and the one-year window.
            dummyCert = CertificateGenerator.issueCertificate(null,trustedKeyPair,
                    "SHA-1", trustedKeyPair,issuer, beginDate,endDate, null);
        } catch (MultiFieldValidationException mfve) {
            // ignored: the chain entry stays null
        }

        // Always one slot; it stays null when generation fails validation, so callers then receive
        // a chain whose first element is null.
        final Certificate dummyChain[] = new Certificate[1];
        if(dummyCert != null)
            dummyChain[0] = dummyCert.getCertificate();

        return dummyChain;
    }

    // Puts a '/' before each upper-case letter and lower-cases every character; an existing '/' is
    // doubled. Example: "myKeyName" gives "my/key/name", and "keyStore/Path" gives
    // "key/store///path".
    public static String toSlashCase( final String text ) {
        final StringBuilder buffer = new StringBuilder();

        for(int i=0; i<text.length(); i++){
            char ch = text.charAt(i);
            if(Character.isUpperCase(ch)){
                buffer.append(PATH_SEPARATOR); //all upper case become slash + lower case
            }else if(ch ==PATH_SEPARATOR){
                buffer.append(PATH_SEPARATOR);
            }
            buffer.append(Character.toLowerCase(ch));
        }

        return buffer.toString();
    }

    // The key size is measured from the first certificate's public key. A null or empty chain
    // throws an unchecked exception, and an unmeasurable key throws InvalidKeyException.
    public static FSTrustedKeyPair createKeyPairTrusted( final String name,
                                                         final Certificate[] chain,
                                                         final PrivateKey privateKey )
            throws InvalidKeyException, ValidationException {
        final FSTrustedKeyPair trustedKeyPair = new FSTrustedKeyPair();
        trustedKeyPair.setReferenceName(name);
        trustedKeyPair.setDisplayName(name);
        trustedKeyPair.setPrivateKey(privateKey);
        trustedKeyPair.setCertificateChain(chain);
        trustedKeyPair.setKeySize(getKeySize(chain[0].getPublicKey()));
        trustedKeyPair.setStatus(0);

        return trustedKeyPair;
    }

    // Unlike createKeyPairTrusted, this sets no status.
    public static FSTrustedX509Certificate createX509Trusted( final String name,
                                                              final X509Certificate certificate )
            throws InvalidKeyException, ValidationException {
        final FSTrustedX509Certificate trustedKeyPair = new FSTrustedX509Certificate();
        trustedKeyPair.setReferenceName(name);
        trustedKeyPair.setDisplayName(name);
        trustedKeyPair.setX509Certificate(certificate);
        trustedKeyPair.setKeySize(getKeySize(certificate.getPublicKey()));
        return trustedKeyPair;
    }

    /**
     * Checks that a certificate is suitable for client use.
     *
     * @param cert the certificate to check.
     * @throws CertificateException if the certificate is not suitable for client use.
     */
    public static void checkClientUsage(final X509Certificate cert)
            throws CertificateException {

        // The certificate must carry the digitalSignature key usage. Every extension handled by
        // this method is then removed from a copy of the critical set, and anything left over is
        // rejected in checkNoUnsupportedCritical.
        if (!KeyUsageEnum.checkKeyUsage(cert, KeyUsageEnum.DIGITAL_SIGNATURE))
            throw new CertificateException(LOGGING.getString("TR_KEYUSAGE_NO_SIGN"));

        final Set<String> criticalExtensionSet = criticalExtensionSet(cert);
        // Removing an OID that was not critical has no effect, so these removals are safe whether
        // or not the extension is present.
        criticalExtensionSet.remove(Oid.KEY_USAGE.getOidString());

        // Rejects a certificate whose extended key usage restricts it in a way that excludes TLS
        // client authentication.
        if (AuthorityKeyIds.isExtendedKeyUsageRestricted(cert, Oid.KEY_PURPOSE_CLIENT_AUTH))
            throw new CertificateException(LOGGING.getString("TR_EXTENDEDKEYUSAGE_NO_CLIENT_TLS"));
        criticalExtensionSet.remove(Oid.EXTENDED_KEY_USAGE.getOidString());

        // The Netscape certificate-type check uses argument 0 here and 1 in checkAuthType.
        if (AuthorityKeyIds.hasNetscapeCertType(cert, 0))
            throw new CertificateException(LOGGING.getString("TR_NSCT_NO_CLIENT_TLS"));
        criticalExtensionSet.remove(Oid.NETSCAPE_CERT_TYPE.getOidString());

        // Example: critical {keyUsage, basicConstraints, certificatePolicies} leaves
        // {certificatePolicies}, and the method throws.
        checkNoUnsupportedCritical(criticalExtensionSet);

    }

    // Returns a mutable copy, so the removals above do not touch the certificate's own set.
    // getCriticalExtensionOIDs returns null when the certificate has no extensions, and that case
    // becomes an empty set.
    private static Set<String> criticalExtensionSet(final X509Certificate cert) {
        final Set<String> rval;

        final Set<String> criticalExtensionOids = cert.getCriticalExtensionOIDs();
        if (criticalExtensionOids == null) {
            rval = new HashSet<>();
        } else {
            rval = new HashSet<>(criticalExtensionOids.size());
            rval.addAll(cert.getCriticalExtensionOIDs());
        }
        return rval;
    }

    /**
     * @param cert the certificate to check.
     * @param keyExchange a valid SSL keyExchange algorithm.
     * @throws CertificateException if the certificate is not suitable for the key exchange.
     */
    public static void checkAuthType(final X509Certificate cert,
                                     final String keyExchange)
            throws CertificateException {

        // The key-exchange name selects the required key-usage bit: "RSA" needs keyEncipherment;
        // DHE, ECDHE, RSA_EXPORT and UNKNOWN need digitalSignature; DH and ECDH need keyAgreement.
        // Any other name is rejected.
        if (ENCIPHERMENT_AUTH_TYPES.contains(keyExchange)) {
            if (!KeyUsageEnum.checkKeyUsage(cert, KeyUsageEnum.KEY_ENCIPHERMENT)) {
                throw new CertificateException(LOGGING.getString("TR_KEYUSAGE_NO_ENCIPHERMENT"));
            }
        } else if (SERVER_AUTH_TYPES.contains(keyExchange)) {
            if (!KeyUsageEnum.checkKeyUsage(cert, KeyUsageEnum.DIGITAL_SIGNATURE)) {
                throw new CertificateException(LOGGING.getString("TR_KEYUSAGE_NO_SIGN"));
            }
        } else if (KEY_AGREEMENT_AUTH_TYPES.contains(keyExchange)) {
            if (!KeyUsageEnum.checkKeyUsage(cert, KeyUsageEnum.KEY_AGREEMENT)) {
                throw new CertificateException(LOGGING.getString("TR_KEYUSAGE_NO_KEY_AGREEMENT"));
            }
        } else {
            throw new CertificateException(LOGGING.getString("TR_ENDENTITY_UNKNOWN_AUTHTYPE", new String[]{keyExchange}));
        }

        final Set<String> criticalExtensionSet = criticalExtensionSet(cert);
        criticalExtensionSet.remove(Oid.KEY_USAGE.getOidString());

        // Rejects a certificate whose extended key usage restricts it in a way that excludes TLS
        // server authentication.
        if (AuthorityKeyIds.isExtendedKeyUsageRestricted(cert, Oid.KEY_PURPOSE_SERVER_AUTH)) {
            throw new CertificateException(LOGGING.getString("TR_EXTENDEDKEYUSAGE_NO_SERVER_TLS"));
        }
        criticalExtensionSet.remove(Oid.EXTENDED_KEY_USAGE.getOidString());

        if (AuthorityKeyIds.hasNetscapeCertType(cert, 1)) {
            throw new CertificateException(LOGGING.getString("TR_NSCT_NO_SERVER_TLS"));
        }
        criticalExtensionSet.remove(Oid.NETSCAPE_CERT_TYPE.getOidString());

        // getSubjectAlternativeNames returns null when the extension is absent, which passes. A
        // present extension that decodes to an empty list fails. A parsing error propagates as a
        // CertificateException subclass.
        Collection<java.util.List<?>> subjectAlternativeNames = cert.getSubjectAlternativeNames();
        if(subjectAlternativeNames != null && subjectAlternativeNames.isEmpty())
            throw new CertificateException(LOGGING.getString("TR_NSCT_SAN_SERVER_TLS"));
        criticalExtensionSet.remove(Oid.SUBJECT_ALTERNATIVE_NAME.getOidString());

        checkNoUnsupportedCritical(criticalExtensionSet);
    }

    private static void checkNoUnsupportedCritical(final Set<String> criticalExtensionSet)
            throws CertificateException {
        // Basic constraints is always tolerated as critical, for both client and server checks.
        criticalExtensionSet.remove(Oid.BASIC_CONSTRAINTS.getOidString());

        if (!criticalExtensionSet.isEmpty()) {
            // The remaining OIDs are joined into the message so the caller can see which
            // extensions blocked the certificate.
            throw new CertificateException(LOGGING.getString("TR_UNSUPPORTED_CRITICAL_EXTENSIONS",
                    StringUtils.join((Object[]) criticalExtensionSet.toArray(new String[0]))));
        }
    }

    // Tries each of the eleven auth types and reports true at the first one that passes. Failures
    // are logged at finer, and the checks that do not depend on the type repeat on every try.
    private static boolean matchesAnyAuthType(final X509Certificate certificate) {

        for (final String authType : ALL_AUTH_TYPES) {
            try {
                checkAuthType(certificate, authType);
                return true;
            } catch (Exception nextException) {
                LOG.finer(nextException.getMessage(), nextException);
            }
        }

        return false;
    }

    // Boolean form of checkClientUsage: a rejection is logged at finer and reported as false.
    private static boolean checkClientCertificate(final X509Certificate certificate) {
        try {
            checkClientUsage(certificate);
            return true;
        } catch (Exception nextException) {
            LOG.finer(nextException.getMessage(), nextException);
        }

        return false;
    }

    /**
     * Check if keypair can be used to authenticate server
     *
     * @param fsTrustedKeyPair the keypair to check
     * @return true if it can be for server-side, false otherwise.
     */
    public static boolean isServerUsable(FSTrustedKeyPair fsTrustedKeyPair){
        // Tests the chain certificate that matches the private key against every supported key
        // exchange.
        return testCertificate(fsTrustedKeyPair, PKIKeyStoreUtils::matchesAnyAuthType);
    }

    /**
     * Check if keypair can be used to authenticate client
     *
     * @param fsTrustedKeyPair the keypair to check
     * @return true if it can be for client-side, false otherwise.
     */
    public static boolean isClientUsable(FSTrustedKeyPair fsTrustedKeyPair) {
        // Tests the chain certificate that matches the private key against the client-usage rules.
        return testCertificate(fsTrustedKeyPair, PKIKeyStoreUtils::checkClientCertificate);
    }

	// A null or empty chain, no certificate matching the key, or a certificate that is not X.509
	// all give false. A null private key makes findMatchingCertIndex throw
	// IllegalArgumentException, which is not caught here.
	private static boolean testCertificate( final FSTrustedKeyPair trustedKeyPair,
                                            final Function<X509Certificate, Boolean> testFunction ) {
        final Certificate[] certChain = trustedKeyPair.getCertificateChain();
        final boolean usable;

        if(certChain == null || certChain.length == 0){
            usable = false;
        }else{
            try {
                final int index = findMatchingCertIndex( certChain, trustedKeyPair.getPrivateKey() );
                final Certificate cert = certChain[index];
                final boolean suitable = cert instanceof X509Certificate && testFunction.apply((X509Certificate) cert);
                usable = suitable;
            } catch (CertificateException e) {
                return false;
            }
        }

		return usable;
	}

    public static CertificateMaterial exportCertificateMaterial(final FSTrustedCertificate trustedCertificate)
            throws GeneralSecurityException, IOException {
        // Builds the material with the handler for the platform's default keystore type.
        return KeyStoreHandlers.forType(KeyStore.getDefaultType())
                .createCertificateMaterial(trustedCertificate.getCertificate());
    }

	public static KeyPairMaterial exportKeyPairMaterial( final FSTrustedKeyPair fsTrustedKeyPair )
			throws GeneralSecurityException, IOException, CertGeneratorException {
        final String keyStoreType = KeyStore.getDefaultType();
        final PrivateKey privateKey = fsTrustedKeyPair.getPrivateKey();
        Certificate[] certificates = fsTrustedKeyPair.getCertificateChain();

        // As in storeTrustedEntries, a status-2 pair without a chain gets a placeholder chain
        // before export.
        if(certificates == null && fsTrustedKeyPair.getStatus() == 2)
            certificates = generateDummyChain(fsTrustedKeyPair);

        return KeyStoreHandlers.forType(keyStoreType).createKeyPairMaterial( privateKey, certificates );
	}

	public static void importCertificate( final byte[] p12Der,
                                          final String password,
                                          final FSTrustedCertificate trustedCertificate )
			throws GeneralSecurityException, IOException {
        // The stream parameter carries the supplied bytes together with
        // PKIManager.SECURITY_PASSWORD; the caller's password goes to KeyStoreUtil.loadKeyStore
        // separately.
        StreamLoadParameter slp = new StreamLoadParameter( p12Der, null, PKIManager.SECURITY_PASSWORD );
        KeyStore tempKs = KeyStoreUtil.loadKeyStore(password, slp);
        // If the alias is absent, getCertificate returns null, and null is then set on the
        // trusted.
        Certificate certificate = tempKs.getCertificate(CERTIFICATE_TYPE);
        trustedCertificate.setCertificate(certificate);
	}

	public static void importKeyPair( final byte[] p12Der, final String password, final FSTrustedKeyPair trustedKeyPair )
			throws GeneralSecurityException, IOException {
        StreamLoadParameter slp = new StreamLoadParameter( p12Der, null, PKIManager.SECURITY_PASSWORD );
        KeyStore tempKs = KeyStoreUtil.loadKeyStore(password, slp);
        // The key is recovered with PKIManager.KEYSTORE_PASSWORD, not with the caller's password.
        // The chain is read from the same alias.
        Key key = KeyStoreUtil.recoverKey(tempKs, KEYPAIR_TYPE, PKIManager.KEYSTORE_PASSWORD);
        trustedKeyPair.setPrivateKey((PrivateKey) key);
        Certificate[] chain = tempKs.getCertificateChain(KEYPAIR_TYPE);
        trustedKeyPair.setCertificateChain(chain);
	}

    public static void validateExistingEntry(final FSTrusted trusted,
                                             final KeyStore keyStore,
                                             final char[] password,
                                             final boolean jksMode)
            throws ValidationException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, InvalidKeyException {
        // Nothing is checked when the reference name resolves to no existing alias; the method
        // simply returns.
        final String alias = KeyStoreUtil.resolveAlias( keyStore, trusted.getReferenceName(), true );
        if ( KeyStoreUtil.hasAlias(alias, keyStore) ) {
            if ( trusted instanceof FSTrustedKeyPair ) {
                FSTrustedKeyPair keyPair = (FSTrustedKeyPair) trusted;
                // In JKS mode only the private key is compared, because the chain is passed as
                // null.
                if ( !KeyStoreUtil.keyMatchesEntry(keyPair.getPrivateKey(), jksMode ? null : keyPair.getCertificateChain(), alias, keyStore, password) ) {
                    throw new ValidationException( LOGGING.getString("PU_EXISTING_KEY_MATERIAL_ENTRY", new String[]{alias}) );
                }
            } else if ( trusted instanceof FSTrustedCertificate ) {
                FSTrustedCertificate certificate = (FSTrustedCertificate) trusted;
                if ( !KeyStoreUtil.certificateMatchesEntry(certificate.getCertificate(), alias, keyStore) ) {
                    throw new ValidationException( LOGGING.getString("PU_EXISTING_KEY_MATERIAL_ENTRY", new String[]{alias}) );
                }
            } else {
                throw new IllegalStateException("Unknown FSTrusted type: " + LogUtils.className(trusted.getClass()));
            }
        }
    }

    // Maps a GeneralName tag to its name, for example 2 to "dNSName" and 7 to "iPAddress". Tags
    // outside 0–8 give null.
    private static String getGeneralNameType( int typeId ) {
        String type = null;
        if(typeId >= 0 && typeId < GENERAL_NAME_TYPES.length){
            type = GENERAL_NAME_TYPES[typeId];
        }
        return type;
    }

    /**
     * Returns the value of a certificate attribute.  The attribute is selected either by an {@link Oid}
     * string, or by one of the names in {@link #ATTRIBUTE_NAMES}.
     *
     * @param cert the certificate being selected.
     * @param oid the OID or attribute name of the field to be selected
     *
     * @return a String containing the value of the selected field.
     */
    public static String getCertificateAttribute(final X509Certificate cert, final String oid) {
        final String string;

        // A string in OID form selects an extension value; anything else is treated as one of the
        // attribute names.
        if (Oid.isOid(oid)) {
            string = AuthorityKeyIds.getExtensionValueString(cert, oid);
        } else {
            // Lower-casing makes names case-insensitive. An unknown name throws
            // IllegalArgumentException.
            switch (oid.toLowerCase()) {
                case VERSION_ATTRIBUTE:
                    // getVersion is one-based, so a v3 certificate gives "3".
                    string = Integer.toString(cert.getVersion());
                    break;

                case SERIAL_NUMBER_ATTRIBUTE:
                    string = HexUtils.toSignedHex(cert.getSerialNumber());
                    break;

                case ISSUER_ATTRIBUTE:
                    string = CertificateUtils.getIssuerDn(cert);
                    break;

                case CN_ISSUER_ATTRIBUTE:
                    string = CertificateUtils.getIssuerRfc2253(cert);
                    break;

                case SUBJECT_ATTRIBUTE:
                    string = CertificateUtils.getSubjectDn(cert);
                    break;

                case CN_SUBJECT_ATTRIBUTE:
                    string = CertificateUtils.getSubjectRfc2253(cert);
                    break;

                case VALIDITY_ATTRIBUTE:
                    // The FULL date style uses the JVM's default locale and time zone, so the text
                    // differs between machines.
                    final DateFormat df = DateFormat.getDateInstance(DateFormat.FULL);
                    string = df.format(cert.getNotBefore()) + " - " + df.format(cert.getNotAfter());
                    break;

                default:
                    throw new IllegalArgumentException("Unsupported X.509 attribute name: " + oid);
            }
        }

        return string;
    }

    // Each entry is [Integer tag, value]. Byte-array values are hex-encoded, and other values use
    // toString. Example: [2, "host.example"] gives "dNSName: host.example", while an unknown tag
    // prints as "null: …".
    public static String[] formatGeneralNames ( final Collection<List<?>> altnames ) {
        List<String> formatted = new ArrayList<>(altnames.size());
        for ( List<?> altname : altnames ) {
            Object value;
            
            // An empty entry list yields the type null and the value "", giving "null: ".
            Object oType = !altname.isEmpty() ? altname.get( 0 ) : null;
            String type = oType instanceof Integer ? getGeneralNameType((Integer)oType) : null;

            value = altname.size() > 1 ? altname.get( 1 ) : null;
            String stringValue;

            if ( value instanceof byte[] ) {
                stringValue = HexCodec.encodeHex((byte[]) value);
            } else {
                stringValue = value == null ? "" : value.toString() ;
            }

            formatted.add( type + ": " + stringValue );
        }

        return formatted.toArray( new String[0] );
    }

    /**
     * Formats a digest of the certificate data, suitable for display and comparison.
     * 
     * @param certificate the certificate to digest.
     * @param algorithm the digest algorithm to use.
     * @return the hex encoded digest of the certificate, or an error message if it cannot be computed
     */
    public static String formatCertificateHash( final X509Certificate certificate, final String algorithm) {
        final String hash;
        try {
            // Passes " " and 2 to DigestFormatter.format.
            hash = DigestFormatter.format( certificate, algorithm, " ", 2 );
        } catch (NoSuchAlgorithmException e) {
            // Errors come back as ordinary strings rather than exceptions, so a caller cannot tell
            // an error from a digest by type.
            return "Unknown algorithm: " + algorithm;
        } catch (CertificateEncodingException e) {
            return e.getMessage();
        }
        return hash;
    }

    // For each key pair in the array, finds the array's certificates that appear in its chain and
    // tries to create a CA group named after the pair. A failure for one pair is logged at finer
    // and the loop continues.
    public static void createSignerGroups( final FSTrusted[] fsTrusted ) {
        final PKIManager pkiManager = PKIManager.getInstance();
        for(FSTrusted trusted : fsTrusted){
            if(trusted instanceof FSTrustedKeyPair){
                FSTrustedKeyPair keyPair = (FSTrustedKeyPair) trusted;
                try{
                    ArrayList<FSTrustedCertificate> containing = PKIKeyStoreUtils.findTrustedCertificates(keyPair, fsTrusted);
                    createSignerGroup( keyPair.getReferenceName(), pkiManager, containing );
                }catch(Exception ex) {
                    LOG.finer("Could not create signer group for " + keyPair.toString(), ex);
                }
            }
        }
    }

    public static void createSignerGroup( final String referenceName,
                                              final PKIManager manager,
                                              final List<FSTrustedCertificate> containing)
            throws ManagerException {
        // A group is created only when at least one contained FSTrustedX509Certificate is
        // self-signed.
        if ( hasImportableCertificate( containing ) ) {
            // The group references every contained certificate that is either a CA or self-signed,
            // in list order.
            String refNames[] = collectCaReferenceNames( containing );
            try{
                CAGroup caGroup = new CAGroup();
                try {
                    caGroup.setReferenceName( referenceName );
                    caGroup.setDisplayName( referenceName );
                } catch (ValidationException e) {
                    // Invalid names become the unchecked IllegalArgumentException, which is not
                    // caught by the PKIManagerException handler below.
                    throw new IllegalArgumentException(e.getMessage());
                }
                caGroup.setFSTrustedX509CertificateReferenceNames( refNames );
                manager.addCAGroup( caGroup );
            }catch(PKIManagerException ex){
                // A manager rejection is logged as a warning. Other ManagerException types
                // propagate to the caller.
                LOG.warning("WA_CERT_IMPORT_CREATE_SIGNER_GROUP_ERROR", referenceName, ex);
            }
        }
    }

    private static boolean hasImportableCertificate( final List<? extends FSTrusted> fsTrusteds ) {
        return fsTrusteds.stream().anyMatch(PKIKeyStoreUtils::isSelfSignedTrusted);
    }

    private static boolean isSelfSignedTrusted( final FSTrusted fsTrusteds ) {
        boolean selfSigned = false;

        // Only the X.509 subtype can count; a plain FSTrustedCertificate always gives false.
        if ( fsTrusteds instanceof FSTrustedX509Certificate )  {
            FSTrustedX509Certificate tc = (FSTrustedX509Certificate) fsTrusteds;
            final X509Certificate x509Certificate = tc.getX509Certificate();
            selfSigned = isSelfSigned( x509Certificate );
        }

        return selfSigned;
    }

    /**
     * Parse the JKS keystore entries from given data with a password
     * 
     * @param jksData the JKS file in byte array format 
     * @param keystorePassword the keystore password
     * @return the list of JKS entries in the key
     * @throws PKIImporterException if error occurs during load for example.
     */
    public static List<JksEntry> parseJksEntries(byte[] jksData, String keystorePassword) 
            throws PKIImporterException {

        // A null password throws IllegalArgumentException. Any failure while loading is wrapped in
        // PKIImporterException.
        if(keystorePassword== null){
            throw new IllegalArgumentException("KeyStore password cannot be null");
        }
        KeyStore jks;
        Enumeration<String> aliases;
        try{
            try (ByteArrayInputStream bais = new ByteArrayInputStream(jksData)) {
                jks = KeyStore.getInstance("JKS");
                jks.load(bais, keystorePassword.toCharArray() );
                aliases = jks.aliases();
            }
        }catch(Exception ex){
            throw new PKIImporterException(ex);
        }
        List<JksEntry> entries = new ArrayList<>();
        // Key entries are read without recovering the key, so no key password is needed. Every
        // other entry is treated as a certificate.
        while(aliases.hasMoreElements()){
            String alias = aliases.nextElement();
            try{
                final JksEntry jksEntry;

                if(jks.isKeyEntry(alias)){
                    jksEntry = createJksEntry(alias, "Key Entry");
                    Certificate[] chain = jks.getCertificateChain(alias);
                    // The chain is re-parsed into X509Certificate objects using the default
                    // provider.
                    jksEntry.setCertificateChain( toX509Certificates( chain,
                            (String)null ) );
                }else {
                    // the same as certificate
                    Certificate certificate = jks.getCertificate(alias);
                    // A certificate whose fingerprint matches an entry already collected is
                    // skipped with a warning. Key entries are not checked this way.
                    if (isDuplicateCertificate(entries, certificate)){
                        LOG.warning("PI_COULD_NOT_IMPORT_DUPLICATE_JKS_CERT",
                                new String[]{alias});
                        continue;
                    }
                    jksEntry = createJksEntry(alias, "Certificate");
                    jksEntry.setCertificate(certificate);
                }
                entries.add(jksEntry);
            }catch(Exception ex){
                // A failure on one alias is logged and that alias is skipped; the remaining
                // aliases are still parsed.
                LOG.warning("PI_COULD_NOT_IMPORT_JKS_ENTRY",
                        new String[]{alias}, ex);
            }
        }
        return entries;
    }

    private static JksEntry createJksEntry( final String alias, final String keyType ) {
        final JksEntry jksEntry = new JksEntry();
        jksEntry.setAlias(alias);
        jksEntry.setKeyType(keyType);
        return jksEntry;
    }

    public static boolean isDuplicateCertificate( final List<JksEntry> jksEntries,
                                                  final Certificate certificate )
            throws CertificateEncodingException {
        // Fingerprints are computed from the DER encoding with JksEntry.calculateFingerprint and
        // compared as strings.
        final byte[] encoded = certificate.getEncoded();
        final String fingerprint = JksEntry.calculateFingerprint(encoded);
        return jksEntries.stream().anyMatch( jksEntry -> jksEntry.getFingerprint().equals(fingerprint) );
    }

    private static String[] collectCaReferenceNames( final List<FSTrustedCertificate> containing ) {
        return containing.stream()
                .filter(cert -> {
                    X509Certificate x509Certificate = (X509Certificate)cert.getCertificate();
                    return isCa(x509Certificate) || isSelfSigned(x509Certificate);
                })
                .map(FSTrusted::getReferenceName)
                .toArray(String[]::new);
    }

    /**
     * <p>Checks whether the collection contains a certificate with the
     * same subject and issuer as cert.</p>
     *
     * @param collection the certificates to search
     * @param cert the certificate to check for equivalence.
     * @return true if cert is equivalent to an item in the collection.
     */
    public static boolean containsEquivalentCertificate( final Collection<Certificate> collection,
                                                         final Certificate cert) {

        // Two certificates count as equivalent when both subject and issuer match; keys and serial
        // numbers are ignored. A renewed certificate with the same names therefore matches. A
        // non-X.509 certificate gives false.
        if (cert instanceof X509Certificate) {
            final X509Certificate x509 = (X509Certificate) cert;

            for (final Certificate certificate : collection) {
                final X509Certificate anchor = (X509Certificate) certificate;

                if ( x509.getSubjectX500Principal().equals(anchor.getSubjectX500Principal()) &&
                     x509.getIssuerX500Principal().equals(anchor.getIssuerX500Principal())) {
                     return true;
                }
            }
        }

        return false;
    }

    public static FSTrustedKeyPair findKeyPairForCertificate( final String certAlias ) throws InvalidKeyException {
        final PKIManager pkiManager = PKIManager.getInstance();

        // Looks up the X.509 trusted by alias; if none exists, the method returns null.
        FSTrustedX509Certificate trustedCert = pkiManager.getFSTrustedX509Certificate(certAlias);

        if(trustedCert != null){
            final PublicKey certPub = trustedCert.getX509Certificate().getPublicKey();
            // The first key pair whose private key passes keysMatch is returned. An
            // InvalidKeyException from any pair stops the search and propagates.
            for(FSTrustedKeyPair keypair : pkiManager.getFSTrustedKeyPairs()){
                final PrivateKey privateKey = keypair.getPrivateKey();
                if(keysMatch(certPub, privateKey)){
                    return keypair;
                }
            }
        }

        return null;
    }

    public static String findTrustedReferenceName( final X509Certificate certificate ) {
        // The first certificate equal by encoded form wins; if none matches, the result is null.
        for(FSTrustedX509Certificate trustedCert : PKIManager.getInstance().getFSTrustedX509Certificates()){
            if(trustedCert.getX509Certificate().equals(certificate)){
                return trustedCert.getReferenceName();
            }
        }
        return null;
    }

    public static String addCertificateAsTrusted( final X509Certificate certificate,  final String name )
            throws ManagerException, MultiFieldValidationException, CertificateEncodingException {
        final PKIManager pkiManager = PKIManager.getInstance();
        // The certificate is turned into PEM text, whose ASCII bytes are handed to the CRL
        // manager's importCertificates.
        String pem = encodeCertificatePem(certificate);
        // Derives a name from the requested one that is unique among FSTrustedX509Certificate
        // objects; that name is returned to the caller.
        String alias = ManagedObjectSupport.generateUniqueName(FSTrustedX509Certificate.class, name, true);
        final FSTrustedCertificate[] certificates = pkiManager.getCrlManager().importCertificates(alias, pem.getBytes());
        // The importer may return several certificates; each one is added to the manager.
        for (FSTrustedCertificate cert: certificates){
            pkiManager.addFSTrustedCertificate(cert);
        }
        return alias;
    }
}

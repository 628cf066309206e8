/*
 * Issues, signs and reissues X.509 certificates with BouncyCastle, and builds proxy key pairs that
 * carry a copy of a remote server's certificate. issueCertificate validates its inputs, resolves
 * the issuer name and hands off to buildSignedCertificate, which adds basic constraints, an
 * authority key identifier and caller extensions before signing with the issuer's private key.
 * reissueCertificate and reissueChain copy an existing certificate's subject, serial, validity and
 * copyable extensions onto a new public key under a new issuer. getProxyKeyPair applies that copy
 * to a certificate fetched from a backend and caches the result per termination policy and address
 * for a day. All signing borrows a SecureRandom from the shared pool and returns it in a finally
 * block, and buildInitiationPolicy derives outbound SSL settings from listener, virtual directory
 * and remote policies.
 */
package com.ralreza.server.security.pki;

import com.ralreza.server.ErrorContext;
import com.ralreza.server.MultiFieldValidationException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.listener.http.HttpRemotePolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.security.CertificateUtils;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SslInitiationPolicy;
import com.ralreza.server.security.SslTerminationPolicy;
import com.ralreza.server.security.SslUtils;
import com.ralreza.server.security.crypto.CryptoManager;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.ExpiringCache;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.WebUtils;

import cryptix.jce.util.SecureRandomPool;

import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.mortbay.util.InetAddrPort;

/**
 * This class is responsible for generating certificates from trusted
 * certificates.
 */
public final class CertificateGenerator {
    /**
     * Name suffix used when no certificate import alias is specified.
     */
    static final String CERT_SUFFIX = "_cert";
    /**
     * Size argument passed to the proxy key-pair cache below.
     */
    private static final int CACHE_SIZE = 100000;
    /**
     * Extension OID placed among the non-copyable ones, so a reissued certificate never carries it
     * over from the original.
     */
    private static final String PROXY_CERT_OID = "1.3.6.1.4.1.11129.2.4.2";
    /**
     * Maps "terminationPolicyRef/host:port" keys from proxyCacheKey to reissued proxy pairs;
     * getProxyKeyPair stores every entry with its own one-day expiry, and a miss triggers a fresh
     * network fetch and reissue.
     */
    private static final ExpiringCache<String, FSTrustedKeyPair> proxyKeyPairCache =
            new ExpiringCache<>("proxyKeyPairs", CACHE_SIZE, 2L);
    /**
     * Shared pool of SecureRandom instances. Every method here that borrows one returns it in a
     * finally block, so failed signatures do not drain the pool.
     */
    static final SecureRandomPool randomPool = CryptoManager.getInstance().createSecureRandomPool();
    /**
     * Dotted OID strings whose extensions are dropped when a certificate is copied for reissue. It
     * is filled once in the static block and read only through isCopyableExtension.
     */
    private static final Set<String> nonCopyableOids = new HashSet<>();
    /**
     * Audit logger; used when a copied extension fails to encode.
     */
    private static final TypedLogger certLogger = LoggingManager.getInstance().getAuditLogger();
    /**
     * System logger for the proxy certificate path. Every message is guarded by isFineEnabled, so
     * nothing is formatted unless fine logging is on.
     */
    private static final TypedLogger proxyLogger = LoggingManager.getInstance().getSystemLogger();

    /*
     * Customized list of extensions that will result in issues if copied when reissued. These
     * extensions are usually the ones that have information about the reissuer (or other CAs
     * upstream).
     */
    static {
        CertificateGenerator.nonCopyableOids.add(Extension.issuerAlternativeName.getId());
        CertificateGenerator.nonCopyableOids.add(Extension.cRLDistributionPoints.getId());
        CertificateGenerator.nonCopyableOids.add(Extension.freshestCRL.getId());
        CertificateGenerator.nonCopyableOids.add(Extension.authorityInfoAccess.getId());
        // Listing the authority key identifier here matters: copyCertificateBuilder adds its own
        // from the new signer, and also copying the original's would put the same OID into the
        // builder twice.
        CertificateGenerator.nonCopyableOids.add(Extension.authorityKeyIdentifier.getId());
        CertificateGenerator.nonCopyableOids.add(Extension.subjectInfoAccess.getId());
        CertificateGenerator.nonCopyableOids.add(CertificateGenerator.PROXY_CERT_OID);
    }

    /**
     * No instances; every member is static.
     */
    private CertificateGenerator() {
    }

    /**
     * Get suggested certificate name for the given key pair.
     *
     * @param keyPair the key pair.
     * @return the suggested name.
     */
    public static final String certNameFor(final FSTrustedKeyPair keyPair) {
        // Example: display name "Web Server" gives "Web_Server_cert".
        final String name = keyPair.getDisplayName();
        return CertificateGenerator.toCertName(name);
    }

    /**
     * Replace spaces with underscores and append _cert to the end of the key pair name to create a
     * certificate name.
     */
    public static final String toCertName(final String name) {
        final StringBuilder buf = new StringBuilder();
        // Only the space character is replaced; tabs and other whitespace pass through unchanged,
        // and a null name throws NullPointerException here.
        buf.append(name.replace(' ', '_'));
        buf.append(CertificateGenerator.CERT_SUFFIX);
        return buf.toString();
    }

    /**
     * Get the certificates from the given address.
     *
     * @param host    the host to connect to.
     * @param port    the port to connect to.
     * @param initPol the ssl initiation to use for connection.
     * @return the certificates retrieved from the remote server.
     * @throws IOException if the certificates cannot be obtained.
     */
    public static Certificate[] fetchServerCertificates(final String host,
                                                        final int port,
                                                        final SslInitiationPolicy initPol) throws IOException {
        // The URL is only host and port with no path, because only the handshake's peer chain is
        // wanted.
        final URL url = new URL("https://" + host + ":" + port);
        final HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        final SslInitiationPolicy sslInitiationPolicy = initPol;
        // Settings must be applied before connect, since the TLS handshake runs during connect and
        // uses them.
        SslUtils.applySslSettings(conn, sslInitiationPolicy);
        conn.connect();
        // Returns the chain the peer sent during the handshake. Nothing here checks it beyond what
        // the applied policy enforces during connect.
        return conn.getServerCertificates();
    }

    /**
     * Issue a new certificate for the public key of the subject key pair, signed with the private key of
     * the issuer key pair.
     * <p>
     * If both key pairs are equal the certificate is self-signed and the subject principal is also used as
     * issuer. Otherwise the issuer is taken from the first certificate of the issuer's chain; if there is
     * no such certificate, an exception will be thrown.
     *
     * @param proposedAlias    the proposed alias.
     * @param issuerCertPair   the key pair of the issuer.
     * @param sigAlgorithm     the algorithm to use for the signature.
     * @param subjectKeyPair   the key pair to get the public key from.
     * @param subjectPrincipal the X500Principal of the subject.
     * @param begin            the begin date.
     * @param end              the end date.
     * @param encodedExts      the encoded extensions.
     * @return The signed certificate.
     * @throws CertGeneratorException        if there is an error preventing the generation of the certificate.
     * @throws MultiFieldValidationException if the proposed alias is invalid.
     */
    public static FSTrustedX509Certificate issueCertificate(final String proposedAlias,
                                                            final FSTrustedKeyPair issuerCertPair,
                                                            final String sigAlgorithm,
                                                            final FSTrustedKeyPair subjectKeyPair,
                                                            final X500Principal subjectPrincipal,
                                                            final Date begin,
                                                            final Date end,
                                                            final Extensions encodedExts) throws CertGeneratorException, MultiFieldValidationException {
        // Library failures and runtime exceptions are wrapped into CertGeneratorException. These
        // include the IllegalArgumentException for reversed dates and the one
        // buildSignedCertificate throws for a rejected alias.
        try {
            // Alias problems go into this list rather than being thrown, and the list is handed to
            // WebUtils.addContextErrors after the other checks.
            final ArrayList<ErrorContext> errors = new ArrayList<>();
            // A null alias skips validation, and buildSignedCertificate then derives the alias
            // from the issuer's reference name.
            if (proposedAlias != null) {
                FSKeyGenerator.validateAlias(proposedAlias, errors);
            }
            // Only the subject pair goes through validateKeyPair; the issuer pair is not passed to
            // it.
            CertificateGenerator.validateKeyPair(subjectKeyPair);
            CertificateGenerator.validateSubject(subjectPrincipal);
            CertificateGenerator.validateBeginDate(begin);
            CertificateGenerator.validateEndDate(end);
            // Equal dates pass and give a zero-length validity period. A begin one second after
            // end throws, and the catch below wraps that throw.
            if (begin.compareTo(end) > 0) {
                throw new IllegalArgumentException("Begin date must be before end date");
            }
            WebUtils.addContextErrors(errors);
            final X500Principal issuerPrincipal;
            // Deep-equal pairs mean a self-signed certificate, so issuer and subject names match.
            // buildSignedCertificate then also sees equal public keys and marks the certificate as
            // a CA with path length 0.
            if (DeepObjects.deepEquals(issuerCertPair, subjectKeyPair)) {
                // This certificate is self-signed
                issuerPrincipal = subjectPrincipal;
            } else {
                // Otherwise the issuer name is the subject of the first certificate in the
                // issuer's chain.
                final Certificate[] issuerChain = issuerCertPair.getCertificateChain();
                X509Certificate issuerCert = null;

                // A null or empty chain, or a first entry that is not X.509, leaves issuerCert
                // null.
                if (issuerChain != null && issuerChain.length > 0) {
                    final Certificate c = issuerChain[0];
                    if (c instanceof X509Certificate) {
                        issuerCert = (X509Certificate) c;
                    }
                }

                if (issuerCert == null) {
                    throw new CertGeneratorException("Issuer certificate unavailable.");
                }
                issuerPrincipal = issuerCert.getSubjectX500Principal();
            }

            // Only the subject's public key goes into the certificate; its private key is checked
            // by validateKeyPair but never signs anything.
            final PublicKey publicKey = subjectKeyPair.getPublicKey();

            return CertificateGenerator.buildSignedCertificate(proposedAlias, issuerCertPair, sigAlgorithm, issuerPrincipal, publicKey, subjectPrincipal, begin, end, encodedExts);
        } catch (final NoSuchAlgorithmException | OperatorCreationException | IOException | NoSuchProviderException | InvalidKeyException | RuntimeException | CertificateException e) {
            throw new CertGeneratorException(e);
        }

    }

    /**
     * Build the certificate for the given public key and sign it with the private key of the issuer pair.
     *
     * @param proposedAlias    the alias of the new certificate, or null to derive it from the issuer pair.
     * @param issuerPair       the pair of the issuer.
     * @param sigAlgorithm     the algorithm to use for the signature.
     * @param issuerPrincipal  the x500 principal of the issuer.
     * @param publicKey        the public key of the subject.
     * @param subjectPrincipal the subject's x500 principal.
     * @param begin            the begin date.
     * @param end              the end date.
     * @param encodedExts      additional extensions; basic constraints and authority key identifier are skipped.
     * @return the new certificate.
     */
    public static FSTrustedX509Certificate buildSignedCertificate(final String proposedAlias,
                                                                  final FSTrustedKeyPair issuerPair,
                                                                  final String sigAlgorithm,
                                                                  final X500Principal issuerPrincipal,
                                                                  final PublicKey publicKey,
                                                                  final X500Principal subjectPrincipal,
                                                                  final Date begin,
                                                                  final Date end,
                                                                  final Extensions encodedExts) throws NoSuchAlgorithmException, OperatorCreationException, CertificateException, NoSuchProviderException, IOException, InvalidKeyException {

        // The serial comes from the random serial generator, which is given the issuer principal.
        final BigInteger serial = SerialNumberGenerator.RANDOM.generateX509CertificateSerialNumber(issuerPrincipal);

        // Names and dates go in as passed; nothing here limits the validity to the issuer's own
        // validity period.
        final JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuerPrincipal, serial, begin, end,
                subjectPrincipal, publicKey);

        final BasicConstraints basicConstraints;
        final AuthorityKeyIdentifier aki;

        // A certificate for the issuer's own key is a CA with path length 0
        if (Objects.equals(issuerPair.getPublicKey(), publicKey)) {
            // Path length 0 lets this certificate sign end-entity certificates but no further CAs.
            // No authority key identifier is added in this branch.
            basicConstraints = new BasicConstraints(0);
            aki = null;
        } else {
            // Any other subject key yields an end-entity certificate. Its authority key identifier
            // is derived from the issuer's first chain certificate when the chain has one;
            // otherwise it is left out.
            basicConstraints = new BasicConstraints(false);
            final Certificate[] issuerChain = issuerPair.getCertificateChain();
            if (issuerChain != null && issuerChain.length > 0) {
                aki = AuthorityKeyIds.createAuthorityKeyIdentifier((X509Certificate) issuerChain[0]);
            } else {
                aki = null;
            }
        }

        // Basic constraints is always added, marked critical, before any caller extensions.
        builder.addExtension(Extension.basicConstraints, true, basicConstraints);
        if (aki != null) {
            builder.addExtension(Extension.authorityKeyIdentifier, false, aki);
        }

        // Caller extensions keep their own criticality. Basic constraints and authority key
        // identifier are skipped because they were set above, and the builder rejects a second
        // extension with the same OID.
        if (encodedExts != null) {
            final Enumeration<ASN1ObjectIdentifier> oids = encodedExts.oids();
            while (oids.hasMoreElements()) {
                final ASN1ObjectIdentifier nextOid = oids.nextElement();
                if (!Extension.basicConstraints.equals(nextOid)) {
                    if (!Extension.authorityKeyIdentifier.equals(nextOid)) {
                        final Extension ext = encodedExts.getExtension(nextOid);
                        // Re-added from its parsed ASN.1 value under the same OID.
                        builder.addExtension(nextOid, ext.isCritical(), ext.getParsedValue());
                    }
                }
            }
        }

        // The signature name handed to the signer is what CryptoManager derives from the requested
        // algorithm together with the issuer's private key.
        final String alg = CryptoManager.getSignatureAlgorithm(sigAlgorithm, issuerPair.getPrivateKey());

        // Borrowed before the try; the finally returns it even if signer creation, building or
        // parsing fails.
        final SecureRandom rnd = CertificateGenerator.randomPool.getSecureRandom();

        try {
            final ContentSigner signer = CertificateGenerator.createContentSignerWithRandom(issuerPair.getPrivateKey(),
                    alg, rnd);
            // Signs the certificate body with the issuer's private key; the result is not verified
            // against the issuer's public key here.
            final X509CertificateHolder signTheCert = builder.build(signer);

            // Re-parses the signed DER encoding into a JCA X509Certificate. One encoded input
            // yields a one-element array.
            final X509Certificate x509cert = PKIKeyStoreUtils.toX509Certificates(new byte[][]{
                    signTheCert.getEncoded()
            }, null)[0];
            final FSTrustedX509Certificate result = new FSTrustedX509Certificate();
            String localAlias = proposedAlias;
            if (localAlias == null) {
                /*
                 * If null is passed in, then fall back to the ISSUER's alias.
                 */
                localAlias = issuerPair.getReferenceName() + CertificateGenerator.CERT_SUFFIX;
            }
            try {
                // The same alias serves as reference and display name. A ValidationException
                // becomes an IllegalArgumentException, which issueCertificate in turn wraps as
                // CertGeneratorException.
                result.setReferenceName(localAlias);
                result.setDisplayName(localAlias);
            } catch (final ValidationException e) {
                throw new IllegalArgumentException(e.getMessage());
            }
            // Key size is taken from the subject's public key, not the issuer's.
            result.setKeySize(PKIKeyStoreUtils.getKeySize(publicKey));
            result.setX509Certificate(x509cert);
            result.setStatus(0);
            return result;
        } finally {
            CertificateGenerator.randomPool.freeSecureRandom(rnd);
        }
    }

    /**
     * Validate the given key pair.
     *
     * @param keyPair the key pair.
     * @throws CertGeneratorException if the key pair content is not supported.
     */
    static void validateKeyPair(final FSTrustedKeyPair keyPair) throws CertGeneratorException {
        // Checks run in this order: null pair, null private key, private algorithm, null public
        // key, public algorithm, matching algorithms. The first failure decides the message.
        if (keyPair == null) {
            throw new CertGeneratorException(ResourceBundleWrapper.LOGGING.getString("CG_KEYPAIR_NULL"));
        }
        final PrivateKey privateKey = keyPair.getPrivateKey();
        final PublicKey publicKey = keyPair.getPublicKey();
        if (privateKey == null) {
            throw new CertGeneratorException(ResourceBundleWrapper.LOGGING.getString("CG_PRIVATEKEY_NULL"));
        }
        final String privKeyAlg = privateKey.getAlgorithm();
        // Names are compared case-sensitively with RSA, DSA and EC, exactly as the key reports
        // them.
        if (!privKeyAlg.equals("RSA")
                && !privKeyAlg.equals("DSA")
                && !privKeyAlg.equals("EC")) {
            throw new CertGeneratorException(ResourceBundleWrapper.LOGGING.getString(
                    "CG_PRIVATEKEY_USES_UNRECOGNIZED_ALG", new Object[]{privKeyAlg}));
        }
        if (publicKey == null) {
            throw new CertGeneratorException(ResourceBundleWrapper.LOGGING.getString("CG_PUBLICKEY_NULL"));
        }
        final String pubKeyAlg = publicKey.getAlgorithm();
        if (!pubKeyAlg.equals("RSA")
                && !pubKeyAlg.equals("DSA")
                && !pubKeyAlg.equals("EC")) {
            throw new CertGeneratorException(ResourceBundleWrapper.LOGGING.getString(
                    "CG_PUBLICKEY_USES_UNRECOGNIZED_ALG", new Object[]{pubKeyAlg}));
        }
        /*
         * Both keys are required to use the same algorithm.
         */
        if (!privKeyAlg.equals(pubKeyAlg)) {
            // Example: an RSA private key with an EC public key passes both single-key checks but
            // fails here.
            throw new CertGeneratorException(ResourceBundleWrapper.LOGGING.getString("CG_KEY_ALGS_DO_NOT_MATCH",
                    new Object[]{privKeyAlg, pubKeyAlg}));
        }
    }

    /**
     * Validate the given x500 principal.
     *
     * @throws CertGeneratorException if the x500 principal is null.
     */
    static void validateSubject(final X500Principal x500Principal) throws CertGeneratorException {
        if (x500Principal == null) {
            throw new CertGeneratorException(ResourceBundleWrapper.LOGGING.getString("CG_SUBJECT_NULL"));
        }
    }

    /**
     * Verify begin date is not null.
     *
     * @param begin the begin date.
     * @throws CertGeneratorException if the begin date is null.
     */
    private static void validateBeginDate(final Date begin) throws CertGeneratorException {
        // issueCertificate relies on this check and the end-date check before calling compareTo,
        // which would throw NullPointerException on a null date.
        if (begin == null) {
            throw new CertGeneratorException(ResourceBundleWrapper.LOGGING.getString("CG_BEGINDATE_NULL"));
        }
    }

    /**
     * Verify end date is not null.
     *
     * @param end the end date.
     * @throws CertGeneratorException if the end date is null.
     */
    private static void validateEndDate(final Date end) throws CertGeneratorException {
        if (end == null) {
            throw new CertGeneratorException(ResourceBundleWrapper.LOGGING.getString("CG_ENDDATE_NULL"));
        }
    }

    /**
     * Re-sign the certificate chain with a new key pair.
     */
    public static final List<Certificate> reissueChain(final Certificate[] certs,
                                                       final FSTrustedKeyPair signKeyPair) throws NoSuchAlgorithmException,
            OperatorCreationException,
            CertificateException,
            NoSuchProviderException,
            IOException {
        // Output order matches input order, with one reissued certificate per input certificate.
        final List<Certificate> lst = new ArrayList<>();
        // Every certificate in the chain receives the signer's public key, so all entries of the
        // result carry the same key.
        final PublicKey publicKey = signKeyPair.getPublicKey();

        for (final Certificate cert : certs) {
            // Each certificate is passed as its own issuer certificate. The copy's issuer name and
            // authority key identifier therefore come from that certificate's own subject and
            // subject key identifier.
            final Certificate replaced = CertificateGenerator.reissueCertificate(cert, publicKey, signKeyPair, cert);
            lst.add(replaced);
        }
        return lst;
    }

    /**
     * Rebuild the certificate using the original cert and the given key.
     *
     * @param cert        the original certificate.
     * @param publicKey   the public key of the new certificate.
     * @param signKeyPair the key pair holding the signing private key.
     * @param issuerCert  the issuer certificate.
     * @return the new rebuilt certificate.
     */
    public static Certificate reissueCertificate(final Certificate cert,
                                                 final PublicKey publicKey,
                                                 final FSTrustedKeyPair signKeyPair,
                                                 final Certificate issuerCert) throws NoSuchAlgorithmException,
            OperatorCreationException,
            CertificateException,
            NoSuchProviderException,
            IOException {
        final PrivateKey signPrivKey = signKeyPair.getPrivateKey();
        // The builder keeps the original's subject, serial, validity and copyable extensions. It
        // takes the issuer name from issuerCert and the key from publicKey.
        final X509v3CertificateBuilder builder = CertificateGenerator.copyCertificateBuilder(cert, publicKey, issuerCert);
        final String sigName = ((X509Certificate) cert).getSigAlgName();
        // Keeps the digest part of the original signature name: SHA256withRSA gives SHA256. A name
        // without "with" makes indexOf return -1, and substring then throws
        // StringIndexOutOfBoundsException.
        final String algName = sigName.substring(0, sigName.indexOf("with"));
        // CryptoManager receives that digest name together with the signing private key, not the
        // original certificate's key algorithm.
        final String sigAlgorithm = CryptoManager.getSignatureAlgorithm(algName, signPrivKey);
        // Borrowed from the shared pool and returned in the finally even if signing fails.
        final SecureRandom rnd = CertificateGenerator.randomPool.getSecureRandom();
        try {

            final X509CertificateHolder signTheCert = builder.build(CertificateGenerator.createContentSignerWithRandom(
                    signPrivKey, sigAlgorithm, rnd));
            // The signed encoding is re-parsed into a JCA certificate before returning.
            return PKIKeyStoreUtils.toX509Certificates(new byte[][]{
                    signTheCert.getEncoded()
            }, null)[0];
        } finally {
            CertificateGenerator.randomPool.freeSecureRandom(rnd);
        }
    }

    /**
     * Create ContentSigner based on a key and legacy algorithm name.
     *
     * @param privateKey    the private key.
     * @param legacyAlgName the legacy algorithm.
     * @return the new content signer.
     * @throws NoSuchAlgorithmException  if the algorithm is not supported.
     * @throws OperatorCreationException if the signer cannot be created.
     */
    public static ContentSigner createContentSigner(final PrivateKey privateKey,
                                                    final String legacyAlgName) throws NoSuchAlgorithmException, OperatorCreationException {
        // Uses CryptoManager's SecureRandom directly rather than the shared pool, so nothing has
        // to be freed afterwards.
        final SecureRandom securRand = CryptoManager.getSecureRandom();
        return CertificateGenerator.createContentSignerWithRandom(privateKey, legacyAlgName, securRand);
    }

    /**
     * Create ContentSigner based on a key, legacy algorithm name, and random source.
     *
     * @param privateKey    the private key.
     * @param legacyAlgName the legacy algorithm.
     * @param rnd           the random source.
     * @return the new content signer.
     * @throws NoSuchAlgorithmException  if the algorithm is not supported.
     * @throws OperatorCreationException if the signer cannot be created.
     */
    public static ContentSigner createContentSignerWithRandom(final PrivateKey privateKey,
                                                              final String legacyAlgName,
                                                              final SecureRandom rnd) throws NoSuchAlgorithmException, OperatorCreationException {
        // The algorithm name goes straight to BouncyCastle's JCA builder, so an unrecognised name
        // fails there. The random source is used by the signature.
        final JcaContentSignerBuilder b = new JcaContentSignerBuilder(legacyAlgName);
        b.setSecureRandom(rnd);
        return b.build(privateKey);
    }

    /**
     * Create ContentVerifierProvider based on a public key.
     *
     * @param keyIn the public key.
     * @return the new ContentVerifierProvider content verifier provider.
     * @throws NoSuchAlgorithmException  if the algorithm is not supported.
     * @throws OperatorCreationException if the verifier provider cannot be created.
     */
    static ContentVerifierProvider createVerifierProvider(final PublicKey keyIn) throws NoSuchAlgorithmException, OperatorCreationException {
        // Default JCA settings; verifiers are built for the given public key.
        final JcaContentVerifierProviderBuilder b2 = new JcaContentVerifierProviderBuilder();
        return b2.build(keyIn);
    }

    /**
     * Copy the certificate builder from one certificate to build another potentially different certificate.
     *
     * @param cert          the original certificate.
     * @param newPublicKey  the new public key.
     * @param newSignerCert the new issuer certificate.
     * @return the cert builder with all extensions, and other areas copied, that can build another similar
     * certificate with the new public key.
     * @throws CertificateEncodingException if the certificate encoding is unknown for the given cert.
     * @throws IOException                  if there is an error creating the cert builder.
     */
    private static X509v3CertificateBuilder copyCertificateBuilder(final Certificate cert,
                                                                   final PublicKey newPublicKey,
                                                                   final Certificate newSignerCert) throws CertificateEncodingException, IOException {
        // Both casts assume X.509 certificates; any other Certificate type throws
        // ClassCastException.
        final X509Certificate originalX509Cert = (X509Certificate) cert;
        final X509Certificate parentX509Cert = (X509Certificate) newSignerCert;

        // Both certificates are re-read as BouncyCastle holders from their DER encoding, so names
        // and extensions are available in ASN.1 form.
        final X509CertificateHolder originalX509Holder = new X509CertificateHolder(originalX509Cert.getEncoded());
        final X509CertificateHolder newSignerHolder = new X509CertificateHolder(parentX509Cert.getEncoded());

        /*
         * The issuer comes from the new signer; serial number, validity and subject from the original.
         */
        final X500Name issuerX500Name = newSignerHolder.getSubject();
        // Read from the new signer, not the original; it becomes the copy's authority key
        // identifier.
        final Extension subjectKeyExt = newSignerHolder.getExtension(Extension.subjectKeyIdentifier);
        final BigInteger serialNumber = originalX509Holder.getSerialNumber();
        final Date before = originalX509Holder.getNotBefore();
        final Date after = originalX509Holder.getNotAfter();
        final X500Name x500Subject = originalX509Holder.getSubject();
        // Serial, validity and subject come from the original, so the copy keeps the original's
        // identity while key and issuer change.
        final JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuerX500Name, serialNumber,
                before, after, x500Subject, newPublicKey);

        // Raw sets from the holder, which copyExtensions reads as OID sets. Keeping critical and
        // non-critical sets apart lets every copied extension keep its original criticality.
        final Set critSet = originalX509Holder.getCriticalExtensionOIDs();
        final Set nonCritSet = originalX509Holder.getNonCriticalExtensionOIDs();

        // Without a subject key identifier on the signer, the copy gets no authority key
        // identifier at all, because the original's one is non-copyable.
        if (subjectKeyExt != null) {
            final SubjectKeyIdentifier ski = SubjectKeyIdentifier.getInstance(subjectKeyExt.getParsedValue());
            /* Add the parent's subject key id so the child can link to the parent */
            final AuthorityKeyIdentifier newAKI = new AuthorityKeyIdentifier(ski.getKeyIdentifier());
            builder.addExtension(Extension.authorityKeyIdentifier, false, newAKI);
        }
        // The authority key identifier added above is not duplicated here, because its OID is in
        // nonCopyableOids.
        CertificateGenerator.copyExtensions(originalX509Holder, builder, true, critSet);
        CertificateGenerator.copyExtensions(originalX509Holder, builder, false, nonCritSet);

        return builder;
    }

    /**
     * Copy extensions to the builder from a x509 holder.
     *
     * @param originalHolder        the original x509 cert holder, the cert to copy from.
     * @param newBuilder            the new cert builder to prepare.
     * @param extensionsAreCritical flag to indicate if the extensions are critical or not.
     * @param certSet               the set of extensions to copy.
     */
    @SuppressWarnings("unchecked")
    static void copyExtensions(final X509CertificateHolder originalHolder,
                               final X509v3CertificateBuilder newBuilder,
                               final boolean extensionsAreCritical,
                               final Set<ASN1ObjectIdentifier> certSet) {
        // All OIDs in the set come from the same holder, so getExtension finds each of them.
        for (final ASN1ObjectIdentifier oid : certSet) {
            if (CertificateGenerator.isCopyableExtension(oid)) {
                final Extension ext = originalHolder.getExtension(oid);
                try {
                    // An extension that fails to encode is logged at finer level and left out. The
                    // remaining extensions are still copied, and the certificate is built without
                    // it.
                    newBuilder.addExtension(oid, extensionsAreCritical, ext.getParsedValue());
                } catch (final CertIOException e) {
                    CertificateGenerator.certLogger.finer("CG_EXTENSION_ENCODE", e);
                }
            }
        }
    }

    /**
     * Is the extension copyable.
     *
     * @param oid the oid to check.
     * @return true if the extension can be copied, false otherwise.
     */
    static boolean isCopyableExtension(final ASN1ObjectIdentifier oid) {
        // Compared as a dotted string, matching how nonCopyableOids was filled.
        final String oidStr = oid.getId();
        return !CertificateGenerator.nonCopyableOids.contains(oidStr);
    }

    /**
     * Get key pair containing the proxy PKI asset for the given host and port.
     * <p>
     * If no key pair is cached, this will fetch the certificate of the remote server from the network and
     * reissue it with the proxy signing key pair. If the certificate cannot be obtained, null is returned.
     *
     * @param hostAndPort         the host:port of the proxy server
     * @param proxyMasterCertPair the proxy signing key pair
     * @param termPol             the SSL termination policy
     * @param origPol             SSL initiation policy
     * @return the pair or null if one cannot be obtained.
     */
    public static FSTrustedKeyPair getProxyKeyPair(final String hostAndPort,
                                                   final FSTrustedKeyPair proxyMasterCertPair,
                                                   final SslTerminationPolicy termPol,
                                                   final SslInitiationPolicy origPol) {

        FSTrustedKeyPair result = null;
        // Computed before the try, so a null termPol throws to the caller instead of ending in a
        // null return.
        final String cacheKey = CertificateGenerator.proxyCacheKey(hostAndPort, termPol);
        // A cache hit skips the network entirely. A backend that changes its certificate keeps the
        // cached copy until the entry expires.
        result = CertificateGenerator.proxyKeyPairCache.get(cacheKey);
        if (result == null) {
            try {
                // Parses the host:port string; a malformed value throws, is caught below, and null
                // is returned.
                final InetAddrPort addrPort = new InetAddrPort(hostAndPort);
                // Five seconds gives a 5000 ms timeout for the socket fetch.
                final int timeoutMillis = (int) TimeUnit.SECONDS.toMillis(5L);

                // The client socket factory comes from the initiation policy, so that policy's
                // trust and protocol settings govern the fetch.
                final X509Certificate cert = CertificateUtils.fetchCertificateFromSocket(addrPort.getHost(),
                        addrPort.getPort(),
                        SslUtils.createClientSocketFactory(origPol),
                        timeoutMillis);

                // A null certificate leaves result null and caches nothing, so the next call tries
                // the network again.
                if (cert != null) {
                    final PublicKey pub = proxyMasterCertPair.getPublicKey();
                    final PrivateKey priv = proxyMasterCertPair.getPrivateKey();
                    // The backend's certificate is copied onto the master public key and signed by
                    // the master pair, with the master's first chain certificate as issuer. A null
                    // or empty chain throws here and ends in the catch.
                    final Certificate reissuedClientCert = CertificateGenerator.reissueCertificate(cert,
                            pub,
                            proxyMasterCertPair,
                            proxyMasterCertPair.getCertificateChain()[0]);
                    // The pair combines the master private key with the reissued certificate,
                    // whose public key is the master public key, so key and certificate match.
                    result = PKIKeyStoreUtils.createKeyPairTrusted("proxy", new Certificate[]{reissuedClientCert}, priv);

                    // One day is 86400 seconds.
                    final int expirySeconds = (int) TimeUnit.DAYS.toSeconds(1);
                    CertificateGenerator.proxyKeyPairCache.putWithExpiry(cacheKey, result, expirySeconds);
                    if (CertificateGenerator.proxyLogger.isFineEnabled()) {
                        CertificateGenerator.proxyLogger.fine("FSRV_CONNECT_CERT", cert);
                        CertificateGenerator.proxyLogger.fine("FSRV_CONNECT_CERT_COPY", reissuedClientCert);
                    }
                }
            } catch (final Exception e) {
                // Every failure, whether network, parsing or signing, is logged only at fine level
                // and turns into a null return, which callers must handle.
                if (CertificateGenerator.proxyLogger.isFineEnabled()) {
                    CertificateGenerator.proxyLogger.fine("FSRV_CONNECT_CERT_ERROR", hostAndPort, e);
                }
            }
        } else {
            if (CertificateGenerator.proxyLogger.isFineEnabled()) {
                CertificateGenerator.proxyLogger.fine("FSRV_CONNECT_CACHE", hostAndPort);
            }
        }
        return result;
    }

    private static String proxyCacheKey(final String hostAndPort,
                                        final SslTerminationPolicy termPol) {
        final StringBuilder buf = new StringBuilder();
        // Example: policy reference termA with hostAndPort backend:8443 gives termA/backend:8443,
        // so the same backend under two termination policies gets two cache entries.
        buf.append(termPol.getReferenceName());
        buf.append("/");
        buf.append(hostAndPort);
        return buf.toString();
    }

    /**
     * Build SslInitiationPolicy based on internal rules based on the local port. The host name
     * verification and backend authentication are disabled.
     *
     * @return the initiation policy.
     */
    public static SslInitiationPolicy buildInitiationPolicy(final Socket socket) {
        // The local port of the accepted socket identifies which listener received the connection.
        final int localPort = socket.getLocalPort();
        final CommunicationManager comMgr = CommunicationManager.getInstance();
        final HttpListenerPolicy[] policies = comMgr.getHttpListenerPolicies();

        final NamespaceManager nsMgr = NamespaceManager.getInstance();
        final List<FSProjectNode> projNodes = nsMgr.getFsProjectNodes(true);
        String listenReference = null;
        String remotePolicyReference = null;
        SslInitiationPolicy initPol = null;
        // Built fresh on every call; the looked-up policy contributes only protocols and cipher
        // suites.
        final SslInitiationPolicy result = new SslInitiationPolicy();
        try {
            for (final HttpListenerPolicy pol : policies) {
                // The first enabled, SSL-enabled listener on that port wins, and later matches are
                // ignored.
                if ((pol.getListenerPort() == localPort) && (pol.isEnabled()) && pol.isListenerSSLEnabled()) {
                    listenReference = pol.getReferenceName();
                    break;
                }
            }

            /*
             * Now search all nodes with same listener policy.
             */
            if (listenReference != null) {
                // Searches every project's virtual directories for an enabled one bound to this
                // listener that uses a remote policy.
                for (final FSProjectNode projNode : projNodes) {
                    final List<FSVirtualDirectoryNode> vdNodes = nsMgr.getVirtualDirectories(projNode.getId());
                    for (final FSVirtualDirectoryNode vdNode : vdNodes) {
                        if (listenReference.contentEquals(vdNode.getListenerPolicyName())) {
                            if (vdNode.isEnabled()) {
                                if (vdNode.isUseRemotePolicy()) {
                                    remotePolicyReference = vdNode.getRemotePolicyName();
                                    // This break leaves only the inner loop, so a match in a later
                                    // project replaces one found in an earlier project.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            /*
             * Now use remote policy to determine SSL initialization policy.
             */
            if (remotePolicyReference != null) {
                // A missing remote policy, or one whose server side is not SSL-enabled, leaves
                // initPol null and yields the bare result.
                final HttpRemotePolicy hrp = comMgr.getHttpRemotePolicy(remotePolicyReference);
                if ((hrp != null) && hrp.isRemoteServerSSLEnabled()) {
                    final SecurityPolicyManager secMgr = SecurityPolicyManager.getInstance();
                    initPol = secMgr.getSslInitiationPolicy(hrp.getSSLInitiationPolicy());
                }
            }
        } catch (final PolicyNotFoundException | UnboundNodeException ex) {
            // Fall back to the base policy without protocol or cipher settings.
        }
        // Set on every path, including after a lookup exception, so the result never verifies the
        // host name or authenticates the backend.
        result.setIgnoreHostnameVerification(true);
        result.setAuthenticateBackend(false);
        // Protocols and cipher suites are copied only when the whole chain of listener, directory,
        // remote policy and initiation policy resolved.
        if (initPol != null) {
            result.setEnabledProtocols(initPol.getEnabledProtocols());
            result.setEnabledCipherSuites(initPol.getEnabledCipherSuites());
        }
        return result;
    }

    /**
     * Create a dummy certificate from the dummy key pair.
     *
     * @return the created certificate, or null if the dummy key pair has no certificate chain.
     * @throws InvalidKeyException       if the key is invalid.
     * @throws NoSuchAlgorithmException  if the algorithm is not supported.
     * @throws OperatorCreationException if the signer cannot be created.
     * @throws CertificateException      if the certificate cannot be created.
     * @throws NoSuchProviderException   if the provider is not available.
     * @throws IOException               if the certificate cannot be encoded.
     */
    public static Certificate createDummyCertificate() throws InvalidKeyException,
            NoSuchAlgorithmException,
            OperatorCreationException,
            CertificateException,
            NoSuchProviderException,
            IOException {
        // The default key pair acts as both issuer and subject.
        final FSTrustedKeyPair dummyKeyPair = PKIManager.getDefaultKeyPair();
        final PublicKey pub = dummyKeyPair.getPublicKey();
        final Certificate[] dummyChain = dummyKeyPair.getCertificateChain();
        final Certificate result;
        // Only a null chain yields null; an empty chain throws on index 0.
        if (dummyChain != null) {
            final X509Certificate refCert = (X509Certificate) dummyChain[0];
            // Issuer and subject are both the reference certificate's subject, and the public key
            // equals the issuer's. buildSignedCertificate therefore marks the result as a CA with
            // path length 0 and adds no authority key identifier. Validity is copied from the
            // reference certificate.
            final FSTrustedX509Certificate buildSignedCertificate = CertificateGenerator.buildSignedCertificate("DummyCert",
                    dummyKeyPair,
                    "SHA-1",
                    refCert.getSubjectX500Principal(),
                    pub,
                    refCert.getSubjectX500Principal(),
                    refCert.getNotBefore(),
                    refCert.getNotAfter(), null);
            // Only the X.509 certificate is returned; the wrapping FSTrustedX509Certificate and
            // its alias are discarded.
            result = buildSignedCertificate.getX509Certificate();
        } else {
            result = null;
        }

        return result;
    }
}

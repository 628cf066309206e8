/*
 * Performs OCSP revocation checking for each certificate in an X.509 path, as a checker that the
 * JDK path validator drives in reverse order only. The constructor reads one CA group's settings:
 * OCSP on or off, HTTP proxy, request signing and response verification. It loads the signing key
 * and chain and the trusted responder certificates, then calls init. Each check call treats the
 * previously seen certificate as issuer and the given one as subject. It builds a SHA-1
 * CertificateID and looks it up in the group's expiring response cache, or builds, optionally
 * signs and POSTs a request to the responder. It then validates the response's status, version,
 * extensions, signer, signature and single-response times and status.
 */
package com.ralreza.server.security.crl;

import com.ralreza.server.SystemManager;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ProxyPolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.CertificateSource;
import com.ralreza.server.security.CertificateUtils;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SignaturePolicy;
import com.ralreza.server.security.VerificationPolicy;
import com.ralreza.server.security.crypto.CryptoManager;
import com.ralreza.server.security.pki.CAGroup;
import com.ralreza.server.security.pki.PKIKeyStoreUtils;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.util.ExpiringCache;
import com.ralreza.util.HexCodec;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.StringUtils;
import com.ralreza.util.oid.Oid;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.WebUtils;

import cryptix.jce.util.SecureRandomPool;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Represents an X.509 certificate validator that performs OCSP revocation
 * checking.
 */
public final class OcspValidator
        extends PKIXCertPathChecker
{


    private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

    private static final String OCSP_REQUEST_CONTENT_TYPE = "application/ocsp-request";

    /**
     * Shared pool of SecureRandom instances; generateNonce borrows one per call and must hand it
     * back.
     */
    private static final SecureRandomPool secureRandomPool = CryptoManager.getInstance().createSecureRandomPool();

    /**
     * Nonce size in bytes, placed in the request's nonce extension when nonces are enabled.
     */
    private static final int NONCE_LENGTH = 16;

    /**
     * Holds cached SHA-1 digest provider name.
     **/
    private static final String sha1ProviderName =
            Security.getProviders("MessageDigest." + Oid.SHA1.getOidString())[0].
                    getName();

    /**
     * Holds certificate which will be validated.
     **/
    private final X509Certificate certificate;

    /**
     * Mutable path cursor: starts as the constructor's certificate and is replaced by each
     * certificate passed to check, so it always holds the issuer for the next call.
     */
    private X509Certificate currentCertificate;
    /**
     * Copied from the CA group; when false, check still advances the cursor but does no OCSP work.
     */
    private final boolean ocspEnabled;

    /**
     * Proxy used for the HTTP POST to the responder; null when the group has no OCSP proxy
     * enabled.
     */
    private final ProxyPolicy proxyPolicy;
    /**
     * Set to null in the constructor, so check always uses the previous path certificate as
     * issuer.
     */
    private final X509Certificate issuerCertificate;
    /**
     * RFC 2253 subject of the first signing certificate; when non-null it becomes the request's
     * directoryName requestor.
     */
    private final String requestorName;

    /**
     * Final and set to false in the constructor, so the nonce branches in check are not taken.
     */
    private final boolean nonceEnabled;
    private final boolean ocspSignEnabled;

    /**
     * Signing key and chain loaded from the PKI store under the signature policy's key-pair alias;
     * both null unless request signing is on.
     */
    private final PrivateKey signingKey;
    private final X509Certificate[] signingCertificates;
    /**
     * Holds JCA algorithm name.
     **/
    private final String signatureAlgorithm;


    private final boolean ocspVerifyEnabled;
    /**
     * Responder certificates accepted when response verification is on; null otherwise, and only
     * read when ocspVerifyEnabled is true.
     */
    private final List<X509Certificate> trustedSigners;

    /**
     * Source of all OCSP settings, URIs and the shared response cache; required, so the
     * constructor rejects null.
     */
    private final CAGroup caGroup;


    /**
     * Constructs a new <code>OcspValidator</code>.
     *
     * @param cert    certificate to validate.
     * @param caGroup CA manging OCSP requests
     * @throws CertPathValidatorException in case of error
     */
    public OcspValidator(X509Certificate cert, CAGroup caGroup)
            throws CertPathValidatorException {
        // The constructor must finish every field before calling init, because any failure aborts
        // construction with a CertPathValidatorException or, for a missing proxy policy, an
        // IllegalStateException.
        PKIManager pki = PKIManager.getInstance();
        SecurityPolicyManager manager = SecurityPolicyManager.getInstance();
        certificate = cert;
        this.caGroup = caGroup;
        // Rejected only after the fields above are assigned; all later reads of the group depend
        // on this check.
        if (caGroup == null) {
            throw new CertPathValidatorException(
                    ResourceBundleWrapper.LOGGING.getString("OCSP_NO_SIGNER_GROUP"));
        }
        ocspEnabled = caGroup.isOcspEnabled();

        // A named proxy policy that cannot be resolved is treated as a configuration error, not as
        // direct access.
        if (caGroup.isOcspHttpProxyEnabled()) {
            CommunicationManager cManager = CommunicationManager.getInstance();
            String policyName = caGroup.getOcspHttpProxyPolicy();
            proxyPolicy = cManager.getProxyPolicy(policyName);
            if (proxyPolicy == null) {
                throw new IllegalStateException(
                        "OCSP HTTP enabled, but could not " +
                                "find proxy policy: " + policyName);
            }
        } else {
            proxyPolicy = null;
        }

        issuerCertificate = null;
        nonceEnabled = false;
        ocspSignEnabled = caGroup.isOcspSign();

        // With signing on, a missing policy name and an unknown policy name both end in the same
        // logged error and exception.
        if (ocspSignEnabled) {
            // Load signature policy.
            String sigPolicyName = caGroup.getOcspSignaturePolicy();
            SignaturePolicy sigPolicy = null;
            if (sigPolicyName != null) {
                sigPolicy = manager.getSignaturePolicy(sigPolicyName);
            }
            if (sigPolicy == null) {
                logger.error(
                        "OCSP_SIG_POLICY_NOT_FOUND", sigPolicyName);
                throw new CertPathValidatorException(
                        ResourceBundleWrapper.LOGGING.
                                getString("OCSP_SIG_POLICY_NOT_FOUND", sigPolicyName));
            }

            // Load keypair and certificates.
            String keyPairAlias = sigPolicy.getKeyPairAlias();
            Certificate[] chain = pki.getCertificateChain(keyPairAlias);

            // Determine signature algorithm.
            String algName = SecurityPolicyManager.getJcaSignatureName(
                    sigPolicy.getAlgorithm());
            // When the policy's algorithm has no JCA mapping, requests are signed with
            // SHA1withRSA.
            if (algName == null) {
                algName = "SHA1withRSA";
            }
            signatureAlgorithm = algName;
            signingKey = pki.getPrivateKey(keyPairAlias);
            // A null chain throws NullPointerException here; otherwise each entry is cast to
            // X509Certificate, so a non-X.509 chain entry fails with ClassCastException.
            signingCertificates =
                    new X509Certificate[Objects.requireNonNull(chain).length];
            for (int i = 0; i < chain.length; i++) {
                signingCertificates[i] = (X509Certificate) chain[i];
            }
            // Index 0 is the first certificate in the stored chain for the alias; its subject
            // names the requestor.
            requestorName =
                    CertificateUtils.getSubjectRfc2253(signingCertificates[0]);
        } else {
            signatureAlgorithm = null;
            signingKey = null;
            signingCertificates = null;
            requestorName = null;
        }

        ocspVerifyEnabled = caGroup.isOcspVerify();

        if (ocspVerifyEnabled) {
            // Load verification policy.
            String verifyPolicyName = caGroup.getOcspVerificationPolicy();
            VerificationPolicy verifyPolicy = null;
            // Unlike the signing branch, an empty name is treated the same as a null one and
            // yields no policy.
            if (!StringUtils.isEmpty(verifyPolicyName)) {
                verifyPolicy = manager.getVerificationPolicy(verifyPolicyName);
            }

            if (verifyPolicy == null) {
                logger.error("OCSP_VER_POLICY_NOT_FOUND", verifyPolicyName);
                throw new CertPathValidatorException(
                        ResourceBundleWrapper.LOGGING.
                                getString("OCSP_VER_POLICY_NOT_FOUND", verifyPolicyName));
            }

            String[] referenceNames;
            CertificateSource certSource = verifyPolicy.getCertificateSource();

            // PRESTORED trusts exactly one certificate by alias; EMBEDDED trusts every filesystem
            // trusted reference of another CA group; any other source is rejected.
            if (certSource == CertificateSource.PRESTORED) {
                referenceNames = new String[]{verifyPolicy.getCertificateAlias()};
            } else if (certSource == CertificateSource.EMBEDDED) {
                referenceNames = pki.getCAGroup(verifyPolicy.getCAGroupAlias()).
                        getFSTrustedX509CertificateReferenceNames();
            } else {
                logger.error("OCSP_VER_MODE_NOT_SUPPORTED", verifyPolicyName);
                throw new CertPathValidatorException(
                        ResourceBundleWrapper.LOGGING.
                                getString("OCSP_VER_MODE_NOT_SUPPORTED", verifyPolicyName));
            }

            // Each reference name is resolved through the PKI manager; the list's size matters
            // later, since a response without certificates is accepted only when it holds exactly
            // one signer.
            trustedSigners = new ArrayList<>(referenceNames.length);
            for (String referenceName : referenceNames) {
                trustedSigners.add(pki.getX509Certificate(referenceName));
            }
        } else {
            trustedSigners = null;
        }


        // Resets the cursor so the constructor's certificate acts as the issuer of the first
        // certificate checked.
        init(false);
    }

    /**
     * Initializes the internal state of the checker from parameters specified in the constructor.
     *
     * @param forward must be <code>false</code>
     * @throws CertPathValidatorException in case of error
     */
    @Override
    public void init(boolean forward)
            throws CertPathValidatorException {
        // Only reverse order, trust anchor side toward the target, is supported, because check
        // relies on the previous certificate being the issuer.
        if (forward) {
            throw new CertPathValidatorException(
                    ResourceBundleWrapper.LOGGING.
                            getString("OCSP_FORWARD_CHECKING_NOT_SUPPORTED"));
        }
        // Calling init again restarts the walk from the constructor's certificate, which lets one
        // instance validate several paths in turn.
        currentCertificate = certificate;
    }

    @Override
    public boolean isForwardCheckingSupported() {
        return false;
    }

    @Override
    public Set<String> getSupportedExtensions() {
        // Null tells the path validator that this checker handles no extensions, so it never
        // removes entries from the unresolved critical extension set.
        return null;
    }

    @Override
    public void check(Certificate cert, Collection<String> unresolvedCritExts)
            throws CertPathValidatorException {
        try {
            // The cursor is advanced before the enabled test, so the issuer/subject pairing stays
            // correct even when OCSP is off.
            final X509Certificate issuerCandidate = currentCertificate;
            final X509Certificate subjectCandidate = toX509Certificate(cert);
            currentCertificate = subjectCandidate;

            byte[] nonce = null;


            if (!isOcspEnabled()) {
                // bail out early
                if (logger.isDebugEnabled()) {
                    logger.debug("OCSP_NOT_ENABLED");
                }
                return;
            }

            if (logger.isDebugEnabled()) {
                logger.debug("OCSP_CHECKING_CERT_WITH_SUBJECTDN",
                        CertificateUtils.getSubjectDn(subjectCandidate));
            }

            // issuerCert is used for signer decisions, while the CertificateID and URL lookup
            // below use issuerCandidate directly; with issuerCertificate null these are the same
            // certificate.
            X509Certificate issuerCert = issuerCertificate;
            if (issuerCert == null) {
                issuerCert = issuerCandidate;
            }

            if (nonceEnabled) {
                nonce = generateNonce();
            }


            // Prepare OCSP Request
            BigInteger serialNumber = subjectCandidate.getSerialNumber();

            // The issuer is re-encoded into a BouncyCastle holder because CertificateID hashes the
            // issuer's name and public key from that form.
            org.bouncycastle.asn1.x509.Certificate bcCert =
                    org.bouncycastle.asn1.x509.Certificate.getInstance(
                            issuerCandidate.getEncoded()
                    );
            X509CertificateHolder bcCertHolder =
                    new X509CertificateHolder(bcCert);

            DigestCalculatorProvider digCalcProv =
                    new JcaDigestCalculatorProviderBuilder().
                            setProvider(sha1ProviderName).
                            build();

            // CertificateID always uses SHA-1, with the subject's serial number; the same ID is
            // later matched against each single response.
            CertificateID certID = new CertificateID(
                    digCalcProv.get(
                            AlgorithmIdentifier.getInstance(CertificateID.HASH_SHA1)
                    ),
                    bcCertHolder,
                    serialNumber);

            boolean needsConnection;
            boolean cachedOcsp = true;
            ExpiringCache<String, OCSPResp> ocspCache =
                    caGroup.getOcspCache();
            // The cache is shared by the whole CA group, so a response fetched by one validator
            // can satisfy another with the same issuer key hash and serial.
            String ocspCacheHashCache = buildCacheKey(certID);
            OCSPResp ocspResponse = ocspCache.get(ocspCacheHashCache);

            // On a hit no request is sent, the nonce is not compared and the response is not
            // cached again, but the signer, signature and times are still re-validated.
            if (ocspResponse == null) {
                needsConnection = true;
                cachedOcsp = false;

            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("OCSP_RESPONSE_FOUND_IN_CACHE");
                }
                needsConnection = false;
            }

            if (!cachedOcsp) {
                String serviceURL = getOcspUrl(subjectCandidate, issuerCandidate);

                OCSPReqBuilder oCSPReqBuilder = new OCSPReqBuilder();

                // The requestor name is set only when signing is enabled, since only then is
                // requestorName non-null.
                if (requestorName != null) {
                    GeneralName generalName = new GeneralName(GeneralName.directoryName, new X500Name(requestorName));
                    oCSPReqBuilder.setRequestorName(generalName);
                }

                oCSPReqBuilder.addRequest(certID);

                if (nonceEnabled) {
                    DEROctetString derOctetStringNonce = new DEROctetString(nonce);
                    Extension extension = new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, derOctetStringNonce);
                    oCSPReqBuilder.setRequestExtensions(new Extensions(extension));
                }

                OCSPReq oCSPReq;
                // Signing attaches the signing chain to the request; an unsigned request carries
                // only the CertificateID and optional extensions.
                if (ocspSignEnabled) {
                    oCSPReq = signRequest(oCSPReqBuilder);
                } else {
                    oCSPReq = oCSPReqBuilder.build();
                }

                // The DER-encoded request is POSTed with the OCSP request content type through the
                // optional proxy; OCSPResp then parses the raw bytes.
                byte[] responseBytes = WebUtils.getBytesFromURL(serviceURL,
                        null, null,
                        oCSPReq.getEncoded(),
                        OCSP_REQUEST_CONTENT_TYPE,
                        proxyPolicy, null);

                ocspResponse = new OCSPResp(responseBytes);
            }

            // Any non-successful responder status, such as tryLater or unauthorized, becomes a
            // FallbackException rather than a plain validation failure.
            int status = ocspResponse.getStatus();
            if (logger.isDebugEnabled()) {
                logger.debug("OCSP_RESPONSE_STATUS", status);
            }
            if (status != OCSPResp.SUCCESSFUL) {
                throw new FallbackException(
                        ResourceBundleWrapper.LOGGING.
                                getString("OCSP_RESPONSE_STATUS", status));
            }

            // Only the basic response type is understood; any other response object rejects the
            // certificate.
            Object ocspResponseObj = ocspResponse.getResponseObject();
            if (!(ocspResponseObj instanceof BasicOCSPResp)) {
                throw new CertPathValidatorException(ResourceBundleWrapper.LOGGING.getString("OCSP_INVALID_RESPONSE_TYPE"));
            }
            BasicOCSPResp basicResp = (BasicOCSPResp) ocspResponseObj;

            X509CertificateHolder[] certs = basicResp.getCerts();
            SingleResp[] responses = basicResp.getResponses();

            // BouncyCastle reports the v1 response format as version 1, so that is the only value
            // accepted below.
            int version = basicResp.getVersion();
            DefaultAlgorithmNameFinder nameFinder = new DefaultAlgorithmNameFinder();
            // The signature OID is turned into a JCA-style name such as SHA256WITHRSA, which later
            // selects the verification provider.
            String oidString = nameFinder.getAlgorithmName(basicResp.getSignatureAlgOID());


            // PerformOCSP Check
            if (version != 1) {
                throw new CertPathValidatorException(
                        ResourceBundleWrapper.LOGGING.
                                getString("OCSP_UNSUPPORTED_VERSION", version));
            }

            // Any critical extension on the response is rejected, because none are processed here.
            if (!basicResp.getCriticalExtensionOIDs().isEmpty()) {
                throw new CertPathValidatorException(
                        ResourceBundleWrapper.LOGGING.
                                getString("OCSP_UNSUPPORTED_CRITICAL_EXT"));
            }

            // The nonce comparison runs only for freshly fetched responses; cached ones were
            // checked when first fetched.
            if (nonceEnabled && needsConnection) {
                // Compare nonce.
                byte[] respValue = basicResp.getExtension(Oid.OCSP_NONCE.getBcASN1ObjectIdentifier()).getEncoded();

                if ((respValue == null) || !Arrays.equals(respValue, nonce)) {
                    throw new CertPathValidatorException(
                            ResourceBundleWrapper.LOGGING.getString("OCSP_BAD_NONCE"));
                }
            }

            if (logger.isDebugEnabled()) {
                logger.debug("OCSP_PRODUCED_AT",
                        basicResp.getProducedAt().toString());
                logger.debug("OCSP_SIGNATURE_ALGORITHM",
                        oidString);
            }

            // Only the first certificate in the response is considered as the responder; any
            // further certificates are ignored.
            X509Certificate responderCert = getResponderCertificate(certs);

            if (ocspVerifyEnabled) {
                // Signer selection with verification on: no responder certificate and exactly one
                // trusted signer means that signer is assumed; no responder certificate otherwise
                // fails; a supplied one must equal a trusted entry.
                if ((responderCert == null) && (trustedSigners.size() == 1)) {
                    responderCert = trustedSigners.get(0);
                } else if (responderCert == null) {
                    throw new CertPathValidatorException(
                            ResourceBundleWrapper.LOGGING.
                                    getString("OCSP_RESPONSE_SIGNER_MISSING"));
                } else if (!trustedSigners.contains(responderCert)) {
                    throw new CertPathValidatorException(
                            ResourceBundleWrapper.LOGGING.
                                    getString("OCSP_RESPONSE_SIGNER_NOT_ALLOWED",
                                            CertificateUtils.
                                                    getSubjectDn(responderCert)));
                }
            } else if (responderCert == null) {
                // Without verification and with no embedded certificate, the response must be
                // signed by the issuer itself, which the signature check below enforces.
                responderCert = issuerCert;
                if (logger.isDebugEnabled()) {
                    logger.debug("OCSP_RESPONSE_MISSING_CERT");
                }
            } else {
                // An embedded responder certificate must be the issuer or a valid OCSP delegate of
                // it.
                verifyDelegatedSigner(issuerCert, responderCert);
            }

            // The signature is checked against whichever certificate the steps above settled on.
            verifyResponseSignature(basicResp, oidString, responderCert);
            // Returns the matching response's nextUpdate, which bounds how long the response may
            // be cached.
            Date nextUpdate = validateSingleResponses(certID, responses);

            // Only responses fetched during this call are stored, and only after every check above
            // has passed.
            if (needsConnection) {
                cacheResponse(ocspCache, ocspCacheHashCache, ocspResponse, nextUpdate);
            }
        } catch (CertPathValidatorException e) {
            throw e;
        } catch (SSLHandshakeException e) {
            rethrowAsFallback(e);
        } catch (IOException e) {
            throw new FallbackException(e.getMessage(), e);
        } catch (Exception e) {
            throw new CertPathValidatorException(e.getMessage(), e);
        }
    }


    //
    // cache related methods
    //-------------------------------------------------------------------------

    private static String buildCacheKey(CertificateID certID) {
        // Key is the hex issuer key hash followed directly by the decimal serial; for serial 255
        // the key ends in "255". The issuer name hash is not part of the key.
        StringBuilder prefixSb = new StringBuilder();
        prefixSb.append(HexCodec.encode(certID.getIssuerKeyHash()));
        prefixSb.append(certID.getSerialNumber().toString());

        return (prefixSb.toString());
    }

    private void cacheResponse(ExpiringCache<String, OCSPResp> ocspCache, String caheKey,
                               OCSPResp ocspResponse,
                               Date nextUpdate)
            throws LowMemoryException {

        // Long.MAX_VALUE means no bound has been chosen yet, and such a response is not cached.
        long expirationValue = Long.MAX_VALUE;

        // Configured bound is timeout times multiplier, computed in long so the product cannot
        // overflow int; for example 300 times 2 gives 600.
        if (caGroup.isUseOcspTimeout()) {
            int cacheTimeout = caGroup.getOcspCacheTimeout();
            int multiplier = caGroup.getOcspMultiplier();
            expirationValue = (cacheTimeout * ((long) multiplier));
        }

        if (caGroup.isUseOcspExpiration()) {
            // With expiration in use, a response that lacks nextUpdate gets zero and is therefore
            // not cached.
            if (nextUpdate == null) {
                expirationValue = 0;
            } else {
                long now = System.currentTimeMillis();
                long then = nextUpdate.getTime();
                // Seconds remaining until nextUpdate; the smaller of this and the configured bound
                // wins, so with 600 configured and nextUpdate 120 seconds away the entry lives
                // 120.
                long ttl = (then - now);
                long ttlSeconds = TimeUnit.MILLISECONDS.toSeconds(ttl);
                expirationValue = Math.min(expirationValue, ttlSeconds);
            }
        }

        // Only a positive, bounded value is stored; an already-passed nextUpdate gives a negative
        // value and skips caching. The int cast keeps values up to Integer.MAX_VALUE intact.
        if ((expirationValue < Long.MAX_VALUE) && (expirationValue > 0)) {
            ocspCache.putWithExpiry(caheKey, ocspResponse, (int) expirationValue);
        }
    }

    private static X509Certificate getResponderCertificate(
            X509CertificateHolder[] certs)
            throws CertificateException {
        X509Certificate responderCert = null;
        // An empty certificate array yields null, which check then resolves through the trusted
        // signer list or the issuer.
        if (certs.length > 0) {
            JcaX509CertificateConverter certificateConverter = new JcaX509CertificateConverter();
            // Conversion uses the BouncyCastle provider by name, so that provider must be
            // registered.
            certificateConverter.setProvider("BC");

            responderCert = certificateConverter.getCertificate(certs[0]);
        }
        return responderCert;
    }

    private String getOcspUrl(X509Certificate subjectCertificate,
                              X509Certificate issuerCertificate)
            throws CertPathValidatorException {
        String ocspUrl;
        // Precedence: the group's override URI, then a URI the group maps to this issuer, then the
        // subject's Authority Information Access extension.
        if (caGroup.isOcspOverride()) {
            ocspUrl = caGroup.getOcspUri();
        } else {
            ocspUrl = caGroup.getOcspUri(issuerCertificate);
            if (ocspUrl == null) {
                ocspUrl = getOcspUriFromCertificate(subjectCertificate);
            }
        }
        // Finding no responder URL is treated as a fallback condition, not as proof of revocation.
        if (ocspUrl == null) {
            throw new FallbackException(
                    ResourceBundleWrapper.LOGGING.
                            getString("OCSP_NO_AUTH_INFO_ACCESS_EXT"));
        }
        if (logger.isDebugEnabled()) {
            logger.debug("OCSP_RESPONDER_URL", ocspUrl);
        }
        return ocspUrl;
    }


    private static X509Certificate toX509Certificate(Certificate cert)
            throws CertPathValidatorException {
        // Any non-X.509 certificate in the path stops validation.
        if (cert instanceof X509Certificate) {
            return (X509Certificate) cert;
        } else {
            throw new CertPathValidatorException(
                    ResourceBundleWrapper.LOGGING.
                            getString("OCSP_CERT_NOT_X509"));
        }
    }

    private OCSPReq signRequest(OCSPReqBuilder reqGen)
            throws OperatorCreationException, IOException, CertificateEncodingException, OCSPException {
        // Uses the first registered provider for the configured signature algorithm to build the
        // content signer from the private key.
        String providerName = Security.getProviders("Signature." + signatureAlgorithm)[0].getName();
        ContentSigner contentSigner = new JcaContentSignerBuilder(signatureAlgorithm).setProvider(providerName).build(signingKey);

        // The whole signing chain, in stored order, is re-encoded and embedded so the responder
        // can identify and check the requestor.
        X509CertificateHolder[] bcX509CH = new X509CertificateHolder[signingCertificates.length];
        int i = 0;
        for (X509Certificate java_card : signingCertificates) {
            bcX509CH[i++] = new X509CertificateHolder(java_card.getEncoded());
        }

        return reqGen.build(contentSigner, bcX509CH);
    }

    /**
     * Generates random nonce.
     *
     * @return random nonce
     */
    private static byte[] generateNonce() {
        // The random instance is returned to the pool in finally, even if filling the array fails.
        SecureRandom random = secureRandomPool.getSecureRandom();
        try {
            byte[] bytes = new byte[NONCE_LENGTH];
            random.nextBytes(bytes);
            return (bytes);
        } finally {
            secureRandomPool.freeSecureRandom(random);
        }
    }

    /**
     * Verifies OCSP response signature.
     *
     * @param ocspResp  response
     * @param algorithm signature algorithm
     * @param cert      verification certificate
     * @throws CertPathValidatorException if invalid signature
     */
    private static void verifyResponseSignature(
            BasicOCSPResp ocspResp,
            String algorithm,
            X509Certificate cert)
            throws CertPathValidatorException, OperatorCreationException, OCSPException {
        // Picks the first provider offering the response's signature algorithm; an unsupported
        // algorithm fails before any key use.
        Provider provider = findSignatureProvider(algorithm);
        PublicKey publicKey = cert.getPublicKey();

        JcaContentVerifierProviderBuilder jcaContentVerifierProviderBuilder =
                new JcaContentVerifierProviderBuilder();
        jcaContentVerifierProviderBuilder.setProvider(provider);

        // A false result from BouncyCastle's signature check is turned into a validation failure.
        if (!ocspResp.isSignatureValid(jcaContentVerifierProviderBuilder.build(publicKey))) {
            throw new CertPathValidatorException(
                    ResourceBundleWrapper.LOGGING.getString("OCSP_VERIFY_FAILED"));
        }
    }

    /**
     * Verifies if delegated certificate signer is valid.
     *
     * @param issuer   certificate issuer
     * @param signCert certificate which has signed OCSP responder response
     * @throws CertificateException if a certificate parsing error occurred
     * @throws CertPathValidatorException
     *                              if certificate is not valid
     * @throws InvalidKeyException
     * @throws SignatureException
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     */
    private static void verifyDelegatedSigner(
            X509Certificate issuer,
            X509Certificate signCert)
            throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException,
            SignatureException, CertPathValidatorException {
        boolean verified = false;

        // A responder certificate equal to the issuer is accepted outright; the issuer's own
        // signature is then checked by verifyResponseSignature.
        if (!issuer.equals(signCert)) {

            X500Principal issuerSubject = issuer.getSubjectX500Principal();
            X500Principal signCertIssuer = signCert.getIssuerX500Principal();

            // A delegate must be issued directly by the subject CA, judged by matching the
            // issuer's subject to the delegate's issuer name.
            if (issuerSubject.equals(signCertIssuer)) {
                List<String> keyUsage =
                        signCert.getExtendedKeyUsage();
                // The delegate needs an extended key usage of anyExtendedKeyUsage or OCSP signing;
                // no other purpose qualifies.
                if (keyUsage.contains(
                        Oid.KEY_PURPOSE_ANYUSAGE.getOidString()) ||
                        keyUsage.contains(
                                Oid.KEY_PURPOSE_OCSP_SIGNING.getOidString())) {
                    // Checks that the issuer signed the delegate and that it is valid now; either
                    // call throws on failure instead of returning false.
                    signCert.verify(issuer.getPublicKey());
                    signCert.checkValidity();
                    // In FIPS mode the delegate certificate gets the additional key-store
                    // validation as well.
                    if (FipsManager.getInstance().isFipsMode()) {
                        PKIKeyStoreUtils.
                                validateCertificate(signCert);
                    }
                    verified = true;
                }
            }

            // Reaching here unverified means a name mismatch or a missing usage; the message names
            // both subjects.
            if (!verified) {
                Object[] args = new Object[]
                        {
                                CertificateUtils.getSubjectDn(issuer),
                                CertificateUtils.getSubjectDn(signCert)
                        };
                throw new CertPathValidatorException(
                        ResourceBundleWrapper.LOGGING.
                                getString("OCSP_RESPONSE_NOT_SIGNED_BY_ISSUER", args));
            }
        }
    }

    /**
     * Finds signature provider.
     *
     * @param algorithm JCA algorithm name.
     * @return provider
     * @throws CertPathValidatorException
     *          if provider cannot be found
     */
    private static Provider findSignatureProvider(String algorithm)
            throws CertPathValidatorException {
        // Security.getProviders returns null when nothing matches, so both null and empty are
        // handled.
        Provider[] providers = Security.getProviders("Signature." + algorithm);
        if ((providers == null) || (providers.length == 0)) {
            throw new CertPathValidatorException(
                    ResourceBundleWrapper.LOGGING.
                            getString("OCSP_UNSUPPORTED_ALGORITHM", algorithm));
        }
        return providers[0];
    }

    /**
     * Validates single responses.
     *
     * @param certID    certificate id
     * @param responses single responses
     * @return next update time of the matching response, or null if absent
     * @throws CertPathValidatorException
     *          if no acceptable response for the certificate is found
     */
    private static Date validateSingleResponses(
            CertificateID certID,
            SingleResp[] responses)
            throws CertPathValidatorException {

        // Only the first single response whose CertificateID equals the request's is evaluated;
        // others, including later duplicates, are skipped.
        boolean matchFound = false;
        Date now = new Date();
        Date expirationDate =
                null;

        for (SingleResp singleResp : responses) {
            if (!certID.equals(singleResp.getCertID())) {
                continue;
            }

            CertificateStatus certStatus =
                    singleResp.getCertStatus();

            Date thisUpdate =
                    singleResp.getThisUpdate();
            Date nextUpdate =
                    singleResp.getNextUpdate();

            // Clock skew in seconds widens the window on both sides; with 60 seconds, a thisUpdate
            // 30 seconds in the future becomes 30 seconds in the past and passes.
            int leeway =
                    SystemManager.getInstance().getSystemPolicy().
                            getClockSkew();
            if (leeway > 0) {
                long leewayMillis =
                        TimeUnit.SECONDS.toMillis(leeway);
                if (thisUpdate != null) {
                    thisUpdate = new Date(thisUpdate.getTime() -
                            leewayMillis);
                }
                if (nextUpdate != null) {
                    nextUpdate = new Date(nextUpdate.getTime() +
                            leewayMillis);
                }
            }

            // Rejected when thisUpdate is missing or still in the future, or when nextUpdate has
            // passed; a missing nextUpdate leaves the window open.
            if ((thisUpdate == null) ||
                    thisUpdate.after(now) ||
                    ((nextUpdate != null) && (nextUpdate.before(now)))) {
                // The error reports the unadjusted times from the response, not the skew-widened
                // ones.
                Object[] args = new Object[]
                        {
                                singleResp.getThisUpdate(),
                                singleResp.getNextUpdate()
                        };
                throw new CertPathValidatorException(
                        ResourceBundleWrapper.LOGGING.
                                getString("OCSP_INVALID_RESPONSE_TIME", args));
            }

            // Any extension on the matching single response is rejected, critical or not.
            Collection<?> extensionOids =
                    singleResp.getExtensionOIDs();
            if (!extensionOids.isEmpty()) {
                throw new CertPathValidatorException(
                        ResourceBundleWrapper.LOGGING.
                                getString("OCSP_UNSUPPORTED_CRITICAL_EXT"));
            }

            // A revoked status without a reason code is treated as reason 0 and therefore rejects
            // the certificate.
            if (certStatus instanceof RevokedStatus) {
                RevokedStatus revokedStatus = (RevokedStatus) certStatus;
                int revokedReason = 0;
                if (revokedStatus.hasRevocationReason()) {
                    revokedReason = revokedStatus.getRevocationReason();
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("OCSP_REVOCATION_REASON",
                            revokedReason);
                }

                // 8 = removeFromCRL
                if (revokedReason != 8) {
                    throw new CertPathValidatorException(
                            ResourceBundleWrapper.LOGGING.
                                    getString("OCSP_REVOCATION_REASON", revokedReason));
                }

            } else if (certStatus != null) {
                // BouncyCastle represents the good status as null, so a non-null, non-revoked
                // status here is unknown and falls back.
                throw new FallbackException(
                        ResourceBundleWrapper.LOGGING.
                                getString("OCSP_UNKNOWN_STATUS"));
            }

            // The raw nextUpdate, not the skew-adjusted one, is returned and used for cache
            // lifetime.
            matchFound = true;
            expirationDate = singleResp.getNextUpdate();
            break;
        }

        // A response that never mentions this certificate is a hard failure, not a fallback.
        if (!matchFound) {
            throw new CertPathValidatorException(ResourceBundleWrapper.LOGGING.
                    getString("OCSP_MISSING_RESPONSE"));
        }
        return (expirationDate);
    }

    /**
     * Rethrow original exception, which caused failover.
     *
     * @param ex excepton
     * @throws CertPathValidatorException
     */
    private static void rethrowAsFallback(
            Exception ex)
            throws CertPathValidatorException {
        // The cause's message replaces the exception's own when a cause exists; neither exception
        // is attached to the new one.
        String msg = ex.getMessage();
        Throwable cause = ex.getCause();
        if (cause != null) {
            msg = cause.getMessage();
        }
        throw new FallbackException(msg);
    }

    /**
     * Determines if the OCSP check is enabled for this certificate group.
     *
     * @return true if the check should be performed, false otherwise
     */
    public boolean isOcspEnabled() {
        return (ocspEnabled);
    }

    /**
     * Gets OCSP URI from certificate. The method looks at Authority
     * Info Access extension.
     *
     * @param cert certificate to verify
     * @return OCSP Url or null if absent
     * @throws CertPathValidatorException
     *          if parsing error occurs
     */
    private static String getOcspUriFromCertificate(X509Certificate cert)
            throws CertPathValidatorException {
        // Reads the Authority Information Access extension; a certificate without it gives null.
        String res = null;
        ASN1Primitive asn1 = getExtensionAsAsn1(cert,
                Oid.AUTHORITY_INFO_ACCESS.getOidString());
        if (asn1 != null) {
            AuthorityInformationAccess authInfoAccess =
                    AuthorityInformationAccess.getInstance(asn1);
            List<String> ocspUrls = getOcspUris(authInfoAccess);
            // With several OCSP locations, only the first URI in extension order is used.
            if (ocspUrls.size() > 0) {
                res = ocspUrls.get(0);
            }
        }
        return (res);
    }

    /**
     * Gets OCSP Urls from Authority Info Access extension.
     *
     * @param authInfoAccess Authority Info Access info
     * @return OCSP responder Urls or empty list if none found
     */
    private static List<String> getOcspUris(
            AuthorityInformationAccess authInfoAccess) {
        // Collects URI-form locations of OCSP access descriptions; other access methods and
        // non-URI names are skipped.
        List<String> ocspUrls = new ArrayList<>();
        if (authInfoAccess != null) {
            AccessDescription[] accessDescription =
                    authInfoAccess.getAccessDescriptions();
            for (AccessDescription accessDescripion : accessDescription) {
                if (accessDescripion.getAccessMethod().
                        equals(AccessDescription.id_ad_ocsp)) {
                    GeneralName generalName =
                            accessDescripion.getAccessLocation();
                    // Only uniformResourceIdentifier names are accepted, whose value is an
                    // IA5String and so can be cast.
                    if (generalName.getTagNo() == GeneralName.uniformResourceIdentifier) {
                        String value = ((DERIA5String) generalName.getName()).
                                getString();
                        ocspUrls.add(value);
                    }
                }
            }
        }
        return (ocspUrls);
    }

    /**
     * Gets extension from certificate.
     *
     * @param cert  certificate
     * @param oid   extension oid
     * @return ASN1 object or null if extension is absent
     * @throws CertPathValidatorException if parsing error occurs
     */
    private static ASN1Primitive getExtensionAsAsn1(
            X509Certificate cert, String oid)
            throws CertPathValidatorException {
        // getExtensionValue returns the DER OCTET STRING wrapping the extension, or null when the
        // extension is absent.
        byte[] encoded = cert.getExtensionValue(oid);
        if (encoded == null) {
            return (null);
        }
        return (parseAsn1(encoded));
    }

    /**
     * Parses an encoded extension value (an OCTET STRING) and returns
     * the object wrapped inside it.
     *
     * @param encoding encoded extension value
     * @return parsed inner object
     * @throws CertPathValidatorException if the encoding is invalid
     */
    private static ASN1Primitive parseAsn1(byte[] encoding)
            throws CertPathValidatorException {
        try {
            // Two reads are needed: the first unwraps the OCTET STRING and the second parses the
            // extension's own structure from its octets.
            ASN1InputStream aaInStr = new ASN1InputStream(encoding);
            ASN1OctetString str;
            try {
                str = (ASN1OctetString) aaInStr.readObject();
            } finally {
                aaInStr.close();
            }

            // A wrong outer type would throw ClassCastException above, which is not covered by the
            // IOException handler here.
            aaInStr = new ASN1InputStream(str.getOctets());
            try {
                return aaInStr.readObject();
            } finally {
                aaInStr.close();
            }
        } catch (IOException e) {
            throw new CertPathValidatorException(e);
        }
    }
}

/*
 * Decides whether a peer's X.509 chain is trusted, and logs certificates in a readable form. The
 * constructor takes a delegate trust manager and a CA group, and turns the delegate's self-signed
 * accepted issuers into a fixed set of trust anchors, once. Both check methods go through
 * checkAndBuildChain, which builds a PKIX path and then validates it with revocation handled by an
 * OCSP fallback checker. Each check then tests the leaf for client usage or for the auth type. The
 * static helpers lay out multi-line values with a newline plus 21 spaces before each further line.
 */
package com.ralreza.server.security;

import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.crl.OcspFallbackPathChecker;
import com.ralreza.server.security.pki.AuthorityKeyIds;
import com.ralreza.server.security.pki.CAGroup;
import com.ralreza.server.security.pki.KeyStoreUtil;
import com.ralreza.server.security.pki.KeyUsageEnum;
import com.ralreza.server.security.pki.PKIKeyStoreUtils;
import com.ralreza.util.StringUtils;
import com.ralreza.util.oid.Oid;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

/**
 * Wraps a delegate X509TrustManager. The delegate supplies issuers and candidate certificates, but
 * the path building and validation are done here.
 */
public final class CertificateTrustManager implements X509TrustManager {
    private final X509TrustManager trustManager;
    private final CAGroup caGroup;
    private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();
    private static final String INDENT = "                     ";
    /**
     * Filled once in the constructor. Issuers that the delegate returns later become candidates
     * but never anchors.
     */
    private final Set<TrustAnchor> trustAnchors;

    /**
     * Rejects a null delegate or CA group before anything else, because initTrustAnchors needs the
     * delegate.
     */
    public CertificateTrustManager(final X509TrustManager trustManager, final CAGroup cag) {
        if (trustManager == null) {
            throw new NullPointerException(ResourceBundleWrapper.LOGGING.getString("TR_X509_TRUST_MANAGER_NULL"));
        }
        this.trustManager = trustManager;
        if (cag == null) {
            throw new IllegalArgumentException(ResourceBundleWrapper.LOGGING.getString("TR_CAGROUP_NULL"));
        }
        this.caGroup = cag;
        final X509Certificate[] trustedCerts = trustManager.getAcceptedIssuers();
        if (LOG.isFineEnabled()) {
            // Logged at finer level but guarded by the fine check, and only when the delegate has
            // at least one trusted certificate.
            if (trustedCerts != null && trustedCerts.length != 0) {
                LOG.finer("TR_CREATING_MANAGER", cag.getReferenceName());
            }
        }
        // Must run after this.trustManager is assigned, since it reads the delegate's accepted
        // issuers.
        this.trustAnchors = this.initTrustAnchors();
    }

    @Override
    public final void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
        // The returned path is leaf-first and ends with the trust anchor, so index 0 is always the
        // peer's own certificate.
        final X509Certificate[] certPath = this.checkAndBuildChain(chain, authType);
        final X509Certificate endUserCert = certPath[0];
        try {
            // Path trust is already established at this point; this adds the client-usage check on
            // the leaf, and a failure is logged with the leaf's DN before being rethrown
            // unchanged.
            PKIKeyStoreUtils.checkClientUsage(endUserCert);
        } catch (CertificateException ex) {
            LOG.warning("TR_CLIENT_AUTH_FAILED", CertificateUtils.getCertificateDn(endUserCert), ex);
            throw ex;
        }
    }

    @Override
    public final void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
        final X509Certificate[] certPath = this.checkAndBuildChain(chain, authType);
        final X509Certificate endUserCert = certPath[0];
        try {
            // Checks the leaf against the handshake auth type; a failure is logged and rethrown
            // unchanged.
            PKIKeyStoreUtils.checkAuthType(endUserCert, authType);
        } catch (CertificateException ex) {
            LOG.warning("TR_SERVER_AUTH_FAILED", CertificateUtils.getCertificateDn(endUserCert), ex);
            throw ex;
        }
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        X509Certificate[] acceptedCerts;
        // When the CA group turns advertising off, an empty array is returned instead of the
        // delegate's issuers. This changes only what is offered to peers, not which chains are
        // accepted.
        if (this.caGroup.isSendAcceptedIssuers()) {
            acceptedCerts = this.trustManager.getAcceptedIssuers();
        } else {
            acceptedCerts = new X509Certificate[0];
        }
        return acceptedCerts;
    }

    /**
     * Throws IllegalArgumentException, not CertificateException, for a null or empty chain or auth
     * type. Otherwise it returns the built path, leaf first with the anchor last. In FIPS mode
     * every certificate in that path, anchor included, must also pass validateCertificate.
     */
    public final X509Certificate[] checkAndBuildChain(final X509Certificate[] chain, final String authType) throws CertificateException {
        if (chain == null || chain.length == 0) {
            LOG.warning("TR_NO_CERT_CHAIN");
            throw new IllegalArgumentException(ResourceBundleWrapper.LOGGING.getString("TR_NO_CERT_CHAIN"));
        }
        if (authType == null || authType.length() == 0) {
            LOG.warning("TR_NO_AUTH_TYPE");
            throw new IllegalArgumentException(ResourceBundleWrapper.LOGGING.getString("TR_NO_AUTH_TYPE"));
        }
        if (LOG.isFineEnabled()) {
            final String[] args = new String[]{formatSubjects(chain), authType};
            LOG.fine("TR_BUILDING_CERT_PATH", args);
        }
        final X509Certificate[] positionedPath = this.buildCertPath(chain);
        if (LOG.isFineEnabled()) {
            LOG.finer("TR_BUILD_CERT_PATH_SUCCEEDED", formatSubjects(positionedPath));
        }
        if (FipsManager.getInstance().isFipsMode()) {
            for (X509Certificate cert : positionedPath) {
                PKIKeyStoreUtils.validateCertificate(cert);
            }
        }
        return positionedPath;
    }

    // Revocation is checked by the OCSP fallback checker instead of the built-in PKIX revocation check.
    private final X509Certificate[] buildCertPath(final X509Certificate[] chain) throws CertificateException {
        CertPath path;
        X509Certificate trustedRootCert;
        try {
            final X509Certificate[] certs = chain;
            final int length = certs.length;
            int index = 0;
            // Checks every supplied certificate against the current time before any path building.
            // The first expired or not-yet-valid one aborts with its subject and date in the
            // message.
            while (index < length) {
                final X509Certificate cert = certs[index];
                try {
                    cert.checkValidity();
                } catch (CertificateExpiredException ex) {
                    final String certSubject = CertificateUtils.getSubjectDn(cert);
                    // The new exception carries only the localized message; the original exception
                    // is not attached as its cause.
                    throw new CertificateExpiredException(ResourceBundleWrapper.LOGGING.getString("TR_EXPIRED_CERTIFICATE", new String[]{certSubject, cert.getNotAfter().toString()}));
                } catch (CertificateNotYetValidException ex) {
                    final String certSubject = CertificateUtils.getSubjectDn(cert);
                    throw new CertificateNotYetValidException(ResourceBundleWrapper.LOGGING.getString("TR_NOT_YET_VALID", new String[]{certSubject, cert.getNotBefore().toString()}));
                }
                ++index;
            }
            final X509CertSelector selector = new X509CertSelector();
            // chain[0] is treated as the end-entity target. The rest of the chain serves only as
            // candidate intermediates, so its order beyond the first element does not matter.
            selector.setCertificate(chain[0]);
            // Throws InvalidAlgorithmParameterException when trustAnchors is empty, for example
            // when no accepted issuer is self-signed. That exception is reported below as a build
            // failure.
            final PKIXBuilderParameters params = new PKIXBuilderParameters(this.trustAnchors, selector);
            final Collection<X509Certificate> candidates = this.collectCandidates(chain);
            final CertStore certStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(candidates));
            params.addCertStore(certStore);
            // The builder does no revocation checking; revocation is left to the validation pass
            // below.
            params.setRevocationEnabled(false);
            final CertPathBuilder cpb = CertPathBuilder.getInstance("PKIX");
            final PKIXCertPathBuilderResult builderResult = (PKIXCertPathBuilderResult) cpb.build(params);
            path = builderResult.getCertPath();
            trustedRootCert = builderResult.getTrustAnchor().getTrustedCert();
            // A second, separate validation runs over the built path with the same anchors and
            // store. This lets the custom checker take part.
            final PKIXParameters validatorParams = new PKIXParameters(this.trustAnchors);
            validatorParams.addCertStore(certStore);
            validatorParams.setRevocationEnabled(false);
            // The checker gets the anchor certificate the builder chose, so it must be created
            // after build() succeeds.
            final OcspFallbackPathChecker ocspFallbackChecker = new OcspFallbackPathChecker(trustedRootCert, this.caGroup, null);
            // false selects reverse-order checking, from the anchor toward the target, which is
            // the order PKIX validation feeds certificates in.
            ocspFallbackChecker.init(false);
            validatorParams.addCertPathChecker(ocspFallbackChecker);
            final CertPathValidator cpv = CertPathValidator.getInstance("PKIX");
            cpv.validate(path, validatorParams);
        } catch (CertPathBuilderException e) {
            // Uses the first non-null message in the cause chain; when there is none, a localized
            // unknown-cause text is used instead.
            String causeMsg = rootCauseMessage(e);
            if (causeMsg == null) {
                causeMsg = ResourceBundleWrapper.LOGGING.getString("TR_UNKNOWN");
            }
            LOG.fine("TR_FAILURE_CAUSE", new Object[]{causeMsg});
            final CertificateException ce = new CertificateException(ResourceBundleWrapper.LOGGING.getString("TR_NO_CERT_PATH"));
            try {
                // The exception was built with a message only, so its cause is still unset. The
                // catch merely guards initCause against an already-set cause.
                ce.initCause(e);
            }
            catch (IllegalStateException ignored) {}
            throw ce;
        } catch (CertPathValidatorException e) {
            // Covers validation failures, including any failure the OCSP fallback checker reports.
            LOG.finer("TR_INVALID_CERT_PATH", e.getMessage());
            final String msg = e.getMessage() == null ? "" : e.getMessage();
            final CertificateException ce = new CertificateException(ResourceBundleWrapper.LOGGING.getString("TR_INVALID_CERT_PATH", new Object[]{msg}));
            try {
                ce.initCause(e);
            }
            catch (IllegalStateException ignored) {}
            throw ce;
        } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException e) {
            LOG.severe("TR_CERT_PATH_BUILD_FAILED", e);
            final CertificateException ce = new CertificateException(ResourceBundleWrapper.LOGGING.getString("TR_CERT_PATH_BUILD_FAILED", new Object[]{e.getMessage()}));
            try {
                ce.initCause(e);
            }
            catch (IllegalStateException ignored) {}
            throw ce;
        }
        final List<X509Certificate> result = new ArrayList<>();
        for (final Certificate pathCert : path.getCertificates()) {
            if (pathCert instanceof X509Certificate) {
                result.add((X509Certificate) pathCert);
            }
        }
        result.add(trustedRootCert);
        return result.toArray(new X509Certificate[0]);
    }

    private final Collection<X509Certificate> collectCandidates(final X509Certificate[] chain) {
        // LinkedHashSet drops duplicate certificates and keeps the peer's chain ahead of the
        // delegate's issuers.
        final Set<X509Certificate> set = new LinkedHashSet<>();
        if (chain != null) {
            Collections.addAll(set, chain);
        }
        // The delegate's accepted issuers are added as possible intermediates, so a peer may omit
        // certificates the delegate already knows.
        Collections.addAll(set, this.trustManager.getAcceptedIssuers());
        return set;
    }

    // Only self-signed accepted issuers become trust anchors.
    private final Set<TrustAnchor> initTrustAnchors() {
        if (LOG.isFinestEnabled()) {
            LOG.finest("initTrustAnchors()");
        }
        final Set<TrustAnchor> result = new LinkedHashSet<>();
        final X509Certificate[] trustedCerts = this.trustManager.getAcceptedIssuers();
        // With no issuers, the empty set is returned and every later path build fails for lack of
        // anchors.
        if (trustedCerts.length == 0) {
            return result;
        }
        KeyStore trustAnchorKs = null;
        boolean keyStoreError = false;
        try {
            trustAnchorKs = KeyStore.getInstance("JKS");
            // Loading with a null stream initializes an empty keystore, which is required before
            // entries can be set.
            trustAnchorKs.load(null, null);
        } catch (KeyStoreException | IOException | CertificateException | NoSuchAlgorithmException e) {
            LOG.severe("TR_UNABLE_TO_BUILD_TA_KEYSTORE", e);
            keyStoreError = true;
        }
        if (keyStoreError) {
            return result;
        }
        for (int i = 0; i < trustedCerts.length; ++i) {
            final X509Certificate trustCert = trustedCerts[i];
            if (!PKIKeyStoreUtils.isSelfSigned(trustCert)) {
                continue;
            }
            // The index keeps aliases unique; skipped non-self-signed certificates leave gaps, for
            // example alias0 and alias2.
            final String alias = "alias" + i;
            try {
                KeyStoreUtil.setCertificateEntry(trustAnchorKs, alias, trustCert);
            } catch (KeyStoreException e2) {
                // A certificate that cannot be stored is logged and skipped, and the remaining
                // ones are still tried.
                LOG.finer("TR_UNABLE_TO_SET_CERT", CertificateUtils.getSubjectDn(trustCert));
            }
        }
        try {
            // PKIXParameters(KeyStore) throws when the keystore has no trusted certificate
            // entries, so an empty keystore is skipped and yields an empty set.
            if (trustAnchorKs.size() != 0) {
                final PKIXParameters params = new PKIXParameters(trustAnchorKs);
                final Set<TrustAnchor> trustAnchors = params.getTrustAnchors();
                result.addAll(trustAnchors);
            }
        } catch (KeyStoreException | InvalidAlgorithmParameterException e3) {
            LOG.severe("TR_UNABLE_TO_BUILD_TA_KEYSTORE", e3);
        }
        return result;
    }

    /**
     * Does nothing unless fine logging is on or when certs is null. Otherwise it formats all
     * certificates into one string and emits a single fine-level message under the localized
     * title.
     */
    public static final void logCertChain(final String title, final X509Certificate[] certs) {
        if (!LOG.isFineEnabled()) {
            return;
        }
        if (certs == null) {
            return;
        }
        final DateFormat df = DateFormat.getDateTimeInstance(2, 0);
        final StringBuilder certChain = new StringBuilder();
        for (int i = 0; i < certs.length; ++i) {
            final X509Certificate cert = certs[i];
            final boolean isCa = PKIKeyStoreUtils.isCa(cert);
            final PublicKey pk = cert.getPublicKey();
            final String certParams = ResourceBundleWrapper.LOGGING.getString("TR_CERT_TYPE", new Object[]{cert.getType(), Integer.toString(cert.getVersion())});
            // The path length constraint is appended only for CA certificates, since
            // getBasicConstraints is meaningful only there.
            final String caData = ResourceBundleWrapper.LOGGING.getString("TR_CERT_CA", new Object[]{LogUtils.yesNo(isCa)}) + (isCa ? (", " + ResourceBundleWrapper.LOGGING.getString("TR_CERT_PATH_LENGTH_CONSTRAINT", new Object[]{Integer.toString(cert.getBasicConstraints())})) : "");
            // The signature OID is shown in parentheses after the algorithm name only when it is
            // non-empty.
            final String sig = cert.getSigAlgName() + (StringUtils.isEmpty((CharSequence)cert.getSigAlgOID()) ? "" : (" (OID " + cert.getSigAlgOID() + ")"));
            // The 20 positions must match the placeholders of the TR_PRINT_CERT resource; index 0
            // is the 1-based position of the certificate in the chain.
            final Object[] args = new Object[20];
            args[0] = i + 1;
            args[1] = certParams;
            args[2] = CertificateUtils.principalToString(cert.getSubjectX500Principal());
            args[3] = formatSubjectAltNames(cert);
            args[4] = CertificateUtils.principalToString(cert.getIssuerX500Principal());
            args[5] = CertificateUtils.formatSerialNumber(cert);
            args[6] = df.format(cert.getNotBefore());
            args[7] = df.format(cert.getNotAfter());
            args[8] = caData;
            args[9] = formatKeyUsage(cert);
            args[10] = formatExtendedKeyUsage(cert);
            args[11] = formatPolicyOids(cert);
            args[12] = AuthorityKeyIds.getCrlDistributionPointsString(cert);
            args[13] = AuthorityKeyIds.getSubjectKeyIdentifierString(cert);
            args[14] = formatOids(cert.getCriticalExtensionOIDs());
            args[15] = formatOids(cert.getNonCriticalExtensionOIDs());
            // A certificate with no public key gets an empty fingerprint rather than a failed log
            // call.
            args[16] = (pk == null) ? "" : PKIKeyStoreUtils.sha1Fingerprint(pk);
            args[17] = PKIKeyStoreUtils.formatCertificateHash(cert, "MD5");
            args[18] = PKIKeyStoreUtils.formatCertificateHash(cert, "SHA-1");
            args[19] = sig;
            certChain.append(ResourceBundleWrapper.LOGGING.getString("TR_PRINT_CERT", args));
        }
        LOG.fine("TR_X509_CERT_CHAIN", new Object[]{ResourceBundleWrapper.LOGGING.getString(title), certChain.toString()});
    }

    /**
     * Null or empty input gives "". For OIDs a and b the result is the formatted a, a newline, 21
     * spaces, then the formatted b, with no trailing newline.
     */
    private static final String formatOids(final Set<String> oids) {
        final StringBuilder buf = new StringBuilder();
        if (oids != null && !oids.isEmpty()) {
            boolean first = true;
            final Iterator<String> iterator = oids.iterator();
            while (iterator.hasNext()) {
                final String oid = iterator.next();
                if (!first) {
                    buf.append("                     ");
                }
                else {
                    first = false;
                }
                buf.append(Oid.getOidWithFormattedName(oid));
                if (iterator.hasNext()) {
                    buf.append("\n");
                }
            }
        }
        return buf.toString();
    }

    private static final String formatPolicyOids(final X509Certificate cert) {
        // The list goes through a LinkedHashSet, so duplicates are dropped and the first-seen
        // order is kept before formatting.
        return formatOids(new LinkedHashSet<String>(Arrays.asList(AuthorityKeyIds.getNetscapeCertTypes(cert))));
    }

    /**
     * Each extended key usage OID goes on its own indented line. When there are none, or parsing
     * fails, the result is "", and the failure is logged only at finest level.
     */
    private static final String formatExtendedKeyUsage(final X509Certificate cert) {
        String result = "";
        try {
            final List<String> list = cert.getExtendedKeyUsage();
            if (list != null && !list.isEmpty()) {
                final StringBuilder buf = new StringBuilder();
                for (int i = 0; i < list.size(); ++i) {
                    if (i > 0) {
                        buf.append("                     ");
                    }
                    final String s = list.get(i);
                    buf.append(Oid.getOidWithFormattedName(s));
                    if (i + 1 < list.size()) {
                        buf.append("\n");
                    }
                }
                result = buf.toString();
            }
        } catch (CertificateParsingException e) {
            LOG.finest(e.getMessage(), e);
        }
        return result;
    }

    private static final String formatKeyUsage(final X509Certificate cert) {
        String str = "";
        // A null array yields ""; otherwise the strings are joined with the indented multi-line
        // layout.
        final String[] usages = KeyUsageEnum.getKeyUsageStrings(cert);
        if (usages != null) {
            final StringBuilder buf = joinLines(usages);
            str = buf.toString();
        }
        return str;
    }

    /**
     * Same layout as formatOids: the second and later items are preceded by 21 spaces, items are
     * separated by newlines, and nothing trails the last one. An empty array gives an empty
     * builder.
     */
    private static StringBuilder joinLines(final String[] items) {
        final StringBuilder buf = new StringBuilder();
        for (int i = 0; i < items.length; ++i) {
            final String s = items[i];
            if (i > 0) {
                buf.append("                     ");
            }
            buf.append(s);
            if (i + 1 < items.length) {
                buf.append("\n");
            }
        }
        return buf;
    }

    /**
     * Returns "" when the certificate has no subject alternative names or they cannot be parsed.
     * Otherwise each formatted general name goes on its own indented line.
     */
    private static final String formatSubjectAltNames(final X509Certificate cert) {
        String result = "";
        try {
            final Collection<List<?>> c = cert.getSubjectAlternativeNames();
            if (c != null && !c.isEmpty()) {
                final String[] list = PKIKeyStoreUtils.formatGeneralNames(c);
                final StringBuilder buf = new StringBuilder();
                for (int i = 0; i < list.length; ++i) {
                    final String s = list[i];
                    if (i > 0) {
                        buf.append("                     ");
                    }
                    buf.append(s);
                    if (i + 1 < list.length) {
                        buf.append("\n");
                    }
                }
                result = buf.toString();
            }
        } catch (CertificateParsingException e) {
            LOG.finest(e.getMessage(), e);
        }
        return result;
    }

    /**
     * One certificate gives its bare DN. Two or more give numbered lines, for example "1. dnA\n2.
     * dnB\n", each ending in a newline.
     */
    private static final String formatSubjects(final X509Certificate[] certs) {
        final StringBuilder str = new StringBuilder();
        for (int i = 0; i < certs.length; ++i) {
            final X509Certificate cert = certs[i];
            final String subject = CertificateUtils.getCertificateDn(cert);
            if (certs.length > 1) {
                str.append(i + 1).append(". ");
            }
            str.append(subject);
            if (certs.length > 1) {
                str.append("\n");
            }
        }
        return str.toString();
    }

    /**
     * Walks the cause chain until a non-null message appears. The first pass rereads t itself. If
     * t has no message but its cause says "x", the result is "x"; if no message exists anywhere,
     * the result is null.
     */
    private static final String rootCauseMessage(Throwable t) {
        String result = t.getMessage();
        Throwable cause = t;
        while (cause != null && result == null) {
            result = cause.getMessage();
            cause = cause.getCause();
        }
        return result;
    }
}

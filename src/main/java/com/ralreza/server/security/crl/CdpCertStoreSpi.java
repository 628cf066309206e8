/*
 * Supplies CRLs to certificate path checking by fetching them from distribution points; the store
 * holds none. engineGetCRLs gets a list of URIs from distributionPoints and tries them in order.
 * LDAP URIs go to LdapCrlLoader and all others to WebUtils, and the first one whose bytes parse as
 * X.509 CRLs ends the search. No state is kept between calls, so every call fetches again.
 */
package com.ralreza.server.security.crl;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.web.WebUtils;

import java.io.ByteArrayInputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CRL;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A CRL store that fetches the CRLs of a certificate from its CRL distribution points: the one
 * named by a {@link CrlSelector}, else the URIs of the distribution points extension of the
 * checked certificate. LDAP URIs are read from the directory, all others downloaded.
 */
public final class CdpCertStoreSpi extends CertStoreSpi {

    private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();

    private static final String CRL_DISTRIBUTION_POINTS_OID = "2.5.29.31";

    public CdpCertStoreSpi() throws InvalidAlgorithmParameterException {
        // No CertStoreParameters are used; each call is directed only by the selector passed to
        // it.
        super(null);
    }

    /**
     * The store holds no certificates.
     */
    @Override
    public Collection<? extends Certificate> engineGetCertificates(final CertSelector selector) {
        return Collections.emptyList();
    }

    /**
     * Fetches the CRLs from the first distribution point that answers, and returns those that
     * match the selector.
     */
    @Override
    public Collection<? extends CRL> engineGetCRLs(final CRLSelector selector) throws CertStoreException {
        final List<String> uris = distributionPoints(selector);
        CertStoreException failure = null;
        for (final String uri : uris) {
            try {
                // The prefix test ignores case and also catches "ldaps" URIs.
                final byte[] crlBytes = uri.toLowerCase().startsWith("ldap")
                        ? LdapCrlLoader.loadCrlBytes(uri)
                        : WebUtils.getBytesFromURL(uri, null, null, null);
                final Collection<? extends CRL> crls = CertificateFactory.getInstance("X.509")
                        .generateCRLs(new ByteArrayInputStream(crlBytes));
                final List<CRL> matching = new ArrayList<>();
                for (final CRL crl : crls) {
                    // A null selector keeps every fetched CRL.
                    if (selector == null || selector.match(crl)) {
                        matching.add(crl);
                    }
                }
                // Returns even when no CRL matched, so later URIs are tried only after a failure
                // to fetch or parse.
                return matching;
            } catch (Exception e) {
                LOG.fine("Failed to fetch CRL from " + uri, e);
                // Only the last failure is kept, and it is thrown only when every URI failed.
                failure = new CertStoreException(e);
            }
        }
        if (failure != null) {
            throw failure;
        }
        // Reached only when there were no URIs to try.
        return Collections.emptyList();
    }

    private static List<String> distributionPoints(final CRLSelector selector) throws CertStoreException {
        // CrlSelector extends X509CRLSelector, so it must be tested first; with a null
        // distribution point it falls through to the checked certificate's own extension.
        if (selector instanceof CrlSelector && ((CrlSelector) selector).getDistributionPoint() != null) {
            return Collections.singletonList(((CrlSelector) selector).getDistributionPoint());
        }
        if (selector instanceof X509CRLSelector) {
            final X509Certificate certificate = ((X509CRLSelector) selector).getCertificateChecking();
            if (certificate != null) {
                try {
                    // getExtensionValue returns the DER OCTET STRING that
                    // CrlDistributionPointsInfo.parse unwraps; a certificate without the extension
                    // gives null and so no URIs.
                    final byte[] extension = certificate.getExtensionValue(CRL_DISTRIBUTION_POINTS_OID);
                    if (extension != null) {
                        // Only URI names are used; directory names and other name forms are left
                        // out.
                        return CrlDistributionPointsInfo.parse(extension).getUris();
                    }
                } catch (Exception e) {
                    // A malformed extension fails the whole call instead of giving an empty list.
                    throw new CertStoreException(e);
                }
            }
        }
        return Collections.emptyList();
    }
}

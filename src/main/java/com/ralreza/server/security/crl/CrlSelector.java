/*
 * Extends X509CRLSelector without changing its matching, only to carry the issuer certificate and
 * a distribution point. CdpCertStoreSpi fetches from that point alone when it is non-null, and
 * otherwise from the points of the certificate being checked.
 */
package com.ralreza.server.security.crl;

import java.security.cert.X509CRLSelector;
import java.security.cert.X509Certificate;

/**
 * Selects the CRLs of an issuer, and tells the store the issuer certificate and the distribution
 * point to fetch them from.
 */
public final class CrlSelector extends X509CRLSelector {

    private final X509Certificate issuerCertificate;

    private final String distributionPoint;

    /**
     * @param issuerCertificate the certificate of the CRL issuer
     * @param distributionPoint the distribution point URI; {@code null} to use the ones of the
     *     checked certificate
     */
    public CrlSelector(final X509Certificate issuerCertificate, final String distributionPoint) {
        this.issuerCertificate = issuerCertificate;
        this.distributionPoint = distributionPoint;
    }

    public X509Certificate getIssuerCertificate() {
        return issuerCertificate;
    }

    public String getDistributionPoint() {
        return distributionPoint;
    }
}

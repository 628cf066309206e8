/*
 * Holds one CRL cache entry in the form CrlDatabase writes and reads it: the CRLs, both
 * certificates, the key, the distribution point and the policy name. Every field is fixed at
 * construction except the subject certificate, which setSubjectCertificate can replace.
 */
package com.ralreza.server.security.crl;

import java.security.cert.CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;

/**
 * The CRLs fetched for one issuer and distribution point, with the certificates needed to fetch
 * them again, kept under a key in the CRL cache and the CRL database.
 */
public final class CrlCacheEntry {

    /**
     * Kept as passed, not copied, so later changes to the caller's collection show through here.
     */
    private final Collection<CRL> crls;

    /**
     * Not final: the only field a holder of the entry can change after construction.
     */
    private X509Certificate subjectCertificate;

    /**
     * CrlDatabase.storeCrl reads the encodings of this and of the subject certificate, so both
     * must be non-null for an entry that is stored.
     */
    private final X509Certificate issuerCertificate;

    private final String key;

    private final String distributionPoint;

    private final String policyName;

    /**
     * @param crls the CRLs
     * @param subjectCertificate the certificate whose check fetched them
     * @param issuerCertificate the certificate of the CRL issuer
     * @param key the cache key
     * @param distributionPoint the distribution point they came from; may be {@code null}
     * @param policyName the name of the CRL policy
     */
    public CrlCacheEntry(final Collection<CRL> crls, final X509Certificate subjectCertificate,
                         final X509Certificate issuerCertificate, final String key,
                         final String distributionPoint, final String policyName) {
        this.crls = crls;
        this.subjectCertificate = subjectCertificate;
        this.issuerCertificate = issuerCertificate;
        this.key = key;
        this.distributionPoint = distributionPoint;
        this.policyName = policyName;
    }

    public Collection<CRL> getCrls() {
        return crls;
    }

    public X509Certificate getSubjectCertificate() {
        return subjectCertificate;
    }

    public void setSubjectCertificate(final X509Certificate subjectCertificate) {
        this.subjectCertificate = subjectCertificate;
    }

    public X509Certificate getIssuerCertificate() {
        return issuerCertificate;
    }

    public String getKey() {
        return key;
    }

    public String getDistributionPoint() {
        return distributionPoint;
    }

    public String getPolicyName() {
        return policyName;
    }
}

/*
 * Checks each certificate's revocation status with OCSP first and falls back to CRL checking when
 * needed. Both delegates are built from the same CA certificate and group, and init forwards the
 * direction to both. If OCSP is disabled, only the CRL check runs. If OCSP raises a
 * FallbackException, the CRL check runs when CRL policies exist; without them the exception is
 * rethrown. Any other exception from OCSP propagates without fallback.
 */
package com.ralreza.server.security.crl;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.pki.CAGroup;

import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Set;

public class OcspFallbackPathChecker extends PKIXCertPathChecker {

    private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();
    private final OcspValidator ocspChecker;
    private final CrlRevocationChecker crlChecker;

    public OcspFallbackPathChecker(X509Certificate caCert, CAGroup caGroup, Date checkDate) throws CertPathValidatorException {
        this.crlChecker = new CrlRevocationChecker(caCert, caGroup, checkDate);
        this.ocspChecker = new OcspValidator(caCert, caGroup);
    }

    @Override
    public void init(boolean forward) throws CertPathValidatorException {
        this.ocspChecker.init(forward);
        this.crlChecker.init(forward);
    }

    @Override
    public boolean isForwardCheckingSupported() {
        // Only reverse checking is supported, so the path is checked from the trust anchor towards
        // the target.
        return false;
    }

    @Override
    public Set<String> getSupportedExtensions()
    {
    	return null;
    }
    
    @Override
    public void check(Certificate cert, Collection<String> unresolvedCritExts) throws CertPathValidatorException 
    {
        // The flag stays true when OCSP is disabled or falls back, and this routes the certificate
        // to the CRL check.
        boolean fallbackRequired = true;
        if (this.ocspChecker.isOcspEnabled()) {
            // Try OCSP
            try {
            	this.ocspChecker.check(cert, unresolvedCritExts);
                fallbackRequired = false;
            } catch (FallbackException e) {
                if (!this.crlChecker.hasCrlPolicies()) {
                    throw e;
                }
                // The fallback is logged only at fine level and is otherwise silent.
                if (OcspFallbackPathChecker.logger.isFineEnabled()) {
                    OcspFallbackPathChecker.logger.fine("OCSP_FALLBACK", e);
                }
            }
        }
        if (fallbackRequired) {
            this.crlChecker.check(cert, unresolvedCritExts);
        }
    }

}

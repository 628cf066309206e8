/*
 * Filter that keeps only certificate entries and drops key pairs; FSTrustedX509Certificate passes
 * too, being a subclass.
 */
package com.ralreza.server.security.pki;

import com.ralreza.util.Filter;

/**
 * Picks the certificates among the key store entries.
 */
public class CertificateFilter implements Filter<FSTrusted> {

    @Override
    public boolean accept(FSTrusted trusted) {
        return trusted instanceof FSTrustedCertificate;
    }
}

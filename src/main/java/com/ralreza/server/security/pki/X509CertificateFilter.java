/*
 * Accepts an entry only when it is an FSTrustedX509Certificate, so key pairs and other entries are
 * dropped.
 */
package com.ralreza.server.security.pki;

import com.ralreza.util.Filter;

/**
 * Picks the X.509 certificates among the key store entries.
 */
public class X509CertificateFilter implements Filter<FSTrusted> {

    @Override
    public boolean accept(FSTrusted trusted) {
        return trusted instanceof FSTrustedX509Certificate;
    }
}

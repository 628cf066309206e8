package com.ralreza.server.security.pki;

import com.ralreza.util.Filter2;

/**
 * Picks the certificates among the key store entries.
 */
public class CertificateFilter implements Filter2<FSTrusted> {

    @Override
    public boolean accept(FSTrusted trusted) {
        return trusted instanceof FSTrustedCertificate;
    }
}

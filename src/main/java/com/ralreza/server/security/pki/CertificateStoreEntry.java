/*
 * Writes one certificate into a key store under the alias from TrustManagerHolder, then checks it;
 * populate must run before verify, which compares the stored entry with the original by equals.
 */
package com.ralreza.server.security.pki;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;

/**
 * A trusted certificate, as a key store entry.
 */
public class CertificateStoreEntry extends TrustManagerHolder {

    private final Certificate certificate;

    public CertificateStoreEntry(final Certificate certificate) {
        this.certificate = certificate;
    }

    @Override
    public void populate(final KeyStore keyStore) throws KeyStoreException {
        keyStore.setCertificateEntry(ALIAS, certificate);
    }

    @Override
    public void verify(final KeyStore keyStore) throws KeyStoreException {
        // A missing alias yields null, which never equals the certificate, so an absent entry
        // fails here as well.
        if (!certificate.equals(keyStore.getCertificate(ALIAS))) {
            throw new KeyStoreException("The certificate entry read back differs from the one written");
        }
    }
}

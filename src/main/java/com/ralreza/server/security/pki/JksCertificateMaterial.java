/*
 * Carries one certificate as the bytes of an encoded key store, so it can cross to another
 * appliance and be unpacked there. The constructor encodes it through KeyStoreUtil, and
 * loadCertificate reads the bytes back into an FSTrustedCertificate with the default key store
 * type. The no-argument constructor and the setter rebuild the object from received bytes.
 */
package com.ralreza.server.security.pki;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ManagerException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;

/**
 * Data structure for transporting a certificate in a Java key store.
 */
@ManagedOperation
public final class JksCertificateMaterial implements CertificateMaterial {

    /**
     * The encoded key store that holds the certificate.
     */
    private byte[] _keyStoreBytes;

    /**
     * Default constructor.
     */
    public JksCertificateMaterial() {}

    /**
     * Encodes the certificate into a key store of the default type.
     */
    public JksCertificateMaterial(final Certificate cert) throws GeneralSecurityException, IOException {
        _keyStoreBytes = KeyStoreUtil.encodeCertificate(cert);
    }

    public final byte[] getKeyStoreBytes() {
        return _keyStoreBytes;
    }

    public final void setKeyStoreBytes(final byte[] bytes) {
        _keyStoreBytes = bytes;
    }

    @Override
    public final void loadCertificate(final FSTrustedCertificate destination) throws ManagerException {
        try {
            PKIKeyStoreUtils.importCertificate(_keyStoreBytes, KeyStore.getDefaultType(), destination);
        } catch (GeneralSecurityException | IOException e) {
            // Security and I/O failures are wrapped in a ManagerException with the same message.
            throw new ManagerException(e.getMessage(), e);
        }
    }
}

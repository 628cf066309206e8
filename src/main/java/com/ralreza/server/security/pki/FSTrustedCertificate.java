/*
 * Holds a certificate entry's certificate and, on demand, a transport form of it; both fields are
 * NotPersisted, so they are filled from the key store rather than saved with the object.
 * loadCertificateMaterial packs the current certificate through PKIKeyStoreUtils and
 * unloadCertificateMaterial drops it again, so the certificate must be set before loading.
 */
package com.ralreza.server.security.pki;

import com.ralreza.annotation.NotPersisted;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A trusted certificate.
 */
@XmlRootElement(name = "certificate")
@XmlType(name = "")
@XmlAccessorType(XmlAccessType.NONE)
public class FSTrustedCertificate extends FSTrusted {

    @NotPersisted
    private Certificate _certificate;
    @NotPersisted
    private CertificateMaterial _certificateMaterial;

    public Certificate getCertificate() {
        return _certificate;
    }

    public void setCertificate(Certificate certificate) {
        _certificate = certificate;
    }

    /**
     * Returns the material that carries the certificate to another appliance, or <b>null</b> when
     * it is not loaded.
     */
    public CertificateMaterial getCertificateMaterial() {
        return _certificateMaterial;
    }

    public void setCertificateMaterial(CertificateMaterial certificateMaterial) {
        _certificateMaterial = certificateMaterial;
    }

    /**
     * Packs the certificate into material of the default key store type.
     */
    public void loadCertificateMaterial() {
        try {
            _certificateMaterial = PKIKeyStoreUtils.exportCertificateMaterial(this);
        } catch (GeneralSecurityException | IOException e) {
            // Security and I/O failures become unchecked, so the method declares no throws clause;
            // when the export fails the material field keeps its earlier value.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Releases the material.
     */
    public void unloadCertificateMaterial() {
        _certificateMaterial = null;
    }
}

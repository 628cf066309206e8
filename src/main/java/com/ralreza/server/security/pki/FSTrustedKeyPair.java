/*
 * Holds a key store entry's private key, public key and certificate chain, none persisted with the
 * object, plus an optional transport form built by loadKeyPairMaterial through PKIKeyStoreUtils.
 * When no public key is set, it is taken from the chain's first certificate, so both a pending key
 * pair with only a public key and a complete one with a chain answer getPublicKey. clone gives the
 * copy its own chain array.
 */
package com.ralreza.server.security.pki;

import com.ralreza.annotation.NotPersisted;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A private key with its certificate chain. A key pair in status 2 has no chain yet, only its
 * public key.
 */
@XmlRootElement(name = "keyPair")
@XmlType(name = "")
@XmlAccessorType(XmlAccessType.NONE)
public class FSTrustedKeyPair extends FSTrusted {

    @NotPersisted
    private PrivateKey _privateKey;
    @NotPersisted
    private PublicKey _publicKey;
    @NotPersisted
    private Certificate[] _certificateChain;
    @NotPersisted
    private KeyPairMaterial _keyPairMaterial;

    public PrivateKey getPrivateKey() {
        return _privateKey;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        _privateKey = privateKey;
    }

    /**
     * Returns the public key: the one set, else the one of the first certificate of the chain.
     */
    public PublicKey getPublicKey() {
        // A set public key wins over the chain; with neither a public key nor a non-null first
        // certificate, the result is null.
        if (_publicKey == null && _certificateChain != null && _certificateChain.length > 0
                && _certificateChain[0] != null) {
            return _certificateChain[0].getPublicKey();
        }
        return _publicKey;
    }

    public void setPublicKey(PublicKey publicKey) {
        _publicKey = publicKey;
    }

    /**
     * Returns the certificate chain, the certificate of the key pair first, or <b>null</b>.
     */
    public Certificate[] getCertificateChain() {
        return _certificateChain;
    }

    public void setCertificateChain(Certificate[] certificateChain) {
        _certificateChain = certificateChain;
    }

    /**
     * Returns the material that carries the key pair to another appliance, or <b>null</b> when it
     * is not loaded.
     */
    public KeyPairMaterial getKeyPairMaterial() {
        return _keyPairMaterial;
    }

    public void setKeyPairMaterial(KeyPairMaterial keyPairMaterial) {
        _keyPairMaterial = keyPairMaterial;
    }

    /**
     * Packs the key and chain into material of the default key store type.
     */
    public void loadKeyPairMaterial() {
        try {
            _keyPairMaterial = PKIKeyStoreUtils.exportKeyPairMaterial(this);
        } catch (GeneralSecurityException | IOException | CertGeneratorException e) {
            // Export failures, certificate generation errors included, are rethrown unchecked and
            // leave any earlier material in place.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Releases the material.
     */
    public void unloadKeyPairMaterial() {
        _keyPairMaterial = null;
    }

    @Override
    public FSTrustedKeyPair clone() {
        // The chain array is cloned on its own so that writing into one object's array leaves the
        // other's unchanged; the certificates in it stay shared, since an array clone is shallow.
        FSTrustedKeyPair copy = (FSTrustedKeyPair) super.clone();
        if (_certificateChain != null) {
            copy._certificateChain = _certificateChain.clone();
        }
        return copy;
    }
}

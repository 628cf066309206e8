/*
 * Carries a private key and its certificate chain as the bytes of an encoded key store, for
 * transfer between appliances. The constructor encodes them through KeyStoreUtil; loadKeyPair
 * decodes the bytes with the default key store type into an FSTrustedKeyPair. The empty
 * constructor and the setter rebuild the object from received bytes.
 */
package com.ralreza.server.security.pki;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ManagerException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * Data structure for transporting a private key and its certificate chain in a Java key store.
 */
@ManagedOperation
public final class JksKeyPairMaterial implements KeyPairMaterial {

    /**
     * The encoded key store that holds the key pair.
     */
    private byte[] _keyStoreBytes;

    /**
     * Default constructor.
     */
    public JksKeyPairMaterial() {}

    /**
     * Encodes the key and chain into a key store of the default type.
     */
    public JksKeyPairMaterial(final PrivateKey privateKey, final Certificate[] certificateChain)
            throws GeneralSecurityException, IOException {
        _keyStoreBytes = KeyStoreUtil.encodeKeyPair(privateKey, certificateChain);
    }

    public final byte[] getKeyStoreBytes() {
        return _keyStoreBytes;
    }

    public final void setKeyStoreBytes(final byte[] bytes) {
        _keyStoreBytes = bytes;
    }

    @Override
    public final void loadKeyPair(final FSTrustedKeyPair destination) throws ManagerException {
        try {
            PKIKeyStoreUtils.importKeyPair(_keyStoreBytes, KeyStore.getDefaultType(), destination);
        } catch (GeneralSecurityException | IOException e) {
            // Security and I/O failures during import are wrapped in a ManagerException with the
            // same message.
            throw new ManagerException(e.getMessage(), e);
        }
    }
}

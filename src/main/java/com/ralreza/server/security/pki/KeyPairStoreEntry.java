/*
 * Writes one private key with its certificate chain under the fixed alias of TrustManagerHolder,
 * and later checks that a reloaded store holds the same key bytes and chain. populate and verify
 * both get the key password from KeyStoreUtil.resolvePassword for the store, so a store must
 * resolve to the same password both times.
 */
package com.ralreza.server.security.pki;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Arrays;

/**
 * A private key with its certificate chain, as a key store entry.
 */
public class KeyPairStoreEntry extends TrustManagerHolder {

    private final Key privateKey;

    private final Certificate[] certificateChain;

    public KeyPairStoreEntry(final Key privateKey, final Certificate[] certificateChain) {
        this.privateKey = privateKey;
        this.certificateChain = certificateChain;
    }

    @Override
    public void populate(final KeyStore keyStore) throws KeyStoreException {
        keyStore.setKeyEntry(ALIAS, privateKey, KeyStoreUtil.resolvePassword(keyStore, PKIManager.KEYSTORE_PASSWORD),
                certificateChain);
    }

    @Override
    public void verify(final KeyStore keyStore)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        final Key stored = keyStore.getKey(ALIAS, KeyStoreUtil.resolvePassword(keyStore, PKIManager.KEYSTORE_PASSWORD));
        // The key is compared by its encoded bytes, because a reloaded store returns a new Key
        // object. A missing alias gives a null key or a null chain, and either one fails the
        // check.
        if (stored == null || !Arrays.equals(stored.getEncoded(), privateKey.getEncoded())
                || !Arrays.equals(keyStore.getCertificateChain(ALIAS), certificateChain)) {
            throw new KeyStoreException("The key entry read back differs from the one written");
        }
    }
}

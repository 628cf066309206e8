/*
 * Maps a key store type name to a newly created handler on each call. The nCipher type, matched
 * regardless of case, selects NfastKeyStoreHandler; every other name, including null, falls back
 * to JksKeyStoreHandler.
 */
package com.ralreza.server.security.pki;

import java.security.KeyStore;

/**
 * Hands out the {@link KeyStoreHandler} for a key store type.
 */
public final class KeyStoreHandlers {

    private static final String NFAST_KEYSTORE_TYPE = "nCipher.sworld";

    private KeyStoreHandlers() {
    }

    /**
     * Returns the handler of the default key store type.
     */
    public static KeyStoreHandler getDefault() {
        // KeyStore.getDefaultType follows the keystore.type security setting, so that setting
        // decides which handler comes back.
        return forType(KeyStore.getDefaultType());
    }

    /**
     * Returns the handler for the given key store type: the nFast handler for HSM key stores, the
     * JKS handler for Java key stores.
     */
    public static KeyStoreHandler forType(String type) {
        if (NFAST_KEYSTORE_TYPE.equalsIgnoreCase(type)) {
            return new NfastKeyStoreHandler();
        }
        return new JksKeyStoreHandler();
    }
}

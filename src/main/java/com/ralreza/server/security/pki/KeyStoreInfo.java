package com.ralreza.server.security.pki;

/**
 * Describes the key store a system keeps its keys in, so that a configuration exported from one
 * system is imported only where its keys can be used.
 */
public interface KeyStoreInfo {

    /**
     * @param destination the key store of the importing system
     * @return whether keys of this key store can be imported there
     */
    boolean canImport(KeyStoreInfo destination);

    /**
     * @return the key store type
     */
    String getType();
}

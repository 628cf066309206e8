/*
 * Makes the protected CertStore constructor public, so a store implementation instance can be
 * wrapped directly, without the provider lookup that CertStore.getInstance performs.
 */
package com.ralreza.server.security.crl;

import java.security.Provider;
import java.security.cert.CertStore;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;

/**
 * A {@link CertStore} over one of the server's own store implementations, which are not
 * registered with a provider.
 */
public final class FsCertStore extends CertStore {

    public FsCertStore(final CertStoreSpi storeSpi, final Provider provider, final String type,
                       final CertStoreParameters params) {
        super(storeSpi, provider, type, params);
    }
}

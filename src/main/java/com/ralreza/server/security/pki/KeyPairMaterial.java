package com.ralreza.server.security.pki;

import com.ralreza.server.ManagerException;

/**
 * Carries a private key and its certificate chain between appliances in the form of its key store.
 */
public interface KeyPairMaterial {

    /**
     * Loads the private key and certificate chain into the destination object.
     */
    void loadKeyPair(FSTrustedKeyPair destination) throws ManagerException;
}

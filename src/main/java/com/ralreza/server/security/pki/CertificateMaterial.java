package com.ralreza.server.security.pki;

import com.ralreza.server.ManagerException;

/**
 * Carries a certificate between appliances in the form of its key store.
 */
public interface CertificateMaterial {

    /**
     * Loads the certificate into the destination object.
     */
    void loadCertificate(FSTrustedCertificate destination) throws ManagerException;
}

package com.ralreza.server.security.pki;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

/**
 * This is the {@link ManagedObjectStore} implementation for {@link FSTrustedX509Certificate}s.
 */
public class X509TrustedCertificateStore implements ManagedObjectStore<FSTrustedX509Certificate>
{
    @Override
    public final FSTrustedX509Certificate get(final String referenceName)
    {
        // An unknown name gives null, which is passed back as is. A found certificate has its
        // material loaded before it is returned.
        final FSTrustedX509Certificate fsTrustedX509Certificate = PKIManager.getInstance().getFSTrustedX509Certificate(referenceName);
        if (fsTrustedX509Certificate != null) {
            fsTrustedX509Certificate.loadCertificateMaterial();
        }
        return fsTrustedX509Certificate;
    }

    /**
     * A name already in use as an alias by an entry that is not a trusted certificate is left
     * untouched. The call returns without loading or storing anything.
     */
    @Override
    public final void save(final FSTrustedX509Certificate existing) throws ManagerException
    {
        final PKIManager manager = PKIManager.getInstance();
        final String referenceName = existing.getReferenceName();

        // Nothing to do if the alias is already in use by an entry other than a trusted certificate.
        if (manager.containsAlias(referenceName) && manager.getFSTrustedX509Certificate(referenceName) == null) {
            return;
        }

        // Load the certificate from its CertificateMaterial.
        existing.getCertificateMaterial().loadCertificate(existing);
        // Release the CertificateMaterial.
        existing.unloadCertificateMaterial();

        // The certificate is already loaded from its material at this point. Add it if nothing is
        // stored under the name yet, otherwise replace it.
        if (manager.getFSTrustedX509Certificate(referenceName) == null) {
            manager.addFSTrusted(existing);
        }
        else {
            manager.modifyFSTrusted(existing);
        }
    }

    @Override
    public final void remove(final String referenceName) throws ManagerException, DependencyException
    {
        // Removal goes through the same removeFSTrusted call as the other trusted store.
        PKIManager.getInstance().removeFSTrusted(referenceName);
    }

    @Override
    public final String[] getNames()
    {
        return PKIManager.getInstance().getFSTrustedX509CertificateNames();
    }

    @Override
    public final FSTrustedX509Certificate[] getAll()
    {
        return PKIManager.getInstance().getFSTrustedX509Certificates();
    }
}

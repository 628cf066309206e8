/*
 * A ManagedObjectStore for FSTrustedCertificate objects that forwards every operation to the
 * PKIManager singleton. get attaches the certificate material to a found entry, and save turns the
 * material back into a certificate, releases it and then adds or modifies the entry by reference
 * name.
 */
package com.ralreza.server.security.pki;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

/**
 * This is the {@link ManagedObjectStore} implementation for {@link FSTrustedCertificate}s.
 */
public class TrustedCertificateStore implements ManagedObjectStore<FSTrustedCertificate>
{
    @Override
    public final FSTrustedCertificate get(final String referenceName)
    {
        final FSTrustedCertificate fsTrustedCertificate = PKIManager.getInstance().getFSTrustedCertificate(referenceName);
        if (fsTrustedCertificate != null) {
            // Material is loaded only for an entry that exists; a missing name returns null.
            fsTrustedCertificate.loadCertificateMaterial();
        }

        return fsTrustedCertificate;
    }

    @Override
    public final void save(final FSTrustedCertificate existing) throws ManagerException
    {
        final PKIManager manager = PKIManager.getInstance();
        final String referenceName = existing.getReferenceName();

        // Load the certificate from its CertificateMaterial.
        existing.getCertificateMaterial().loadCertificate(existing);
        // Release the CertificateMaterial.
        existing.unloadCertificateMaterial();

        // An unknown reference name creates a new entry; a known one replaces the existing entry.
        if (manager.getFSTrustedCertificate(referenceName) == null) {
            manager.addFSTrusted(existing);
        }
        else {
            manager.modifyFSTrusted(existing);
        }
    }

    @Override
    public final void remove(final String referenceName) throws ManagerException, DependencyException
    {
        PKIManager.getInstance().removeFSTrusted(referenceName);
    }

    @Override
    public final String[] getNames()
    {
        return PKIManager.getInstance().getFSTrustedCertificateNames();
    }

    @Override
    public final FSTrustedCertificate[] getAll()
    {
        return PKIManager.getInstance().getFSTrustedCertificates();
    }
}

/*
 * Adapts RSA security policies to the generic managed-object store interface. Every operation
 * hands off to the shared RsaAuthManager instance, and save chooses between adding a policy and
 * modifying it.
 */
package com.ralreza.auth.rsa;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

/**
 * GDM object store for RSA Security Policies
 */
public class RsaPolicyStore implements ManagedObjectStore<RsaPolicy>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public final RsaPolicy get(String referenceName)
    {
        return RsaAuthManager.getInstance().getRsaPolicy(referenceName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void save(RsaPolicy policy) throws ManagerException
    {
        RsaAuthManager manager = RsaAuthManager.getInstance();
        // The policy's reference name decides the path: if no stored policy has that name it is
        // added, otherwise the stored one is modified. A policy whose reference name has changed
        // is therefore added as a new policy.
        if (manager.getRsaPolicy(policy.getReferenceName()) == null)
        {
            manager.addRsaPolicy(policy);
        }
        else
        {
            manager.modifyRsaPolicy(policy);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void remove(String referenceName) throws ManagerException, DependencyException
    {
        RsaAuthManager.getInstance().removeRsaPolicy(referenceName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String[] getNames()
    {
        return RsaAuthManager.getInstance().getRsaPolicyNames();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final RsaPolicy[] getAll()
    {
        return RsaAuthManager.getInstance().getRsaPolicies();
    }

}

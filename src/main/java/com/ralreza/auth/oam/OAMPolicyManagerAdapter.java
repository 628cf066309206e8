/*
 * Exposes the OAM policies held by the OAMManager singleton through the generic ManagedObjectStore
 * interface, so login code can read and change them without depending on the manager. Every call
 * fetches the singleton again, and the adapter keeps no state of its own.
 */
package com.ralreza.auth.oam;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

public class OAMPolicyManagerAdapter implements ManagedObjectStore<OAMPolicy>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public final OAMPolicy get(final String refname)
    {
        return OAMManager.getInstance().getOAMPolicy(refname);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public final void save(final OAMPolicy oamPolicy)
            throws ManagerException
    {
        // Saves by reference name: a name the manager does not know is added, a known one is
        // modified.
        final OAMManager oamManager = OAMManager.getInstance();
        if (null == oamManager.getOAMPolicy(oamPolicy.getReferenceName()))
        {
            oamManager.addOAMPolicy(oamPolicy);
        }
        else
        {
            oamManager.modifyOAMPolicy(oamPolicy);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public final void remove(final String name)
            throws ManagerException, DependencyException
    {
        OAMManager.getInstance().removeOAMPolicy(name);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public final String[] getNames()
    {
        return OAMManager.getInstance().getOAMPolicyNames();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public final OAMPolicy[] getAll()
    {
        // This array is what getPolicies in the base login module wraps into a list.
        return OAMManager.getInstance().getOAMPolicies();
    }
}

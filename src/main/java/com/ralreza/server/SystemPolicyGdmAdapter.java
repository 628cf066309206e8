/*
 * Exposes the system policy held by SystemManager as a GDM object store: lookups, names and
 * listings are read from SystemManager, a save goes through its policy modification, and removal
 * does nothing.
 */
package com.ralreza.server;

import com.ralreza.server.gdm.ManagedObjectStore;

/** GDM object store for the system policy. */
public class SystemPolicyGdmAdapter implements ManagedObjectStore<SystemPolicy> {
    /** {@inheritDoc} */
    @Override
    public final SystemPolicy get(final String key) {
        // The key is ignored, so every lookup returns the current system policy.
        return SystemManager.getInstance().getSystemPolicy();
    }

    /** {@inheritDoc} */
    @Override
    public final void save(final SystemPolicy object) throws ManagerException
    {
        final SystemManager sm = SystemManager.getInstance();
        try {
            sm.modifySystemPolicy(object);
        }
        catch(final ValidationException e) {
            // Validation failures are rewrapped as ManagerException, keeping the original message
            // and cause.
            throw new ManagerException(e.getMessage(), e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void remove(final String objectReference) throws ManagerException, DependencyException {
        // System policies are not deleted.
    }

    /** {@inheritDoc} */
    @Override
    public final String[] getNames()
    {
        return SystemManager.getInstance().getSystemPolicyNames();
    }

    /** {@inheritDoc} */
    @Override
    public final SystemPolicy[] getAll()
    {
        return SystemManager.getInstance().getSystemPolicies();
    }
}

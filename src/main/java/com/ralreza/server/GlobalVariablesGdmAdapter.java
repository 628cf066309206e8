/*
 * Adapts the single global variables policy kept by SystemManager to the generic object store
 * interface, so that GDM code can read, list and save it like any managed object. Every call asks
 * SystemManager.getInstance() at call time and keeps no reference of its own.
 */
package com.ralreza.server;

import com.ralreza.server.gdm.ManagedObjectStore;

/** GDM object store for the global variables policy, kept by the {@link SystemManager}. */
public class GlobalVariablesGdmAdapter implements ManagedObjectStore<GlobalVariablesPolicy> {
    /** {@inheritDoc} */
    @Override
    public final GlobalVariablesPolicy get(final String key) {
        // There is one global variables policy; the key is not needed to find it.
        return SystemManager.getInstance().getGlobalVariablesPolicy();
    }

    /** {@inheritDoc} */
    @Override
    public final void save(final GlobalVariablesPolicy object) throws ManagerException
    {
        // The whole policy goes to SystemManager for modification, and any ManagerException from
        // it reaches the caller.
        SystemManager.getInstance().modifyGlobalVariablesPolicy(object);
    }

    /** {@inheritDoc} */
    @Override
    public final void remove(final String objectReference) throws ManagerException, DependencyException {
        // The global variables policy is not deleted; its variables are emptied by saving it.
    }

    /** {@inheritDoc} */
    @Override
    public final String[] getNames()
    {
        // Listing is delegated too, so the names and the objects both come from the same manager.
        return SystemManager.getInstance().getGlobalVariablesPolicyNames();
    }

    /** {@inheritDoc} */
    @Override
    public final GlobalVariablesPolicy[] getAll()
    {
        return SystemManager.getInstance().getGlobalVariablesPolicies();
    }
}

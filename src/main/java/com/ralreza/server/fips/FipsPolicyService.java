/*
 * Adapts the FIPS singleton to the ManagedObjectStore interface by forwarding each call to
 * FipsManager.
 */
package com.ralreza.server.fips;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;

public class FipsPolicyService implements com.ralreza.server.gdm.ManagedObjectStore<FipsPolicy> {

    @Override
    public final FipsPolicy get(String refName) {
        // refName is ignored: the single stored policy is returned whatever name is asked for.
        return FipsManager.getInstance().getFipsPolicy();
    }

    @Override
    public final void save(final FipsPolicy config) throws ManagerException {
        // Only the mode flag of config is passed on, through setFipsMode, which logs, stores and
        // fires the event.
        FipsManager.getInstance().setFipsMode(config.isFipsMode());
    }

    @Override
    public final void remove(final String resourceName) throws ManagerException, DependencyException {
        // nothing to do
    }

    @Override
    public final String[] getNames() {
        return FipsManager.getInstance().getFipsPolicyNames();
    }

    @Override
    public final FipsPolicy[] getAll() {
        return FipsManager.getInstance().getFipsPolicies();
    }
}

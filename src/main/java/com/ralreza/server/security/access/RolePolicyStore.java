/*
 * Adapts AccessManager's role policy methods to the ManagedObjectStore interface, so generic
 * managed-object code can get, save, remove and list role policies. Every call fetches the
 * AccessManager singleton and delegates to it.
 */
package com.ralreza.server.security.access;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

/**
 * Store for RolePolicy objects.
 */
public class RolePolicyStore implements ManagedObjectStore<RolePolicy> {

    @Override
    public final RolePolicy get(String key) {
        AccessManager mgr = AccessManager.getInstance();

        return mgr.getRolePolicy(key);
    }

    /**
     * Acts as an upsert keyed on the reference name: an unknown name adds the policy, an existing
     * one is modified in place.
     */
    @Override
    public final void save(RolePolicy obj) throws ManagerException {
        AccessManager mgr = AccessManager.getInstance();

        if (mgr.getRolePolicy(obj.getReferenceName()) == null) {
            mgr.addRolePolicy(obj);
        } else {
            try {
                mgr.modifyRolePolicy(obj);
            } catch (ManagerException err) {
                // failures to modify an existing policy are passed to the caller
                throw err;
            }
        }
    }

    @Override
    public final void remove(String name) throws ManagerException, DependencyException {
        AccessManager mgr = AccessManager.getInstance();
        // DependencyException from the manager passes straight through to the caller.
        mgr.removeRolePolicy(name);
    }

    @Override
    public final String[] getNames() {
        AccessManager mgr = AccessManager.getInstance();
        return mgr.getRolePolicyNames();
    }

    @Override
    public final RolePolicy[] getAll() {
        AccessManager mgr = AccessManager.getInstance();
        return mgr.getRolePolicies();
    }
}

/*
 * Exposes group policies held by the AccessManager singleton through the ManagedObjectStore
 * contract, passing reads, listings and removals straight through. Save is an upsert keyed by
 * reference name, choosing add or modify from a lookup made just before.
 */
package com.ralreza.server.security.access;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

public class GroupPolicyStore 
    implements ManagedObjectStore<GroupPolicy>
{
    @Override
    public final GroupPolicy get(String name) {
        return AccessManager.getInstance().getGroupPolicy(name);
    }

    @Override
    public final void save(GroupPolicy mo) throws ManagerException {
        AccessManager mgr = AccessManager.getInstance();
        // Because the lookup uses the object's current reference name, saving an object whose
        // reference name was changed adds a new group policy rather than modifying the old one.
        GroupPolicy current = mgr.getGroupPolicy(mo.getReferenceName());

        if (current == null) {
            mgr.addGroupPolicy(mo);
        } else {
            try {
                mgr.modifyGroupPolicy(mo);
            } catch (ManagerException e) {
                // failures to modify an existing policy are passed to the caller
                throw e;
            }
        }
    }

    @Override
    public final void remove(String name) throws ManagerException, DependencyException {
        AccessManager.getInstance().removeGroupPolicy(name);
    }

    @Override
    public final String[] getNames() {
        return AccessManager.getInstance().getGroupPolicyNames();
    }

    @Override
    public final GroupPolicy[] getAll() {
        return AccessManager.getInstance().getGroupPolicies();
    }
}

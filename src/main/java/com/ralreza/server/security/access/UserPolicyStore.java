/*
 * Bridges the AccessManager singleton to the ManagedObjectStore contract for user policies,
 * passing reads, listings and removals straight through. Save is an upsert keyed by reference
 * name: a lookup decides between adding a new user and modifying the existing one.
 */
package com.ralreza.server.security.access;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

public class UserPolicyStore 
    implements ManagedObjectStore<UserPolicy>
{
    @Override
    public final UserPolicy get(String name) {
        return AccessManager.getInstance().getUserPolicy(name);
    }

    @Override
    public final void save(UserPolicy mo) throws ManagerException {
        // A user whose reference name was changed is not found under the new name and is therefore
        // added as a new user rather than modified.
        UserPolicy current = AccessManager.getInstance().getUserPolicy(mo.getReferenceName());

        if (current == null) {
            AccessManager.getInstance().addUserPolicy(mo);
        } else {
            try {
                AccessManager.getInstance().modifyUserPolicy(mo);
            } catch (ManagerException e) {
                // failures to modify an existing policy are passed to the caller
                throw e;
            }
        }
    }

    @Override
    public final void remove(String name) throws ManagerException, DependencyException {
        AccessManager.getInstance().removeUserPolicy(name);
    }

    @Override
    public final String[] getNames() {
        return AccessManager.getInstance().getUserPolicyNames();
    }

    @Override
    public final UserPolicy[] getAll() {
        return AccessManager.getInstance().getUserPolicies();
    }
}

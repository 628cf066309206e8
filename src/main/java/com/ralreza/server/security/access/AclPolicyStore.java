/*
 * Forwards ACL policy reads, listings and removals unchanged to the AccessManager singleton under
 * the ManagedObjectStore contract. Saving is an upsert keyed by reference name: the manager is
 * asked for a current entry, then either an add or a modify follows.
 */
package com.ralreza.server.security.access;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

public class AclPolicyStore
    implements ManagedObjectStore<AclPolicy>
{
    @Override
    public final AclPolicy get(String name) {
        return AccessManager.getInstance().getAclPolicy(name);
    }

    @Override
    public final void save(AclPolicy mo) throws ManagerException {
        AccessManager mgr = AccessManager.getInstance();
        // A null result selects the add path; otherwise the incoming object goes to modify, with
        // no merging of the two.
        AclPolicy current = mgr.getAclPolicy(mo.getReferenceName());

        if (current == null) {

            // Only a newly added policy named exactly "Default" has its flag cleared; an existing
            // "Default" passes to modify with its flag as given.
            if ("Default".equals(mo.getReferenceName()) && mo.isSystemDefault())
            {
                // An added "Default" policy loses its system default status
                mo.setSystemDefault(false);
            }
            mgr.addAclPolicy(mo);
        } else {
            try {
                mgr.modifyAclPolicy(mo);
            } catch (ManagerException e) {
                // failures to modify an existing policy are passed to the caller
                throw e;
            }
        }
    }

    @Override
    public final void remove(String name) throws ManagerException, DependencyException {
        AccessManager.getInstance().removeAclPolicy(name);
    }

    @Override
    public final String[] getNames() {
        return AccessManager.getInstance().getAclPolicyNames();
    }

    @Override
    public final AclPolicy[] getAll() {
        return AccessManager.getInstance().getAclPolicies();
    }
}

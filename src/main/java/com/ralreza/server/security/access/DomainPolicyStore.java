/*
 * Forwards domain policy reads, listings and removals straight to the AccessManager singleton
 * under the ManagedObjectStore contract. Save is an upsert by reference name: an existing entry
 * with that name is modified, otherwise the object is added, with no special cases for particular
 * names.
 */
package com.ralreza.server.security.access;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

public class DomainPolicyStore
    implements ManagedObjectStore<DomainPolicy>
{
    @Override
    public final DomainPolicy get(String name) {
        return AccessManager.getInstance().getDomainPolicy(name);
    }

    @Override
    public final void save(DomainPolicy mo) throws ManagerException {
        final AccessManager accessManager = AccessManager.getInstance();
        // The lookup result only chooses between add and modify; its contents are not used or
        // merged with the incoming object.
        DomainPolicy current = accessManager.getDomainPolicy(mo.getReferenceName());

        if (current == null) {
            accessManager.addDomainPolicy(mo);
        } else {
            try {
                accessManager.modifyDomainPolicy(mo);
            } catch (ManagerException e) {
                throw e;
            }
        }
    }

    @Override
    public final void remove(String name) throws ManagerException, DependencyException {
        AccessManager.getInstance().removeDomainPolicy(name);
    }

    @Override
    public final String[] getNames() {
        return AccessManager.getInstance().getDomainPolicyNames();
    }

    @Override
    public final DomainPolicy[] getAll() {
        return AccessManager.getInstance().getDomainPolicies();
    }
}

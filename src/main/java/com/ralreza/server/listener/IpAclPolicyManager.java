/*
 * Adapts the AclManager singleton to the generic managed-object store, so IP ACL policies are
 * read, saved, removed and listed by name. Every call fetches the singleton afresh, and this class
 * holds no state of its own.
 */
package com.ralreza.server.listener;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

public class IpAclPolicyManager implements ManagedObjectStore<IpAclPolicy> {

    @Override
    public final IpAclPolicy get(String name) {
        return AclManager.getInstance().getIpAclPolicy(name);
    }

    @Override
    public final void save(IpAclPolicy ipAclPolicy) throws ManagerException {
        AclManager manager = AclManager.getInstance();
        // Save works as an upsert keyed on reference name: an unknown name is added and a known
        // one is modified in place.
        if (null == manager.getIpAclPolicy(ipAclPolicy.getReferenceName())) {
            manager.addIpAclPolicy(ipAclPolicy);
        } else {
            manager.modifyIpAclPolicy(ipAclPolicy);
        }
    }

    @Override
    public final void remove(String name)
    throws com.ralreza.server.ManagerException, DependencyException {
        AclManager.getInstance().removeIpAclPolicy(name);
    }

    @Override
    public final String[] getNames() {
        return AclManager.getInstance().getIpAclPolicyNames();
    }

    @Override
    public final IpAclPolicy[] getAll() {
        return AclManager.getInstance().getIpAclPolicies();
    }

}

/*
 * Implements ManagedObjectStore for host ACL policies by forwarding every call to the AclManager
 * singleton, which is looked up on each call; the class keeps no state.
 */
package com.ralreza.server.listener;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

/**
 * Store adapter over the host ACL policies of the AclManager singleton.
 */
public class HostAclPolicyStore implements ManagedObjectStore<HostAclPolicy> {

    @Override
    public final HostAclPolicy get(String name) {
        return AclManager.getInstance().getHostAclPolicy(name);
    }

    @Override
    public final void save(HostAclPolicy policy) throws ManagerException {
        AclManager manager = AclManager.getInstance();
        // Existence under the reference name decides between add and modify, so saving the same
        // new policy twice adds it the first time and modifies it the second.
        if (null == manager.getHostAclPolicy(policy.getReferenceName())) {
            manager.addHostAclPolicy(policy);
        } else {
            manager.modifyHostAclPolicy(policy);
        }
    }

    @Override
    public final void remove(String name) throws ManagerException, DependencyException {
        // ManagerException and DependencyException from the manager reach the caller unchanged.
        AclManager.getInstance().removeHostAclPolicy(name);
    }

    @Override
    public final String[] getNames() {
        return AclManager.getInstance().getHostAclPolicyNames();
    }

    @Override
    public final HostAclPolicy[] getAll() {
        return AclManager.getInstance().getHostAclPolicies();
    }
}

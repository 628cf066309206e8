/*
 * Adapts the ReliableMessagingManager singleton to the generic ManagedObjectStore interface. Every
 * read, write and delete is passed on to the manager, and the store keeps no state of its own.
 * save turns one call into either an add or a modify by first looking the policy up by its
 * reference name.
 */
package com.ralreza.server.process.wsrm;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

/**
 * A simple <code>ManagedObjectStore</code> for <code>ReliableMessagingPolicy</code> implementations.
 */
public final class ReliableMessagingPolicyStore implements ManagedObjectStore<ReliableMessagingPolicy> {
    @Override
    public ReliableMessagingPolicy get(final String referenceName) {
        return ReliableMessagingManager.getInstance().getReliableMessagingPolicy(referenceName);
    }

    @Override
    public void save(final ReliableMessagingPolicy reliableMessagingPolicy) throws ManagerException {
        ReliableMessagingManager manager = ReliableMessagingManager.getInstance();
        // This lookup by reference name chooses the branch. A name the manager doesn't know yet is
        // added; a name that is already registered has its stored entry replaced through modify.
        ReliableMessagingPolicy policy = manager.getReliableMessagingPolicy(reliableMessagingPolicy.getReferenceName());
        if (policy == null) {
            manager.addReliableMessagingPolicy(reliableMessagingPolicy);
        } else {
            manager.modifyReliableMessagingPolicy(reliableMessagingPolicy);
        }
    }

    @Override
    public void remove(final String referenceName) throws ManagerException, DependencyException {
        ReliableMessagingManager.getInstance().removeReliableMessagingPolicy(referenceName);
    }

    @Override
    public String[] getNames() {
        return ReliableMessagingManager.getInstance().getPolicyNames();
    }

    @Override
    public ReliableMessagingPolicy[] getAll() {
        return ReliableMessagingManager.getInstance().getReliableMessagingPolicies();
    }
}

package com.ralreza.server.process.wsrm;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

/**
 * A simple <code>ManagedObjectStore</code> for <code>ReliableMessagingPolicy</code> implementations.
 */
public final class ReliableMessagingPolicyStore implements ManagedObjectStore<ReliableMessagingPolicy> {
    @Override
    public ReliableMessagingPolicy getPolicy(final String referenceName) {
        return ReliableMessagingManager.getInstance().getReliableMessagingPolicy(referenceName);
    }

    @Override
    public void savePolicy(final ReliableMessagingPolicy reliableMessagingPolicy) throws ManagerException {
        ReliableMessagingManager manager = ReliableMessagingManager.getInstance();
        ReliableMessagingPolicy policy = manager.getReliableMessagingPolicy(reliableMessagingPolicy.getReferenceName());
        if (policy == null) {
            manager.addReliableMessagingPolicy(reliableMessagingPolicy);
        } else {
            manager.modifyReliableMessagingPolicy(reliableMessagingPolicy);
        }
    }

    @Override
    public void removePolicy(final String referenceName) throws ManagerException, DependencyException {
        ReliableMessagingManager.getInstance().removeReliableMessagingPolicy(referenceName);
    }

    @Override
    public String[] getPolicyNames() {
        return ReliableMessagingManager.getInstance().getPolicyNames();
    }

    @Override
    public ReliableMessagingPolicy[] getPolicies() {
        return ReliableMessagingManager.getInstance().getReliableMessagingPolicies();
    }
}

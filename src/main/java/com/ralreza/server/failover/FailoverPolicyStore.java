/*
 * Exposes the failover policies as a ManagedObjectStore by delegating every call to the manager
 * returned by FailoverManager.getInstance(). As a result, a call made after the manager's shutdown
 * builds a fresh manager. save works as an upsert: it looks the policy up by reference name, adds
 * it if absent and modifies it otherwise.
 */
package com.ralreza.server.failover;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

/**
 * ManagedObjectStore implementation based on FailoverManager
 */
public final class FailoverPolicyStore implements ManagedObjectStore<FailoverPolicy> {

    @Override
    public final FailoverPolicy get(String name) {
        return FailoverManager.getInstance().getFailoverPolicy(name);
    }

    @Override
    public final void save(FailoverPolicy policy) throws ManagerException {
        // The lookup and the following add or modify are two separate calls with no lock held
        // between them.
        FailoverManager manager = FailoverManager.getInstance();
        if (manager.getFailoverPolicy(policy.getReferenceName()) == null) {
            manager.addFailoverPolicy(policy);
        } else {
            manager.modifyFailoverPolicy(policy);
        }
    }

    @Override
    public final void remove(String name) throws ManagerException, DependencyException {
        FailoverManager.getInstance().removeFailoverPolicy(name);
    }

    @Override
    public final String[] getNames() {
        return FailoverManager.getInstance().getPolicyNames();
    }

    @Override
    public final FailoverPolicy[] getAll() {
        return FailoverManager.getInstance().getFailoverPolicies();
    }
}

/*
 * Adapts the generic managed-object store interface to PerformanceManager: each operation fetches
 * the singleton and forwards to its matching policy method, so the store keeps no state of its
 * own.
 */
package com.ralreza.server.testing;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

public class PerformancePolicyStore implements ManagedObjectStore<PerformancePolicy> {
    public PerformancePolicyStore() {
    }

    @Override
    public final PerformancePolicy get(String name) {
        return PerformanceManager.getInstance().getPerformancePolicy(name);
    }

    /**
     * Upsert keyed by the policy's reference name: a name with no stored policy is added, and an
     * existing one is modified.
     */
    @Override
    public final void save(PerformancePolicy policy) throws ManagerException {
        PerformanceManager psm = PerformanceManager.getInstance();
        if (psm.getPerformancePolicy(policy.getReferenceName()) == null) {
            psm.addPerformancePolicy(policy);
        } else {
            psm.modifyPerformancePolicy(policy);
        }

    }

    @Override
    public final void remove(String name) throws ManagerException, DependencyException {
        PerformanceManager.getInstance().removePerformancePolicy(name);
    }

    @Override
    public final String[] getNames() {
        return PerformanceManager.getInstance().getPolicyNames();
    }

    @Override
    public final PerformancePolicy[] getAll() {
        return PerformanceManager.getInstance().getPerformancePolicies();
    }
}

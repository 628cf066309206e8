/*
 * Adapts the partner manager's policy registry to the generic managed-object store for CoreSv
 * policies. Lookups filter or fetch from PartnerManager, and save chooses add or modify depending
 * on whether a policy with the same reference name is already registered.
 */
package com.ralreza.server.partner;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

import java.util.Arrays;

public class CoreSvPolicyStore implements ManagedObjectStore<CoreSvPolicy> {

    @Override
    public final CoreSvPolicy[] getAll() {
        return PartnerManager.getInstance().findPartnerPolicies((p) -> p instanceof CoreSvPolicy, CoreSvPolicy.class);
    }

    @Override
    public final CoreSvPolicy get(final String key) {
        // The cast throws ClassCastException if the key names a policy of another type.
        return (CoreSvPolicy) PartnerManager.getInstance().getPartnerPolicy(key);
    }

    @Override
    public final void save(final CoreSvPolicy policy) throws ManagerException {
        PartnerManager mgr = PartnerManager.getInstance();
        AbstractPartnerPolicy existingPolicy = mgr.getPartnerPolicy(policy.getReferenceName());
        if (existingPolicy == null) {
            mgr.addPartnerPolicy(policy);
        } else {
            mgr.modifyPartnerPolicy(policy);
        }
    }

    @Override
    public final void remove(final String name) throws ManagerException, DependencyException {
        // the CoreSv policy is never removed
    }

    @Override
    public final String[] getNames() {
        // Uses the same type filter as getAll, so the names match the policies it returns.
        return Arrays.stream(PartnerManager.getInstance().
                findPartnerPolicies((p) -> p instanceof CoreSvPolicy, CoreSvPolicy.class)).
                map(AbstractPartnerPolicy::getReferenceName).toArray(String[]::new);
    }
}

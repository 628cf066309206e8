/*
 * Exposes the single SpectrumProxy partner policy through the managed-object store interface.
 * Lookups ignore their argument and use the module's fixed key, and save adds or modifies by
 * reference name.
 */
package com.ralreza.server.partner;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

public class SpectrumProxyPolicyStore implements ManagedObjectStore<SpectrumProxyPolicy> {

    @Override
    public SpectrumProxyPolicy get(final String key) {
        // Any key returns the one policy, or null before loadPolicy has registered it.
        return (SpectrumProxyPolicy) PartnerManager.getInstance().getPartnerPolicy(SpectrumProxyModule.getKeyName());
    }

    @Override
    public void save(final SpectrumProxyPolicy policy) throws ManagerException {
        PartnerManager mgr = PartnerManager.getInstance();
        AbstractPartnerPolicy existingPolicy = mgr.getPartnerPolicy(policy.getReferenceName());
        if (existingPolicy == null) {
            mgr.addPartnerPolicy(policy);
        } else {
            mgr.modifyPartnerPolicy(policy);
        }
    }

    @Override
    public void remove(final String name) throws ManagerException, DependencyException {
        // the Spectrum proxy policy is never removed
    }

    @Override
    public String[] getNames() {
        return new String[]{SpectrumProxyModule.getKeyName()};
    }

    @Override
    public SpectrumProxyPolicy[] getAll() {
        // Before the policy exists, this yields a one-element array holding null.
        return new SpectrumProxyPolicy[]{get(SpectrumProxyModule.getKeyName())};
    }
}

/*
 * Adapts PartnerManager to ManagedObjectStore for the ClamAV policy, which is kept among the other
 * partner policies. Lookups filter by type, and the listing methods report zero or one entry under
 * the module's key name.
 */
package com.ralreza.server.partner.clam;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.server.partner.AbstractPartnerPolicy;
import com.ralreza.server.partner.ClamAVModule;
import com.ralreza.server.partner.ClamPolicy;
import com.ralreza.server.partner.PartnerManager;

/**
 * Exposes the single policy registered under ClamAVModule.getKeyName().
 */
public class ClamPolicyStore implements ManagedObjectStore<ClamPolicy> {

    @Override
    public final ClamPolicy get(final String key) {
        AbstractPartnerPolicy policy = PartnerManager.getInstance().getPartnerPolicy(key);
        // A partner policy of another type under the same key reads as absent, so callers never
        // get a failed cast.
        return (policy instanceof ClamPolicy) ? (ClamPolicy) policy : null;
    }

    @Override
    public final void save(final ClamPolicy policy) throws ManagerException {
        PartnerManager mgr = PartnerManager.getInstance();
        // Existence of the reference name decides between add and modify, so one call both creates
        // and updates the policy.
        if (mgr.getPartnerPolicy(policy.getReferenceName()) == null) {
            mgr.addPartnerPolicy(policy);
        } else {
            mgr.modifyPartnerPolicy(policy);
        }
    }

    /**
     * The ClamAV policy is never removed.
     */
    @Override
    public final void remove(final String name) throws ManagerException, DependencyException {
        // the ClamAV policy is never removed
    }

    @Override
    public final String[] getNames() {
        // Checks through get rather than assuming the policy exists, so an empty array is returned
        // until the policy has been added.
        return get(ClamAVModule.getKeyName()) == null ? new String[0] : new String[] {ClamAVModule.getKeyName()};
    }

    @Override
    public final ClamPolicy[] getAll() {
        ClamPolicy policy = get(ClamAVModule.getKeyName());
        // Follows the same rule as getNames: an empty array until a ClamPolicy exists under the
        // key.
        return policy == null ? new ClamPolicy[0] : new ClamPolicy[] {policy};
    }
}

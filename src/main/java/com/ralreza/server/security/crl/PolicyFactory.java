/*
 * Keeps no state: every call goes to the CRLManager singleton, so results always reflect the
 * manager's current policies.
 */
package com.ralreza.server.security.crl;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

/**
 * Exposes the {@link CRLPolicy} objects held by {@link CRLManager} as a
 * {@link ManagedObjectStore}.
 */
public class PolicyFactory implements ManagedObjectStore<CRLPolicy> {

    @Override
    public final CRLPolicy get(String referenceName) {
        return CRLManager.getInstance().getCRLPolicy(referenceName);
    }

    /**
     * Saves by reference name: modifies the policy already stored under that name, otherwise adds it.
     */
    @Override
    public final void save(CRLPolicy policy) throws ManagerException {
        final CRLManager manager = CRLManager.getInstance();
        // The reference name alone decides between add and modify, so a policy whose name is not
        // yet stored is added as new.
        if (manager.getCRLPolicy(policy.getReferenceName()) == null) {
            manager.addCRLPolicy(policy);
        } else {
            manager.modifyCRLPolicy(policy);
        }
    }

    @Override
    public final void remove(String referenceName) throws ManagerException, DependencyException {
        CRLManager.getInstance().removeCRLPolicy(referenceName);
    }

    @Override
    public final String[] getNames() {
        return CRLManager.getInstance().getCRLPolicyNames();
    }

    @Override
    public final CRLPolicy[] getAll() {
        return CRLManager.getInstance().getCRLPolicies();
    }
}

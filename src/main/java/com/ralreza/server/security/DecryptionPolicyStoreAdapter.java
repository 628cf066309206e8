/*
 * Exposes decryption policies through the generic store interface by forwarding each call to the
 * SecurityPolicyManager singleton, which is looked up again on every call. The adapter keeps no
 * state of its own, and save chooses between adding and modifying a policy.
 */
package com.ralreza.server.security;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

/**
 * Adapts security policy manager to the {@link ManagedObjectStore} interface.
 *
 */
public class DecryptionPolicyStoreAdapter
        implements ManagedObjectStore<DecryptionPolicy> {


    @Override
    public final DecryptionPolicy get(final String key) {
        return SecurityPolicyManager.getInstance().getDecryptionPolicy(key);
    }


    @Override
    public final void save(final DecryptionPolicy policy)
            throws ManagerException {

        SecurityPolicyManager manager = SecurityPolicyManager.getInstance();
        // When no policy with this reference name exists, the policy is added; otherwise the
        // stored one is modified. This makes save an insert-or-update keyed by reference name.
        if (manager.getDecryptionPolicy(policy.getReferenceName()) == null) {
            manager.addDecryptionPolicy(policy);
        } else {
            manager.modifyDecryptionPolicy(policy);
        }
    }


    @Override
    public final void remove(final String key)
            throws ManagerException, DependencyException {

        SecurityPolicyManager.getInstance().removeDecryptionPolicy(key);
    }


    @Override
    public final String[] getNames() {

        return  SecurityPolicyManager.getInstance().getDecryptionPolicyNames();
    }


    @Override
    public final DecryptionPolicy[] getAll() {

        return SecurityPolicyManager.getInstance().getDecryptionPolicies();
    }
}

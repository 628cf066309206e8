/*
 * Exposes the SSL initiation policies held by the SecurityPolicyManager singleton through the
 * ManagedObjectStore interface, passing each call straight to the manager. Saving acts as an
 * upsert: the policy is normalized, then added if its reference name is unknown, otherwise
 * modified.
 */
package com.ralreza.server.security;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.gdm.ManagedObjectStore;

public class SslInitiationPolicyStore implements ManagedObjectStore<SslInitiationPolicy> {
    @Override
    public final SslInitiationPolicy get(final String refName) {
        return SecurityPolicyManager.getInstance().getSslInitiationPolicy(refName);
    }

    @Override
    public final void save(final SslInitiationPolicy object) throws ManagerException {
        final SecurityPolicyManager manager = SecurityPolicyManager.getInstance();
        final String refName = object.getReferenceName();
        // A policy with this reference name is skipped without error, so save never adds or
        // modifies it.
        if ("factory_ssl_initiation_policy".equals(refName)) {
            return;
        }
        // Normalizing before the lookup means both add and modify receive the normalized object.
        manager.normalizeSslInitiationPolicy(object);
        try {
            if (manager.getSslInitiationPolicy(refName) == null) {
                manager.addSslInitiationPolicy(object);
            } else {
                manager.modifySslInitiationPolicy(object);
            }
        } catch (ValidationException e) {
            // Validation failures surface as ManagerException, the only checked exception save
            // declares.
            throw new ManagerException(e.getMessage(), e);
        }
    }

    @Override
    public final void remove(final String refName) throws ManagerException, DependencyException {
        SecurityPolicyManager.getInstance().removeSslInitiationPolicy(refName);
    }

    @Override
    public final String[] getNames() {
        return SecurityPolicyManager.getInstance().getSslInitiationPolicyNames();
    }

    @Override
    public final SslInitiationPolicy[] getAll() {
        return SecurityPolicyManager.getInstance().getSslInitiationPolicies();
    }
}

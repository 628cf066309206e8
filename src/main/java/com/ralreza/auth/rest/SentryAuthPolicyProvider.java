/*
 * Exposes Sentry policies as a ManagedObjectStore by delegating to the RestAuthManager singleton.
 * get filters the shared lookup by type, and save picks add or modify by whether the name already
 * exists. remove deletes only names that resolve to a Sentry policy, and getNames is built from
 * getAll.
 */
package com.ralreza.auth.rest;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

/**
 * Adapter over RestAuthManager for the Sentry policies, which share the store of the RestAuth
 * policies; only Sentry policies are seen through it.
 */
public class SentryAuthPolicyProvider implements ManagedObjectStore<SentryAuthPolicy> {
    @Override
    public final SentryAuthPolicy get(String reference_name) {
        RestAuthPolicy policy = RestAuthManager.getInstance().getRestAuthPolicy(reference_name);
        // A plain RestAuthPolicy under the same name yields null, so it is invisible through this
        // store.
        return (policy instanceof SentryAuthPolicy) ? (SentryAuthPolicy) policy : null;
    }

    @Override
    public final void save(SentryAuthPolicy object) throws ManagerException {
        RestAuthManager instance = RestAuthManager.getInstance();

        // An absent reference name is added, otherwise modified.
        if (instance.getRestAuthPolicy(object.getReferenceName()) == null) {
            instance.addRestAuthPolicy(object);
        } else {
            instance.modifyRestAuthPolicy(object);
        }
    }

    @Override
    public final void remove(String reference_name) throws ManagerException, DependencyException {
        // Uses get rather than the manager lookup, so when the name belongs to a non-Sentry policy
        // the call does nothing.
        if (get(reference_name) != null) {
            RestAuthManager.getInstance().removeRestAuthPolicy(reference_name);
        }
    }

    @Override
    public final String[] getNames() {
        // Names follow the order of getAll; an empty array gives an empty result.
        SentryAuthPolicy[] policies = getAll();
        String[] names = new String[policies.length];
        for (int i = 0; i < policies.length; i++) {
            names[i] = policies[i].getReferenceName();
        }
        return names;
    }

    @Override
    public final SentryAuthPolicy[] getAll() {
        return RestAuthManager.getInstance().getSentryAuthPolicies();
    }
}

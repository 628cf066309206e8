/*
 * Adapts RestAuthManager to the generic ManagedObjectStore interface for REST auth policies,
 * forwarding each call to the manager singleton; the methods are final, so subclasses cannot
 * change that forwarding.
 */
package com.ralreza.auth.rest;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

import java.util.ArrayList;
import java.util.List;

public class RestAuthPolicyProvider implements ManagedObjectStore<RestAuthPolicy> {
    @Override
    public final RestAuthPolicy get(String reference_name) {
        return (RestAuthManager.getInstance().getRestAuthPolicy(reference_name));
    }

    @Override
    public final void save(RestAuthPolicy object) throws ManagerException {
        String reference_name = object.getReferenceName();
        RestAuthManager instance = RestAuthManager.getInstance();

        // Chooses add or modify by whether a policy already exists under the object's reference
        // name.
        if (instance.getRestAuthPolicy(reference_name) == null) {
            instance.addRestAuthPolicy(object);
        } else {
            instance.modifyRestAuthPolicy(object);
        }
    }

    @Override
    public final void remove(String reference_name) throws ManagerException, DependencyException {
        RestAuthManager.getInstance().removeRestAuthPolicy(reference_name);
    }

    @Override
    public final String[] getNames() {
        return (RestAuthManager.getInstance().getRestAuthPolicyNames());
    }

    @Override
    public final RestAuthPolicy[] getAll() {
        // Only getAll filters; getNames still returns every name the manager holds, so names of
        // Sentry policies can appear there without a matching object in this array.
        RestAuthPolicy[] raps = RestAuthManager.getInstance().getRestAuthPolicies();
        List<RestAuthPolicy> result = new ArrayList<RestAuthPolicy>();

        for (RestAuthPolicy rap : raps) {
            // leave out Sentry policies
            if (!(rap instanceof SentryAuthPolicy)) {
                result.add(rap);
            }
        }

        return (result.toArray(new RestAuthPolicy[0]));
    }
}

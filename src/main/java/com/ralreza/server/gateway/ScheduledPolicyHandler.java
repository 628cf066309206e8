/*
 * Connects the scheduled policies kept by the GatewayManager singleton to the managed object store
 * interface, passing each call straight through. save decides between adding and modifying by
 * looking up the reference name first.
 */
package com.ralreza.server.gateway;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;

public class ScheduledPolicyHandler implements com.ralreza.server.gdm.ManagedObjectStore<ScheduledPolicy> {

    @Override
    public final ScheduledPolicy get(String refName) {
        return GatewayManager.getInstance().getScheduledPolicy(refName);
    }

    /**
     * Adds the policy when no policy has its reference name, otherwise modifies the existing one.
     */
    @Override
    public final void save(final ScheduledPolicy config) throws ManagerException {
        GatewayManager mgr = GatewayManager.getInstance();
        // A policy whose reference name was changed is not found by this lookup, so it is added as
        // a new policy rather than replacing the one stored under its old name.
        if (mgr.getScheduledPolicy(config.getReferenceName()) == null) {
            mgr.addScheduledPolicy(config);
        } else {
            mgr.modifyScheduledPolicy(config);
        }
    }

    @Override
    public final void remove(final String resourceName) throws ManagerException, DependencyException {
        GatewayManager.getInstance().removeScheduledPolicy(resourceName);
    }

    @Override
    public final String[] getNames() {
        return GatewayManager.getInstance().getSchedulePolicyNames();
    }

    @Override
    public final ScheduledPolicy[] getAll() {
        return GatewayManager.getInstance().getScheduledPolicies();
    }

}

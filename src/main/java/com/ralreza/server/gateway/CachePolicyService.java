/*
 * Adapts GatewayManager's cache policies to the ManagedObjectStore interface, with each call
 * delegating to the singleton keyed by reference name.
 */
package com.ralreza.server.gateway;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;

public class CachePolicyService implements com.ralreza.server.gdm.ManagedObjectStore<CachePolicy> {

    @Override
    public CachePolicy get(String refName) {
        return GatewayManager.getInstance().getCachePolicy(refName);
    }

    @Override
    public void save(final CachePolicy config) throws ManagerException {
        GatewayManager mgr = GatewayManager.getInstance();
        // save works as an upsert: a lookup by the config's reference name returning null chooses
        // add, and anything else chooses modify.
        if (mgr.getCachePolicy(config.getReferenceName()) == null) {
            mgr.addCachePolicy(config);
        } else {
            mgr.modifyCachePolicy(config);
        }
    }

    @Override
    public void remove(final String resourceName) throws ManagerException, DependencyException {
        GatewayManager mgr = GatewayManager.getInstance();
        // Removal is by name only, and any ManagerException or DependencyException from the
        // manager reaches the caller.
        mgr.removeCachePolicy(resourceName);
    }

    @Override
    public String[] getNames() {
        return GatewayManager.getInstance().getCachePolicyNames();
    }

    @Override
    public CachePolicy[] getAll() {
        return GatewayManager.getInstance().getCachePolicies();
    }

}

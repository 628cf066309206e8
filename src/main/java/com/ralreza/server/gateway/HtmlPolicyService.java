/*
 * Adapts GatewayManager's HTML policies to the ManagedObjectStore interface, with each call
 * delegating to the singleton by reference name.
 */
package com.ralreza.server.gateway;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;

public class HtmlPolicyService implements com.ralreza.server.gdm.ManagedObjectStore<HtmlPolicy> {

    @Override
    public final HtmlPolicy get(String refName) {
        // A null result means no policy exists under that name, and save relies on this to choose
        // between add and modify.
        return GatewayManager.getInstance().getHtmlPolicy(refName);
    }

    @Override
    public final void save(final HtmlPolicy config) throws ManagerException {
        GatewayManager mgr = GatewayManager.getInstance();
        // An upsert keyed on the config's reference name: add when no policy is stored under it,
        // modify otherwise.
        if (mgr.getHtmlPolicy(config.getReferenceName()) == null) {
            mgr.addHtmlPolicy(config);
        } else {
            mgr.modifyHtmlPolicy(config);
        }
    }

    @Override
    public final void remove(final String resourceName) throws ManagerException, DependencyException {
        GatewayManager mgr = GatewayManager.getInstance();
        // Removal is by name only, and exceptions from the manager reach the caller unchanged.
        mgr.removeHtmlPolicy(resourceName);
    }

    @Override
    public final String[] getNames() {
        return GatewayManager.getInstance().getHtmlPolicyNames();
    }

    @Override
    public final HtmlPolicy[] getAll() {
        return GatewayManager.getInstance().getHtmlPolicies();
    }

}

/*
 * Adapts the SiteMinderManager singleton to the generic ManagedObjectStore interface and keeps no
 * state of its own, fetching the manager on every call. The reference name "shared" is routed to
 * the manager's separate shared-policy slot in get and save, while remove, getNames and getAll
 * pass straight through with no such special case.
 */
package com.ralreza.auth.siteminder;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

public class SiteMinderPolicyStore implements ManagedObjectStore<SiteMinderPolicy> {

    @Override
    public final SiteMinderPolicy get(String name) {
        SiteMinderPolicy policy;
        final SiteMinderManager manager = SiteMinderManager.getInstance();
        // The literal name "shared" selects the single shared policy, so get("shared") never
        // consults the named-policy lookup.
        if ("shared".equals(name)) {
            policy = manager.getSharedPolicy();
        } else {
            policy = manager.getSiteMinderPolicy(name);
        }
        return policy;
    }

    @Override
    public final void save(SiteMinderPolicy siteMinderPolicy) throws ManagerException {
        final SiteMinderManager manager = SiteMinderManager.getInstance();
        String name = siteMinderPolicy.getReferenceName();
        if ("shared".equals(name)) {
            manager.setSharedPolicy(siteMinderPolicy);
        } else {
            // Add versus modify is chosen by looking up the existing policy under the same
            // reference name: null means it is not yet registered.
            SiteMinderPolicy oldPolicy = manager.getSiteMinderPolicy(name);
            if (oldPolicy == null) {
                manager.addSiteMinderPolicy(siteMinderPolicy);
            } else {
                manager.modifySiteMinderPolicy(siteMinderPolicy);
            }
        }
    }

    @Override
    public final void remove(String name) throws ManagerException, DependencyException {
        // Unlike get and save, "shared" gets no special handling here.
        SiteMinderManager.getInstance().removeSiteMinderPolicy(name);
    }

    @Override
    public final String[] getNames() {
        return SiteMinderManager.getInstance().getPolicyNames();
    }

    @Override
    public final SiteMinderPolicy[] getAll() {
        return SiteMinderManager.getInstance().getSiteMinderPolicies();
    }
}

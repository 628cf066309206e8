/*
 * Presents XacmlManager's policies as a ManagedObjectStore by forwarding each call to the
 * singleton from XacmlManager.getInstance, with no state kept in this class. Reads go straight to
 * the manager's lookup and listing methods. Writes are split into add or modify, and removal is
 * passed through by name.
 */
package com.ralreza.server.security.xacml;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

/**
 * Exposes the {@link XacmlPolicy} objects held by {@link XacmlManager}
 * as a {@link ManagedObjectStore}.
 */
public class XacmlPolicyRepository implements ManagedObjectStore<XacmlPolicy> {

    public XacmlPolicyRepository() {
    }

    @Override
    public final XacmlPolicy get(String referenceName) {
        return XacmlManager.getInstance().getXacmlPolicy(referenceName);
    }

    @Override
    public final void save(XacmlPolicy xacmlPolicy) throws ManagerException {
        final XacmlManager manager = XacmlManager.getInstance();
        // A policy whose reference name finds nothing is added as new; any match is modified
        // instead.
        if (manager.getXacmlPolicy(xacmlPolicy.getReferenceName()) == null) {
            manager.addXacmlPolicy(xacmlPolicy);
        } else {
            manager.modifyXacmlPolicy(xacmlPolicy);
        }
    }

    @Override
    public final void remove(String referenceName) throws ManagerException, DependencyException {
        XacmlManager.getInstance().removeXacmlPolicy(referenceName);
    }

    @Override
    public final String[] getNames() {
        return XacmlManager.getInstance().getPolicyNames();
    }

    @Override
    public final XacmlPolicy[] getAll() {
        return XacmlManager.getInstance().getXacmlPolicies();
    }
}

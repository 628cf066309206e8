/*
 * Adapts the CommunicationManager singleton to the generic managed-object store for proxy
 * policies. Lookups, saves, removals and listings all delegate to it by name, and the class holds
 * no state of its own.
 */
package com.ralreza.server.listener;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

public class ProxyPolicyManager implements ManagedObjectStore<ProxyPolicy> {

    @Override
    public final ProxyPolicy get(String name) {
        CommunicationManager manager = CommunicationManager.getInstance();
        try {
            return manager.getProxyPolicy(name);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public final void save(ProxyPolicy proxyPolicy) throws ManagerException {
        CommunicationManager manager = CommunicationManager.getInstance();
        // Save works as an upsert keyed on reference name: an unknown name is added and a known
        // one is modified.
        if (null == manager.getProxyPolicy(proxyPolicy.getReferenceName())) {
            manager.addProxyPolicy(proxyPolicy);
        } else {
            manager.modifyProxyPolicy(proxyPolicy);
        }
    }

    @Override
    public final void remove(String name) throws ManagerException, DependencyException {
        CommunicationManager.getInstance().removeProxyPolicy(name);
    }

    @Override
    public final String[] getNames() {
        return CommunicationManager.getInstance().getProxyPolicyNames();
    }

    @Override
    public final ProxyPolicy[] getAll() {
        return CommunicationManager.getInstance().getProxyPolicies();
    }
}

/*
 * Adapts the generic managed-object store interface to the firewall manager's policy operations,
 * fetching the singleton on each call. Retrieval, listing and removal pass straight through to the
 * manager, and save is an upsert.
 */
package com.ralreza.server.network;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

public class FirewallPolicyStore implements ManagedObjectStore<FirewallPolicy> {

    @Override
    public final FirewallPolicy get(String policyName) {
        return FirewallManager.getInstance().getFirewallPolicy(policyName);
    }


    @Override
    public final void save(FirewallPolicy fp) throws ManagerException {
        FirewallManager fm = FirewallManager.getInstance();
        // If no stored policy has this reference name, the policy is added; otherwise the stored
        // policy is modified with the passed one.
        FirewallPolicy policy = fm.getFirewallPolicy(fp.getReferenceName());
        if (policy == null) {
            fm.addFirewallPolicy(fp);
        } else {
            fm.modifyFirewallPolicy(fp);
        }
    }


    @Override
    public final void remove(String policyName)
        throws ManagerException, DependencyException {
        // Manager and dependency failures reach the caller as thrown.
        FirewallManager.getInstance().removeFirewallPolicy(policyName);
    }


    @Override
    public final String[] getNames() {
        return FirewallManager.getInstance().getFirewallPolicyNames();
    }


    @Override
    public final FirewallPolicy[] getAll() {
        return FirewallManager.getInstance().getFirewallPolicies();
    }

}

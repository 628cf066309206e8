/*
 * Adapts the generic ManagedObjectStore interface to verification policies held by the
 * SecurityPolicyManager singleton. Each method fetches the manager instance on every call and
 * passes the work on to it, so this class keeps no state of its own. getAll calls a different
 * manager method than the one getNames uses.
 */
package com.ralreza.server.security;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

public class VerificationPolicyStore
        implements ManagedObjectStore<VerificationPolicy> {
    @Override
    public final VerificationPolicy get(String name) {
        SecurityPolicyManager gdm = SecurityPolicyManager.getInstance();
        return gdm.getVerificationPolicy(name);
    }
    
    @Override
    public final void save(VerificationPolicy object)
            throws ManagerException {
        SecurityPolicyManager gdm = SecurityPolicyManager.getInstance();
        
        // Save acts as an upsert keyed on the reference name: a name the manager does not yet know
        // is added, otherwise the stored policy is modified.
        if (gdm.getVerificationPolicy(object.getReferenceName()) == null) {
            gdm.addVerificationPolicy(object);
        } else {
            gdm.modifyVerificationPolicy(object);
        }
    }
    
    @Override
    public final void remove(String name)
            throws ManagerException, DependencyException {
        SecurityPolicyManager gdm = SecurityPolicyManager.getInstance();
        gdm.removeVerificationPolicy(name);
    }
    
    @Override
    public final String[] getNames() {
        SecurityPolicyManager gdm = SecurityPolicyManager.getInstance();
        
        return gdm.getVerificationPolicyNames();
    }
    
    @Override
    public final VerificationPolicy[] getAll() {
        SecurityPolicyManager gdm = SecurityPolicyManager.getInstance();
        
        return gdm.getVerificationAndMacPolicies();
    }
}

/*
 * Connects the LdapManager singleton to the generic ManagedObjectStore interface, so shared
 * managed-object code can read, save, remove and list LDAP policies by reference name.
 */
package com.ralreza.auth.ldap;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

public class LdapPolicyAdapter implements ManagedObjectStore<LdapPolicy> {

    @Override
    public final LdapPolicy get(String referenceName) {
        return LdapManager.getInstance().getLdapPolicy(referenceName);
    }


    @Override
    public final void save(LdapPolicy policy) throws ManagerException {
        LdapManager ldapManager = LdapManager.getInstance();
        // Saving adds or updates: a policy whose reference name LdapManager does not yet know is
        // added, otherwise the stored one is modified.
        if (ldapManager.getLdapPolicy(policy.getReferenceName()) == null) {
            ldapManager.addLdapPolicy(policy);
        } else {
            ldapManager.modifyLdapPolicy(policy);
        }
    }


    @Override
    public final void remove(String referenceName) throws ManagerException, DependencyException {
        LdapManager ldapManager = LdapManager.getInstance();
        ldapManager.removeLdapPolicy(referenceName);
    }


    @Override
    public final String[] getNames() {
        return LdapManager.getInstance().getLdapPolicyNames();
    }


    @Override
    public final LdapPolicy[] getAll() {
        return LdapManager.getInstance().getLdapPolicies();
    }
}

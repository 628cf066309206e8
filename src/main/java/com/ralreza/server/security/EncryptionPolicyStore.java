/*
 * Connects the ManagedObjectStore interface for encryption policies to the SecurityPolicyManager
 * singleton, which holds the policies themselves. Every method fetches the singleton on each call
 * and delegates to it, so the class keeps no state of its own. get, getNames and getAll return
 * whatever the manager returns. save chooses between adding and modifying by checking whether the
 * name already exists.
 */
package com.ralreza.server.security;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

/**
 * EncryptionPolicyStore
 */
public class EncryptionPolicyStore
    implements ManagedObjectStore<EncryptionPolicy>
{
    /* (non-Javadoc)
     * @see com.ralreza.server.gdm.ManagedObjectStore#getPolicy(java.lang.String)
     */
    @Override
    public final EncryptionPolicy get(String policyName)
    {
        return SecurityPolicyManager.getInstance().getEncryptionPolicy(policyName);
    }

    /* (non-Javadoc)
     * @see com.ralreza.server.gdm.ManagedObjectStore#savePolicy
     */
    @Override
    public final void save(EncryptionPolicy managedObject)
        throws ManagerException
    {
        SecurityPolicyManager securityPolicyManager =
            SecurityPolicyManager.getInstance();

        // The reference name decides whether the policy is new. No stored entry under that name
        // means add; otherwise the stored policy is modified, so saving the same name twice
        // updates it rather than duplicating it.
        if (securityPolicyManager.getEncryptionPolicy(managedObject.getReferenceName()) == null)
        {
            securityPolicyManager.addEncryptionPolicy(managedObject);
        }
        else
        {
            securityPolicyManager.modifyEncryptionPolicy(managedObject);
        }
    }

    /* (non-Javadoc)
     * @see com.ralreza.server.gdm.ManagedObjectStore#deletePolicy(java.lang.String)
     */
    @Override
    public final void remove(String policyName)
        throws ManagerException, DependencyException
    {
        SecurityPolicyManager securityPolicyManager =
            SecurityPolicyManager.getInstance();

        // Exceptions from the manager, including DependencyException, reach the caller unchanged.
        securityPolicyManager.removeEncryptionPolicy(policyName);
    }

    /*
     * (non-Javadoc)
     * @see com.ralreza.server.gdm.ManagedObjectStore#listNames()
     */
    @Override
    public final String[] getNames()
    {
        SecurityPolicyManager securityPolicyManager =
            SecurityPolicyManager.getInstance();

        return securityPolicyManager.getEncryptionPolicyNames();
    }

    /*
     * (non-Javadoc)
     * @see com.ralreza.server.gdm.ManagedObjectStore#listPolicies()
     */
    @Override
    public final EncryptionPolicy[] getAll()
    {
        SecurityPolicyManager securityPolicyManager =
            SecurityPolicyManager.getInstance();

        return securityPolicyManager.getEncryptionPolicies();
    }
}

/*
 * Connects the ManagedObjectStore interface for SSL termination policies to the
 * SecurityPolicyManager singleton, fetching it on each call and delegating, so the class holds no
 * state. Save differs from a plain pass-through in three ways. It skips one reserved reference
 * name. It normalizes the policy before storing it. It turns validation failures into
 * ManagerException.
 */
package com.ralreza.server.security;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.gdm.ManagedObjectStore;

/**
 * SslTerminationPolicyStore
 */
public class SslTerminationPolicyStore
    implements ManagedObjectStore<SslTerminationPolicy>
{
    /* (non-Javadoc)
     * @see com.ralreza.server.gdm.ManagedObjectStore#getPolicy(java.lang.String)
     */
    @Override
    public final SslTerminationPolicy get(String policyName)
    {
        SecurityPolicyManager securityPolicyManager =
            SecurityPolicyManager.getInstance();

        return securityPolicyManager.getSslTerminationPolicy(policyName);
    }


    /* (non-Javadoc)
     * @see com.ralreza.server.gdm.ManagedObjectStore#savePolicy
     */
    @Override
    public final void save(SslTerminationPolicy managedObject)
        throws ManagerException
    {
        // A policy named factory_ssl_termination_policy is never written; save returns without
        // error, so the caller gets no sign that the call was skipped.
        if ("factory_ssl_termination_policy".equals(managedObject.getReferenceName()))
        {
            return;
        }

        SecurityPolicyManager securityPolicyManager =
            SecurityPolicyManager.getInstance();

        // Normalization runs before the existence check and before either add or modify, so both
        // paths hand the manager the normalized policy.
        securityPolicyManager.normalizeSslTerminationPolicy(managedObject);

        try
        {
            // Existence under the reference name chooses modify; no stored entry means add.
            if (securityPolicyManager.getSslTerminationPolicy(managedObject.getReferenceName()) == null)
            {
                securityPolicyManager.addSslTerminationPolicy(managedObject);
            }
            else
            {
                securityPolicyManager.modifySslTerminationPolicy(managedObject);
            }
        }
        catch (ValidationException e)
        {
            // A ValidationException from add or modify is rethrown as a ManagerException with the
            // same message and the original as its cause, since save declares only
            // ManagerException.
            throw new ManagerException(e.getMessage(), e);
        }
    }

    /* (non-Javadoc)
     * @see com.ralreza.server.gdm.ManagedObjectStore#deletePolicy(java.lang.String)
     */
    @Override
    public final void remove(String policyName)
        throws ManagerException, DependencyException
    {
        SecurityPolicyManager securityPolicyManager = SecurityPolicyManager.getInstance();

        securityPolicyManager.removeSslTerminationPolicy(policyName);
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

        return securityPolicyManager.getSslTerminationPolicyNames();
    }

    /*
     * (non-Javadoc)
     * @see com.ralreza.server.gdm.ManagedObjectStore#listPolicies()
     */
    @Override
    public final SslTerminationPolicy[] getAll()
    {
        SecurityPolicyManager securityPolicyManager =
            SecurityPolicyManager.getInstance();

        return securityPolicyManager.getSslTerminationPolicies();
    }
}

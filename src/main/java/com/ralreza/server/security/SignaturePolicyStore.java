/*
 * Adapts the SecurityPolicyManager singleton to the ManagedObjectStore interface for signature
 * policies, with every method delegating to it.
 */
package com.ralreza.server.security;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

public class SignaturePolicyStore implements ManagedObjectStore<SignaturePolicy>
{
    @Override
    public final SignaturePolicy get(final String name)
    {
        return SecurityPolicyManager.getInstance().getSignaturePolicy(name);
    }

    @Override
    public final void save(final SignaturePolicy obj) throws ManagerException
    {
        final SecurityPolicyManager manager = SecurityPolicyManager.getInstance();
        // Acts as an upsert keyed by reference name: a policy whose name is unknown is added, and
        // an existing one is modified.
        if (manager.getSignaturePolicy(obj.getReferenceName()) == null)
        {
            manager.addSignaturePolicy(obj);
        }
        else
        {
            manager.modifySignaturePolicy(obj);
        }
    }

    @Override
    public final void remove(final String name) throws ManagerException, DependencyException
    {
        SecurityPolicyManager.getInstance().removeSignaturePolicy(name);
    }

    @Override
    public final String[] getNames()
    {
        return SecurityPolicyManager.getInstance().getSignaturePolicyNames();
    }

    @Override
    public final SignaturePolicy[] getAll()
    {
        // Delegates to getSignatureAndMacPolicies, not to a signature-only lookup.
        return SecurityPolicyManager.getInstance().getSignatureAndMacPolicies();
    }
}

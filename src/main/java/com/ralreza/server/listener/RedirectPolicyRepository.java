/*
 * Adapts the redirect policies held by the CommunicationManager singleton to the generic
 * ManagedObjectStore interface. Each method fetches the singleton on every call and delegates to
 * it, keeping no state here. save behaves as an upsert: it adds or modifies depending on whether
 * the reference name is already registered.
 */
package com.ralreza.server.listener;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.server.listener.http.RedirectPolicy;

public class RedirectPolicyRepository implements ManagedObjectStore<RedirectPolicy>
{
	@Override
	public final RedirectPolicy get(String referenceName)
	{
		return CommunicationManager.getInstance().getRedirectPolicy(referenceName);
	}

	@Override
	public final void save(RedirectPolicy policy) throws ManagerException
	{
		final CommunicationManager mgr = CommunicationManager.getInstance();
		
		// A null lookup means the name is new, so the policy is added; any existing entry with
		// that name is replaced through modify.
		if (mgr.getRedirectPolicy(policy.getReferenceName()) == null)
		{
			mgr.addRedirectPolicy(policy);
		}
		else
		{
			mgr.modifyRedirectPolicy(policy);
		}
	}

	@Override
	public final void remove(String referenceName) throws ManagerException, DependencyException
	{
		CommunicationManager.getInstance().removeRedirectPolicy(referenceName);		
	}

	@Override
	public final String[] getNames()
	{
		return CommunicationManager.getInstance().getRedirectPolicyNames();
	}

	@Override
	public final RedirectPolicy[] getAll()
	{
		return CommunicationManager.getInstance().getRedirectPolicies();
	}
}

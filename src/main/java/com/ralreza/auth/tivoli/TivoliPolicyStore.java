/*
 * Adapts TivoliManager's policy operations to the ManagedObjectStore interface, with each call
 * fetching the manager singleton and delegating to it.
 */
package com.ralreza.auth.tivoli;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

public class TivoliPolicyStore implements ManagedObjectStore<TivoliPolicy>
{
	public TivoliPolicyStore()
	{
	}

	@Override
	public final TivoliPolicy get(String name)
	{
		TivoliManager mgr = TivoliManager.getInstance();
		return mgr.getTivoliPolicy(name);
	}

	@Override
	public final void save(TivoliPolicy policy)
			throws ManagerException
	{
		TivoliManager mgr = TivoliManager.getInstance();
		String key = policy.getReferenceName();
		// Save acts as an upsert: it adds when no policy has this reference name and modifies
		// otherwise.
		TivoliPolicy tmp = mgr.getTivoliPolicy(key);
		if(tmp == null)
		{
			mgr.addTivoliPolicy(policy);
		}
		else
		{
			mgr.modifyTivoliPolicy(policy);
		}
	}

	@Override
	public final void remove(String name)
			throws ManagerException, DependencyException
	{
		TivoliManager mgr = TivoliManager.getInstance();
		mgr.removeTivoliPolicy(name);
	}

	@Override
	public final String[] getNames()
	{
		TivoliManager mgr = TivoliManager.getInstance();
		return mgr.getPolicyNames();
	}

	@Override
	public final TivoliPolicy[] getAll()
	{
		TivoliManager mgr = TivoliManager.getInstance();
		return mgr.getTivoliPolicies();
	}
}

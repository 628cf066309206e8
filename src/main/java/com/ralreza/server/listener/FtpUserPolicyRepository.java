/*
 * Adapts the FTP user policies held by the CommunicationManager singleton to the generic
 * ManagedObjectStore interface. Each method fetches the singleton on every call and delegates to
 * it, so this class keeps no state of its own. save behaves as an upsert: it adds or modifies
 * depending on whether the reference name is already registered.
 */
package com.ralreza.server.listener;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.server.listener.ftp.FtpUserPolicy;

public class FtpUserPolicyRepository implements ManagedObjectStore<FtpUserPolicy>
{
	@Override
	public final FtpUserPolicy get(String referenceName)
	{
		return CommunicationManager.getInstance().getFtpUserPolicy(referenceName);
	}

	@Override
	public final void save(FtpUserPolicy policy) throws ManagerException
	{
		final CommunicationManager mgr = CommunicationManager.getInstance();
		
		// A null lookup means the name is new, so the policy is added; any existing entry with
		// that name is replaced through modify.
		if (mgr.getFtpUserPolicy(policy.getReferenceName()) == null)
		{
			mgr.addFtpUserPolicy(policy);
		}
		else
		{
			mgr.modifyFtpUserPolicy(policy);
		}
	}

	@Override
	public final void remove(String referenceName) throws ManagerException, DependencyException
	{
		CommunicationManager.getInstance().removeFtpUserPolicy(referenceName);		
	}

	@Override
	public final String[] getNames()
	{
		return CommunicationManager.getInstance().getFtpUserPolicyNames();
	}

	@Override
	public final FtpUserPolicy[] getAll()
	{
		return CommunicationManager.getInstance().getFtpUserPolicies();
	}
}

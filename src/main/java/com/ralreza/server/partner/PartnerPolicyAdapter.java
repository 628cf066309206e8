/*
 * Connects the generic ManagedObjectStore to the PartnerManager singleton, passing reads straight
 * through. save decides by reference name: a policy with no registered counterpart is added,
 * otherwise the existing one is modified. remove has an empty body, so a remove request leaves the
 * policy in place.
 */
package com.ralreza.server.partner;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

public class PartnerPolicyAdapter implements ManagedObjectStore<AbstractPartnerPolicy>
{

	@Override
	public final AbstractPartnerPolicy get(String name)
	{
		return PartnerManager.getInstance().getPartnerPolicy(name);
	}

	@Override
	public final void save(AbstractPartnerPolicy policy) throws ManagerException
	{
		PartnerManager partnerManager = PartnerManager.getInstance();

		if (partnerManager.getPartnerPolicy(policy.getReferenceName()) == null)
		{
			partnerManager.addPartnerPolicy(policy);
		}
		else
		{
			partnerManager.modifyPartnerPolicy(policy);
		}
	}

	@Override
	public final void remove(String name) throws ManagerException, DependencyException
	{
	}

	@Override
	public final String[] getNames()
	{
		return PartnerManager.getInstance().getPolicyNames();
	}

	@Override
	public AbstractPartnerPolicy[] getAll()
	{
		return PartnerManager.getInstance().getPartnerPolicies();
	}
}

/*
 * Adapts the FirewallManager singleton to the generic managed-object store: every operation
 * fetches the instance and delegates to the matching forwarding-rule method. No state is held
 * here. save chooses between adding and modifying by looking the rule up first.
 */
package com.ralreza.server.network;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

/**
 * Store for {@link ForwardingRule} objects, backed by {@link FirewallManager}.
 */
public class ForwardingRuleStore implements ManagedObjectStore<ForwardingRule>
{
	@Override
	public final ForwardingRule get(String referenceName)
	{
		return FirewallManager.getInstance().getForwardingRule(referenceName);
	}

	@Override
	public final void save(ForwardingRule storable) throws ManagerException
	{
		FirewallManager firewallManager = FirewallManager.getInstance();
		// The lookup uses the rule's reference name. No match means add; a match means modify.
		// Saving twice under the same name therefore updates rather than duplicates.
		ForwardingRule existing = firewallManager.getForwardingRule(storable.getReferenceName());
		if (existing == null)
		{
			firewallManager.addForwardingRule(storable);
		}
		else
		{
			// Modify
			firewallManager.modifyForwardingRule(storable);
		}
	}

	@Override
	public final void remove(String referenceName) throws ManagerException, DependencyException
	{
		FirewallManager.getInstance().removeForwardingRule(referenceName);
	}

	@Override
	public final String[] getNames()
	{
		return FirewallManager.getInstance().getForwardingRuleNames();
	}

	@Override
	public final ForwardingRule[] getAll()
	{
		return FirewallManager.getInstance().getForwardingRules();
	}
}

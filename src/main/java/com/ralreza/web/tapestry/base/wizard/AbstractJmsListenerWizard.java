package com.ralreza.web.tapestry.base.wizard;

import com.ralreza.server.listener.jms.AbstractJmsListenerPolicy;

/**
 * Base of the wizards of the JMS listener policies.
 */
public abstract class AbstractJmsListenerWizard<T extends AbstractJmsListenerPolicy> extends AbstractNetworkPolicyWizard<T> {

	/**
	 * Prepares a new policy for the wizard; the JMS wizards start from the policy's own defaults,
	 * so the policy is handed back as it was built.
	 */
	protected T initialize(T policy) {
		return policy;
	}
}

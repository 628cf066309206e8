/*
 * Decrypts the document passing through a task list with a named decryption policy. Each run looks
 * the policy up by name in SecurityPolicyManager and stops with a ProcessException if it is
 * missing. Otherwise it hands the funnel, the task's XPaths, the policy and the process state to
 * SoapEncryptor. The display map adds the policy name and the XPaths to the labels the base task
 * supplies.
 */
package com.ralreza.server.process.task;

import static com.ralreza.util.resources.ResourceBundleWrapper.LOGGING;

import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.security.DecryptionPolicy;
import com.ralreza.server.security.SecurityException;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SoapEncryptor;

import java.util.Map;

/**
 * Security task that decrypts the encrypted elements of the document (those selected by its
 * XPaths, or all of them) with the keys of a decryption policy.
 */
@TaskLink(url = Decryption.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
@TaskIcon(file = "tasks/decryption.png")
public final class Decryption extends AbstractSecurityTask {
	/** The custom link URL specific to this Task type. */
	public static final String LINK_URL = "/showTaskDecrypt.do?taskListReferenceName=%s&index=%s"; //$NON-NLS-1$

	public Decryption() {
		// Starts with an empty name, an empty policy name and an empty XPath array rather than
		// nulls.
		this("", "", new XPath[0]);
	}

	public Decryption(final String name, final String policy, final XPath[] paths) {
		super(name, policy, paths);
	}

	@Override
	public Class<DecryptionPolicy> getPolicyType() {
		return DecryptionPolicy.class;
	}

	@Override
	public Map<String, String> getDisplayParameterMap() {
		final Map<String, String> params = super.getDisplayParameterMap();
		params.put(LOGGING.getString("TASK_DECRYPTION_POLICY"), getPolicy()); //$NON-NLS-1$
		XPath.addDisplayParameters(params, getXPaths(), LOGGING.getString("TASK_DECRYPTION_ELEMENT")); //$NON-NLS-1$
		return params;
	}

	/**
	 * Decrypts the document in the funnel and puts the plain document back into it.
	 *
	 * @throws ProcessException if the decryption policy does not exist
	 * @throws SecurityException if the document cannot be decrypted
	 */
	@Override
	public void secureExecute(final DataFunnel funnel, final ProcessState state) throws ProcessException, SecurityException {
		// The policy is resolved by name on every run, so a policy changed after the task list was
		// built takes effect here, and a removed one makes the task fail.
		final DecryptionPolicy policy = SecurityPolicyManager.getInstance().getDecryptionPolicy(getPolicy());
		if (policy == null) {
			throw new ProcessException(LOGGING.getString("TL_POLICY_NOT_FOUND", getPolicy())); //$NON-NLS-1$
		}
		// Both trailing flags are passed as false on every call; this task has no property that
		// changes them.
		SoapEncryptor.getInstance().decrypt(funnel, getXPaths(), policy, state, false, false);
	}

	@Override
	public String getTaskName() {
		return LOGGING.getString("TL_TASK_DECRYPTION"); //$NON-NLS-1$
	}

	@Override
	public Decryption clone() {
		return (Decryption) super.clone();
	}
}

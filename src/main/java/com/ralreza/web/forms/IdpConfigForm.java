/*
 * Carries the IDP sharing settings between the configuration page and its action: an operation
 * mode, the names of a listener policy and a remote policy, and two flags. The two policy
 * dropdowns are not stored on the form. They are built on every call from the policies the
 * CommunicationManager singleton holds at that moment, so the page lists what exists when it
 * renders.
 */
package com.ralreza.web.forms;

import com.ralreza.server.listener.AbstractListenerPolicy;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.util.Pair;
import com.ralreza.web.WebUtils;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form of the IDP configuration page: how intrusion detection counts are shared between gateways.
 */
public class IdpConfigForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _operationMode;
	private String _listenerPolicyName;
	private String _remotePolicyName;
	private boolean _ignoreFailures;
	private boolean _quotaIncludesLocalErrors;

	public String getOperationMode() { return _operationMode; }
	public void setOperationMode(String v) { _operationMode = v; }
	public String getListenerPolicyName() { return _listenerPolicyName; }
	public void setListenerPolicyName(String v) { _listenerPolicyName = v; }
	public String getRemotePolicyName() { return _remotePolicyName; }
	public void setRemotePolicyName(String v) { _remotePolicyName = v; }
	public boolean isIgnoreFailures() { return _ignoreFailures; }
	public void setIgnoreFailures(boolean v) { _ignoreFailures = v; }
	public boolean isQuotaIncludesLocalErrors() { return _quotaIncludesLocalErrors; }
	public void setQuotaIncludesLocalErrors(boolean v) { _quotaIncludesLocalErrors = v; }

	/**
	 * Keeps only policies of type AbstractListenerPolicy, including subclasses, and passes them to
	 * WebUtils.getDropdown to get the pairs for the select. The list is rebuilt on each call, so a
	 * page that reads it twice queries the manager twice; getRemotePolicies below works the same
	 * way for AbstractRemotePolicy.
	 */
	public List<Pair<String, String>> getListenerPolicies() {
		return WebUtils.getDropdown(CommunicationManager.getInstance().listPoliciesOfType(AbstractListenerPolicy.class));
	}

	public List<Pair<String, String>> getRemotePolicies() {
		return WebUtils.getDropdown(CommunicationManager.getInstance().listPoliciesOfType(AbstractRemotePolicy.class));
	}

	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// unchecked boxes are not submitted
		_ignoreFailures = false;
		_quotaIncludesLocalErrors = false;
	}
}

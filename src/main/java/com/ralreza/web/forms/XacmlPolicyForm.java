/*
 * Holds the XACML policy page and checks it on submit. The fields bind from the request.
 * getRemotePolicies builds the remote policy dropdown from CommunicationManager on every call, and
 * validateHook adds its findings to the ActionErrors it is handed. reset clears only the new-form
 * flag.
 */
package com.ralreza.web.forms;

import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.util.Pair;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Form of the XACML policy page: where the policy decision point is reached and how the request is
 * written.
 */
public class XacmlPolicyForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _referenceId;
	private boolean _newForm;
	private String _displayName;
	private String _description;
	private String _version;
	private String _remotePolicyName;
	private String _remotePath;
	private String _samlIssuer;
	private String _consent;
	private String _subjectDataType;
	private String _resourceDataType;
	private String _actionDataType;
	/**
	 * Starts as "0" so a fresh form already holds a whole number. It stays a String because it is
	 * bound raw and only checked in validateHook.
	 */
	private String _cacheTimeout = "0";

	public String getReferenceId() { return _referenceId; }
	public void setReferenceId(String v) { _referenceId = v; }
	public boolean isNewForm() { return _newForm; }
	public void setNewForm(boolean v) { _newForm = v; }
	public String getDisplayName() { return _displayName; }
	public void setDisplayName(String v) { _displayName = v; }
	public String getDescription() { return _description; }
	public void setDescription(String v) { _description = v; }
	public String getVersion() { return _version; }
	public void setVersion(String v) { _version = v; }
	public String getRemotePolicyName() { return _remotePolicyName; }
	public void setRemotePolicyName(String v) { _remotePolicyName = v; }
	public String getRemotePath() { return _remotePath; }
	public void setRemotePath(String v) { _remotePath = v; }
	public String getSamlIssuer() { return _samlIssuer; }
	public void setSamlIssuer(String v) { _samlIssuer = v; }
	public String getConsent() { return _consent; }
	public void setConsent(String v) { _consent = v; }
	public String getSubjectDataType() { return _subjectDataType; }
	public void setSubjectDataType(String v) { _subjectDataType = v; }
	public String getResourceDataType() { return _resourceDataType; }
	public void setResourceDataType(String v) { _resourceDataType = v; }
	public String getActionDataType() { return _actionDataType; }
	public void setActionDataType(String v) { _actionDataType = v; }
	/** In seconds. */
	public String getCacheTimeout() { return _cacheTimeout; }
	public void setCacheTimeout(String v) { _cacheTimeout = v; }

	/**
	 * Queries CommunicationManager on every call, so each render sees the AbstractRemotePolicy
	 * instances registered at that moment. WebUtils.getDropdown turns them into the String pairs
	 * the select uses.
	 */
	public List<Pair<String, String>> getRemotePolicies() {
		return WebUtils.getDropdown(CommunicationManager.getInstance().listPoliciesOfType(AbstractRemotePolicy.class));
	}

	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Only _newForm is cleared. The text fields and the cache timeout keep their values until
		// the request overwrites them.
		_newForm = false;
	}

	/**
	 * The name and the remote policy are required and the cache timeout is a whole number.
	 */
	@Override
	public ActionErrors validateHook(ActionMapping mapping, HttpServletRequest request, ActionErrors errors) {
		// The checks are independent, so an empty name and an empty remote policy together yield
		// two errors, each under its own property key.
		if (StringUtils.isEmpty(_displayName)) {
			errors.add("displayName", new ActionMessage("common.error.required"));
		}
		if (StringUtils.isEmpty(_remotePolicyName)) {
			errors.add("remotePolicyName", new ActionMessage("common.error.required"));
		}
		// Passes the property name along with the raw string, so any error from
		// IdpActionForm.checkInt is keyed to cacheTimeout, like the errors above.
		IdpActionForm.checkInt(errors, "cacheTimeout", _cacheTimeout);
		// Returns the same ActionErrors object it was given, with any new messages added to it.
		return errors;
	}
}

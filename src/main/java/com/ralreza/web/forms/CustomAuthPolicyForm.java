/*
 * Struts form bean for a custom authentication policy, tied into AdminForm's request cycle. reset
 * clears three checkbox flags, binding then fills the fields, and validateHook adds errors for an
 * empty display name and passes the cache timeout to IdpActionForm.checkInt. Unlike the other
 * forms, it builds its dropdowns itself: each getter call asks the TaskListManager or
 * AccessManager singleton for the current items. Every error lands in the ActionErrors passed in,
 * which validateHook returns.
 */
package com.ralreza.web.forms;

import com.ralreza.server.process.task.TaskListManager;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.util.Pair;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Form of the custom authentication policy page: the task list (group) that authenticates the
 * request, the names of the values it hands over and how long a result is cached.
 */
public class CustomAuthPolicyForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _referenceId;
	private boolean _newForm;
	private String _displayName;
	private String _description;
	private boolean _enabled;
	private String _cacheTimeout;
	private String _cookieName;
	private String _requestProcessType;
	private String _requestProcessName;
	private String _userNameParameter;
	private String _passwordParameter;
	private String _cookieNameParameter;
	private String _cookieValueParameter;
	private String _emailParameter;
	private String _sha1Parameter;
	private String _certParameter;
	private String _dnParameter;
	private boolean _restrictMenus;
	private String _rolePolicy;

	public String getReferenceId() { return _referenceId; }
	public void setReferenceId(String v) { _referenceId = v; }
	public boolean isNewForm() { return _newForm; }
	public void setNewForm(boolean v) { _newForm = v; }
	public String getDisplayName() { return _displayName; }
	public void setDisplayName(String v) { _displayName = v; }
	public String getDescription() { return _description; }
	public void setDescription(String v) { _description = v; }
	public boolean isEnabled() { return _enabled; }
	public void setEnabled(boolean v) { _enabled = v; }
	/** In minutes. */
	public String getCacheTimeout() { return _cacheTimeout; }
	/**
	 * The timeout is stored as text, so any entry binds and is then checked in validateHook rather
	 * than failing during binding.
	 */
	public void setCacheTimeout(String v) { _cacheTimeout = v; }
	public String getCookieName() { return _cookieName; }
	public void setCookieName(String v) { _cookieName = v; }
	public String getRequestProcessType() { return _requestProcessType; }
	public void setRequestProcessType(String v) { _requestProcessType = v; }
	public String getRequestProcessName() { return _requestProcessName; }
	public void setRequestProcessName(String v) { _requestProcessName = v; }
	public String getUserNameParameter() { return _userNameParameter; }
	public void setUserNameParameter(String v) { _userNameParameter = v; }
	public String getPasswordParameter() { return _passwordParameter; }
	public void setPasswordParameter(String v) { _passwordParameter = v; }
	public String getCookieNameParameter() { return _cookieNameParameter; }
	public void setCookieNameParameter(String v) { _cookieNameParameter = v; }
	public String getCookieValueParameter() { return _cookieValueParameter; }
	public void setCookieValueParameter(String v) { _cookieValueParameter = v; }
	public String getEmailParameter() { return _emailParameter; }
	public void setEmailParameter(String v) { _emailParameter = v; }
	public String getSha1Parameter() { return _sha1Parameter; }
	public void setSha1Parameter(String v) { _sha1Parameter = v; }
	public String getCertParameter() { return _certParameter; }
	public void setCertParameter(String v) { _certParameter = v; }
	public String getDnParameter() { return _dnParameter; }
	public void setDnParameter(String v) { _dnParameter = v; }
	public boolean isRestrictMenus() { return _restrictMenus; }
	public void setRestrictMenus(boolean v) { _restrictMenus = v; }
	public String getRolePolicy() { return _rolePolicy; }
	public void setRolePolicy(String v) { _rolePolicy = v; }

	/** The task list groups, then the task lists, that can be named as the process. */
	public List<Pair<String, String>> getProcessNames() {
		// Groups come first and task lists are appended after them, so every group is listed
		// before any task list, and equal names from both sources appear twice. addAll requires
		// getDropdown to return a modifiable list.
		List<Pair<String, String>> names = WebUtils.getDropdown(TaskListManager.getInstance().getTaskListGroups());
		names.addAll(WebUtils.getDropdown(TaskListManager.getInstance().getTaskLists()));
		return names;
	}

	public List<Pair<String, String>> getRolePolicies() {
		// Built anew on every call, so the page always sees the current role policies and the form
		// keeps no copy of them.
		return WebUtils.getDropdown(AccessManager.getInstance().getRolePolicies());
	}

	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// unchecked boxes are not submitted
		_newForm = false;
		_enabled = false;
		_restrictMenus = false;
	}

	/**
	 * The name is required and the cache timeout is a whole number; the policy checks its range.
	 */
	@Override
	public ActionErrors validateHook(ActionMapping mapping, HttpServletRequest request, ActionErrors errors) {
		// The message is filed under the displayName key, which lets the page show it beside that
		// field.
		if (StringUtils.isEmpty(_displayName)) {
			errors.add("displayName", new ActionMessage("common.error.required"));
		}
		// This check runs whether or not the name check failed, so a single submit can report both
		// errors in the same errors object.
		IdpActionForm.checkInt(errors, "cacheTimeout", _cacheTimeout);
		return errors;
	}
}

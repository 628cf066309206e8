/*
 * Carries an LDAP policy between its page and action, together with flags for SSL, enabled, new
 * form and showing advanced fields, and the selected ids. Only the display name is checked; every
 * other field, the port included, is stored exactly as bound.
 */
package com.ralreza.web.forms;

import com.ralreza.util.StringUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Form of an LDAP policy page: the directory's address, bind user, root DN and attribute names.
 */
public class LdapPolicyForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _policyName;
	private String _displayName;
	private String _host;
	/**
	 * Held as a string, so a non-numeric port binds without error and is not checked here.
	 */
	private String _port;
	private String _principal;
	private String _password;
	private String _context;
	private String _userId;
	private String _groupId;
	private boolean _useSsl;
	private boolean _enabled;
	private boolean _newForm;
	private boolean _showAdvanced;
	/**
	 * Starts as an empty array so callers can loop over it before anything is selected.
	 * setSelected can still replace it with null.
	 */
	private String[] _selected = new String[0];

	public String getPolicyName() {
		return _policyName;
	}

	public void setPolicyName(String policyName) {
		_policyName = policyName;
	}

	public String getDisplayName() {
		return _displayName;
	}

	public void setDisplayName(String displayName) {
		_displayName = displayName;
	}

	public String getHost() {
		return _host;
	}

	public void setHost(String host) {
		_host = host;
	}

	public String getPort() {
		return _port;
	}

	public void setPort(String port) {
		_port = port;
	}

	public String getPrincipal() {
		return _principal;
	}

	public void setPrincipal(String principal) {
		_principal = principal;
	}

	public String getPassword() {
		return _password;
	}

	public void setPassword(String password) {
		_password = password;
	}

	public String getContext() {
		return _context;
	}

	public void setContext(String context) {
		_context = context;
	}

	public String getUserId() {
		return _userId;
	}

	public void setUserId(String userId) {
		_userId = userId;
	}

	public String getGroupId() {
		return _groupId;
	}

	public void setGroupId(String groupId) {
		_groupId = groupId;
	}

	public boolean isUseSsl() {
		return _useSsl;
	}

	public void setUseSsl(boolean useSsl) {
		_useSsl = useSsl;
	}

	public boolean isEnabled() {
		return _enabled;
	}

	public void setEnabled(boolean enabled) {
		_enabled = enabled;
	}

	public boolean isNewForm() {
		return _newForm;
	}

	public void setNewForm(boolean newForm) {
		_newForm = newForm;
	}

	public boolean isShowAdvanced() {
		return _showAdvanced;
	}

	public void setShowAdvanced(boolean showAdvanced) {
		_showAdvanced = showAdvanced;
	}

	public String[] getSelected() {
		return _selected;
	}

	public void setSelected(String[] selected) {
		_selected = selected;
	}

	@Override
	public ActionErrors validateHook(ActionMapping mapping, HttpServletRequest request, ActionErrors errors) {
		// A name for which StringUtils.isBlank is true adds one "common.error.required" message
		// under displayName. The errors object is returned with only that addition.
		if (StringUtils.isBlank(_displayName)) {
			errors.add("displayName", new ActionMessage("common.error.required"));
		}
		return errors;
	}
}

/*
 * Carries a managed machine's settings between the request and the page: Strings for names, host,
 * ports and credentials, plus two flags. Struts calls reset and then binds request parameters
 * through the setters, so the two flags begin each submit at false and become true only when the
 * request sends them.
 */
package com.ralreza.web.forms;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class ManagedMachineForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _displayName;
	private String _gdmPassword;
	/**
	 * Ports are held as Strings, so any posted text binds here, empty or non-numeric included;
	 * this class makes no parse or range check.
	 */
	private String _gdmPort;
	private String _gdmUser;
	private String _host;
	private String _referenceName;
	private String _sslInitiationPolicy;
	private String _webAdminPort;
	private boolean _excludeAgents;
	private boolean _newMachine;

	public String getDisplayName() {
		return _displayName;
	}

	public void setDisplayName(String displayName) {
		_displayName = displayName;
	}

	public String getGdmPassword() {
		return _gdmPassword;
	}

	public void setGdmPassword(String gdmPassword) {
		_gdmPassword = gdmPassword;
	}

	public String getGdmPort() {
		return _gdmPort;
	}

	public void setGdmPort(String gdmPort) {
		_gdmPort = gdmPort;
	}

	public String getGdmUser() {
		return _gdmUser;
	}

	public void setGdmUser(String gdmUser) {
		_gdmUser = gdmUser;
	}

	public String getHost() {
		return _host;
	}

	public void setHost(String host) {
		_host = host;
	}

	public String getReferenceName() {
		return _referenceName;
	}

	public void setReferenceName(String referenceName) {
		_referenceName = referenceName;
	}

	public String getSslInitiationPolicy() {
		return _sslInitiationPolicy;
	}

	public void setSslInitiationPolicy(String sslInitiationPolicy) {
		_sslInitiationPolicy = sslInitiationPolicy;
	}

	public String getWebAdminPort() {
		return _webAdminPort;
	}

	public void setWebAdminPort(String webAdminPort) {
		_webAdminPort = webAdminPort;
	}

	public boolean isExcludeAgents() {
		return _excludeAgents;
	}

	public void setExcludeAgents(boolean excludeAgents) {
		_excludeAgents = excludeAgents;
	}

	public boolean isNewMachine() {
		return _newMachine;
	}

	public void setNewMachine(boolean newMachine) {
		_newMachine = newMachine;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Only the two flags are cleared; the String fields keep whatever they held before when a
		// request leaves them out.
		_excludeAgents = false;
		// _newMachine is cleared along with the checkbox flag, so after binding it reads true only
		// when the request itself carries true for it.
		_newMachine = false;
	}
}

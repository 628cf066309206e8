/*
 * Carries an OAM policy page's settings between the request and the page: String choices, boolean
 * flags, three uploads as Struts FormFile objects and, for each upload, a separate has-file flag.
 * Struts calls reset and then binds parameters and file parts through the setters. The list of SSL
 * initiation choices is held beside the chosen value and is read back exactly as it was set.
 */
package com.ralreza.web.forms;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

public class OAMPolicyForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _adminResource;
	private String _agentMode;
	/**
	 * Uploaded parts arrive as FormFile objects; the form only holds them and does not read,
	 * size-check or store their contents.
	 */
	private FormFile _configFile;
	private FormFile _cwalletFile;
	private FormFile _passwordFile;
	private String _rolePolicy;
	private String _securityMode;
	private String _sslInitiationPolicy;
	private boolean _adminPolicy;
	private boolean _enableDiagnostics;
	private boolean _enabled;
	private boolean _restrictMenus;
	private boolean _policyExists;
	/**
	 * The options are kept apart from _sslInitiationPolicy; nothing here checks that the chosen
	 * value is among them.
	 */
	private List<String> _sslInitiationPolicyDropdown;

	public String getAdminResource() {
		return _adminResource;
	}

	public void setAdminResource(String adminResource) {
		_adminResource = adminResource;
	}

	public String getAgentMode() {
		return _agentMode;
	}

	public void setAgentMode(String agentMode) {
		_agentMode = agentMode;
	}

	public FormFile getConfigFile() {
		return _configFile;
	}

	public void setConfigFile(FormFile configFile) {
		_configFile = configFile;
	}

	public FormFile getCwalletFile() {
		return _cwalletFile;
	}

	public void setCwalletFile(FormFile cwalletFile) {
		_cwalletFile = cwalletFile;
	}

	public FormFile getPasswordFile() {
		return _passwordFile;
	}

	public void setPasswordFile(FormFile passwordFile) {
		_passwordFile = passwordFile;
	}

	public String getRolePolicy() {
		return _rolePolicy;
	}

	public void setRolePolicy(String rolePolicy) {
		_rolePolicy = rolePolicy;
	}

	public String getSecurityMode() {
		return _securityMode;
	}

	public void setSecurityMode(String securityMode) {
		_securityMode = securityMode;
	}

	public String getSslInitiationPolicy() {
		return _sslInitiationPolicy;
	}

	public void setSslInitiationPolicy(String sslInitiationPolicy) {
		_sslInitiationPolicy = sslInitiationPolicy;
	}

	public boolean isAdminPolicy() {
		return _adminPolicy;
	}

	public void setAdminPolicy(boolean adminPolicy) {
		_adminPolicy = adminPolicy;
	}

	public boolean isEnableDiagnostics() {
		return _enableDiagnostics;
	}

	public void setEnableDiagnostics(boolean enableDiagnostics) {
		_enableDiagnostics = enableDiagnostics;
	}

	public boolean isEnabled() {
		return _enabled;
	}

	public void setEnabled(boolean enabled) {
		_enabled = enabled;
	}

	public boolean isRestrictMenus() {
		return _restrictMenus;
	}

	public void setRestrictMenus(boolean restrictMenus) {
		_restrictMenus = restrictMenus;
	}

	public boolean isPolicyExists() {
		return _policyExists;
	}

	public void setPolicyExists(boolean policyExists) {
		_policyExists = policyExists;
	}

	public List<String> getSslInitiationPolicyDropdown() {
		return _sslInitiationPolicyDropdown;
	}

	public void setSslInitiationPolicyDropdown(List<String> sslInitiationPolicyDropdown) {
		_sslInitiationPolicyDropdown = sslInitiationPolicyDropdown;
	}

	/**
	 * Kept apart from _configFile and never derived from it: binding a file does not set it, so it
	 * changes only through its setter.
	 */
	private boolean _hasConfigFile;

	public boolean isHasConfigFile() {
		return _hasConfigFile;
	}

	public void setHasConfigFile(boolean hasConfigFile) {
		_hasConfigFile = hasConfigFile;
	}

	/**
	 * Same rule as _hasConfigFile, paired with _cwalletFile.
	 */
	private boolean _hasCwalletFile;

	public boolean isHasCwalletFile() {
		return _hasCwalletFile;
	}

	public void setHasCwalletFile(boolean hasCwalletFile) {
		_hasCwalletFile = hasCwalletFile;
	}

	private boolean _hasPasswordFile;

	public boolean isHasPasswordFile() {
		return _hasPasswordFile;
	}

	public void setHasPasswordFile(boolean hasPasswordFile) {
		_hasPasswordFile = hasPasswordFile;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// The has-file flags and _policyExists are cleared along with the checkboxes, so each
		// submit starts them at false.
		_adminPolicy = false;
		_enableDiagnostics = false;
		_enabled = false;
		_restrictMenus = false;
		_policyExists = false;
		_hasConfigFile = false;
		_hasCwalletFile = false;
		// The three FormFile fields and the String fields are left as they were; only these eight
		// booleans change here.
		_hasPasswordFile = false;
	}
}

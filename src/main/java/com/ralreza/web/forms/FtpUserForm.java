/*
 * Carries one FTP user's settings through its edit page. It holds an FTP server name, the user's
 * name and earlier name, a local system user, and a log level with an override flag. The remote
 * side has an address, port, FTPS mode, secure flag, SSL policy names, credentials and a
 * system-user alternative, and compression and PGP are chosen for get and put. Lists set before
 * rendering supply the page's select boxes, and on submit reset clears the four flags before the
 * setters bind what was posted.
 */
package com.ralreza.web.forms;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class FtpUserForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _comment;
	/**
	 * Compression and PGP are chosen separately for get and put, each stored as a plain string.
	 */
	private String _compressionGet;
	private String _compressionPut;
	/**
	 * Held beside _remotePassword; the form never compares the two, so matching them falls to the
	 * code that reads it.
	 */
	private String _confirmRemotePassword;
	private String _ftpServerName;
	private String _localSystemUser;
	/**
	 * Kept next to _overrideLogSettings, and the form stores the level whatever the flag says.
	 */
	private String _logLevel;
	private String _name;
	/**
	 * Held beside _name so a submit that renames the user still carries the name it had before.
	 */
	private String _oldUserName;
	private String _pgpGet;
	private String _pgpPut;
	private String _remoteFtpsMode;
	private String _remoteIP;
	private String _remotePassword;
	/**
	 * The remote port is text, so the form keeps what was typed and checks no range.
	 */
	private String _remotePort;
	private String _remoteSystemUser;
	private String _remoteUsername;
	private String _sslRemoteInitiationPolicy;
	private String _sslRemoteTerminationPolicy;
	/**
	 * Cleared by reset, so a page creating a user must post this on every submit or it reads false
	 * after binding.
	 */
	private boolean _newUser;
	private boolean _overrideLogSettings;
	private boolean _remoteSecure;
	/**
	 * The remote system user, username and password are all kept whatever this flag says; the form
	 * picks none of them.
	 */
	private boolean _useSystemUserForRemote;
	/**
	 * The dropdown lists are not reset, so each keeps the last list set on this instance.
	 */
	private List<String> _allUsersDropdown;
	private List<String> _compressionDropDown;
	private List<String> _pgpDropdown;
	private List<String> _remoteAuthUsersDropdown;
	private List<String> _sslInitiationPolicyDropdown;
	private List<String> _sslTerminationPolicyDropdown;

	public String getComment() {
		return _comment;
	}

	public void setComment(String comment) {
		_comment = comment;
	}

	public String getCompressionGet() {
		return _compressionGet;
	}

	public void setCompressionGet(String compressionGet) {
		_compressionGet = compressionGet;
	}

	public String getCompressionPut() {
		return _compressionPut;
	}

	public void setCompressionPut(String compressionPut) {
		_compressionPut = compressionPut;
	}

	public String getConfirmRemotePassword() {
		return _confirmRemotePassword;
	}

	public void setConfirmRemotePassword(String confirmRemotePassword) {
		_confirmRemotePassword = confirmRemotePassword;
	}

	public String getFtpServerName() {
		return _ftpServerName;
	}

	public void setFtpServerName(String ftpServerName) {
		_ftpServerName = ftpServerName;
	}

	public String getLocalSystemUser() {
		return _localSystemUser;
	}

	public void setLocalSystemUser(String localSystemUser) {
		_localSystemUser = localSystemUser;
	}

	public String getLogLevel() {
		return _logLevel;
	}

	public void setLogLevel(String logLevel) {
		_logLevel = logLevel;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getOldUserName() {
		return _oldUserName;
	}

	public void setOldUserName(String oldUserName) {
		_oldUserName = oldUserName;
	}

	public String getPgpGet() {
		return _pgpGet;
	}

	public void setPgpGet(String pgpGet) {
		_pgpGet = pgpGet;
	}

	public String getPgpPut() {
		return _pgpPut;
	}

	public void setPgpPut(String pgpPut) {
		_pgpPut = pgpPut;
	}

	public String getRemoteFtpsMode() {
		return _remoteFtpsMode;
	}

	public void setRemoteFtpsMode(String remoteFtpsMode) {
		_remoteFtpsMode = remoteFtpsMode;
	}

	public String getRemoteIP() {
		return _remoteIP;
	}

	public void setRemoteIP(String remoteIP) {
		_remoteIP = remoteIP;
	}

	public String getRemotePassword() {
		return _remotePassword;
	}

	public void setRemotePassword(String remotePassword) {
		_remotePassword = remotePassword;
	}

	public String getRemotePort() {
		return _remotePort;
	}

	public void setRemotePort(String remotePort) {
		_remotePort = remotePort;
	}

	public String getRemoteSystemUser() {
		return _remoteSystemUser;
	}

	public void setRemoteSystemUser(String remoteSystemUser) {
		_remoteSystemUser = remoteSystemUser;
	}

	public String getRemoteUsername() {
		return _remoteUsername;
	}

	public void setRemoteUsername(String remoteUsername) {
		_remoteUsername = remoteUsername;
	}

	public String getSslRemoteInitiationPolicy() {
		return _sslRemoteInitiationPolicy;
	}

	public void setSslRemoteInitiationPolicy(String sslRemoteInitiationPolicy) {
		_sslRemoteInitiationPolicy = sslRemoteInitiationPolicy;
	}

	public String getSslRemoteTerminationPolicy() {
		return _sslRemoteTerminationPolicy;
	}

	public void setSslRemoteTerminationPolicy(String sslRemoteTerminationPolicy) {
		_sslRemoteTerminationPolicy = sslRemoteTerminationPolicy;
	}

	public boolean isNewUser() {
		return _newUser;
	}

	public void setNewUser(boolean newUser) {
		_newUser = newUser;
	}

	public boolean isOverrideLogSettings() {
		return _overrideLogSettings;
	}

	public void setOverrideLogSettings(boolean overrideLogSettings) {
		_overrideLogSettings = overrideLogSettings;
	}

	public boolean isRemoteSecure() {
		return _remoteSecure;
	}

	public void setRemoteSecure(boolean remoteSecure) {
		_remoteSecure = remoteSecure;
	}

	public boolean isUseSystemUserForRemote() {
		return _useSystemUserForRemote;
	}

	public void setUseSystemUserForRemote(boolean useSystemUserForRemote) {
		_useSystemUserForRemote = useSystemUserForRemote;
	}

	public List<String> getAllUsersDropdown() {
		return _allUsersDropdown;
	}

	public void setAllUsersDropdown(List<String> allUsersDropdown) {
		_allUsersDropdown = allUsersDropdown;
	}

	public List<String> getCompressionDropDown() {
		return _compressionDropDown;
	}

	public void setCompressionDropDown(List<String> compressionDropDown) {
		_compressionDropDown = compressionDropDown;
	}

	public List<String> getPgpDropdown() {
		return _pgpDropdown;
	}

	public void setPgpDropdown(List<String> pgpDropdown) {
		_pgpDropdown = pgpDropdown;
	}

	public List<String> getRemoteAuthUsersDropdown() {
		return _remoteAuthUsersDropdown;
	}

	public void setRemoteAuthUsersDropdown(List<String> remoteAuthUsersDropdown) {
		_remoteAuthUsersDropdown = remoteAuthUsersDropdown;
	}

	public List<String> getSslInitiationPolicyDropdown() {
		return _sslInitiationPolicyDropdown;
	}

	public void setSslInitiationPolicyDropdown(List<String> sslInitiationPolicyDropdown) {
		_sslInitiationPolicyDropdown = sslInitiationPolicyDropdown;
	}

	public List<String> getSslTerminationPolicyDropdown() {
		return _sslTerminationPolicyDropdown;
	}

	public void setSslTerminationPolicyDropdown(List<String> sslTerminationPolicyDropdown) {
		_sslTerminationPolicyDropdown = sslTerminationPolicyDropdown;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Only these flags are cleared. Text fields, both passwords included, keep their earlier
		// values unless the request carries them.
		_newUser = false;
		_overrideLogSettings = false;
		_remoteSecure = false;
		_useSystemUserForRemote = false;
	}
}

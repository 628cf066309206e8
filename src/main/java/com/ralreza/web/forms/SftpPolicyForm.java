/*
 * Carries both halves of the policy in one Struts form bean. The local listener side covers
 * address, port, host key, banner, ACLs and which client authentication kinds are allowed. The
 * remote side covers server address and port, known hosts and the credential fields. Setters
 * receive the bound request parameters, and calling code sets the dropdown lists to fill select
 * controls. reset runs before each binding to clear the seven checkbox flags. Addresses and ports
 * are plain strings exactly as submitted, and no field here is validated or derived from another.
 */
package com.ralreza.web.forms;

import com.ralreza.web.uiobjects.UiIpAclPolicy;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form of the SFTP policy page: an SFTP listener with the remote SFTP server it logs in to.
 */
public class SftpPolicyForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _referenceName;
	private String _displayName;
	private String _labels;
	private String _listenerIp;
	private String _listenerPort;
	private String _listenerSshKey;
	private String _ipAclPolicy;
	private String _banner;
	private String _acl;
	private String _authorizedSshKeys;
	private String _remoteServerIp;
	/**
	 * Like _listenerPort, this port is a raw string; an empty or non-numeric value is kept as
	 * typed.
	 */
	private String _remoteServerPort;
	private String _knownHosts;
	/**
	 * All three user-name fields, the password and the key are kept side by side whatever
	 * _remoteAuth holds. Nothing here clears one set when another is filled, so earlier values
	 * remain until overwritten.
	 */
	private String _remoteAuth;
	private String _remoteUser;
	private String _remoteUsername;
	private String _remotePassword;
	private String _remoteSshKeyUsername;
	private String _remoteSshKey;
	/**
	 * _new, like the other flags below, is cleared by reset before every bind, so it is true only
	 * on a request that submits it.
	 */
	private boolean _new;
	private boolean _useDeviceIp;
	private boolean _allowClientPasswordAuth;
	private boolean _allowClientPublicKey;
	/**
	 * _skipLocalAuth, _process and _verifyServerKey are independent booleans. The form enforces no
	 * combination of them or of the two client authentication flags, so a request may leave both
	 * client authentication kinds false.
	 */
	private boolean _skipLocalAuth;
	private boolean _process;
	private boolean _verifyServerKey;
	/**
	 * Option lists are stored by reference and are not cleared by reset. If the same form instance
	 * serves several requests, it keeps the last lists set until the caller sets new ones.
	 */
	private List<String> _sshKeysDropdown;
	private List<String> _authorizedKeysDropdown;
	private List<String> _knownHostsDropdown;
	private List<String> _aclsDropdown;
	/**
	 * Holds UiIpAclPolicy objects, while the chosen value is the plain string in _ipAclPolicy.
	 */
	private List<UiIpAclPolicy> _ipAclPolicyDropdown;

	public String getReferenceName() {
		return _referenceName;
	}

	public void setReferenceName(String referenceName) {
		_referenceName = referenceName;
	}

	public String getDisplayName() {
		return _displayName;
	}

	public void setDisplayName(String displayName) {
		_displayName = displayName;
	}

	public String getLabels() {
		return _labels;
	}

	public void setLabels(String labels) {
		_labels = labels;
	}

	public String getListenerIp() {
		return _listenerIp;
	}

	public void setListenerIp(String listenerIp) {
		_listenerIp = listenerIp;
	}

	public String getListenerPort() {
		return _listenerPort;
	}

	public void setListenerPort(String listenerPort) {
		_listenerPort = listenerPort;
	}

	public String getListenerSshKey() {
		return _listenerSshKey;
	}

	public void setListenerSshKey(String listenerSshKey) {
		_listenerSshKey = listenerSshKey;
	}

	public String getIpAclPolicy() {
		return _ipAclPolicy;
	}

	public void setIpAclPolicy(String ipAclPolicy) {
		_ipAclPolicy = ipAclPolicy;
	}

	public String getBanner() {
		return _banner;
	}

	public void setBanner(String banner) {
		_banner = banner;
	}

	public String getAcl() {
		return _acl;
	}

	public void setAcl(String acl) {
		_acl = acl;
	}

	public String getAuthorizedSshKeys() {
		return _authorizedSshKeys;
	}

	public void setAuthorizedSshKeys(String authorizedSshKeys) {
		_authorizedSshKeys = authorizedSshKeys;
	}

	public String getRemoteServerIp() {
		return _remoteServerIp;
	}

	public void setRemoteServerIp(String remoteServerIp) {
		_remoteServerIp = remoteServerIp;
	}

	public String getRemoteServerPort() {
		return _remoteServerPort;
	}

	public void setRemoteServerPort(String remoteServerPort) {
		_remoteServerPort = remoteServerPort;
	}

	public String getKnownHosts() {
		return _knownHosts;
	}

	public void setKnownHosts(String knownHosts) {
		_knownHosts = knownHosts;
	}

	public String getRemoteAuth() {
		return _remoteAuth;
	}

	public void setRemoteAuth(String remoteAuth) {
		_remoteAuth = remoteAuth;
	}

	public String getRemoteUser() {
		return _remoteUser;
	}

	public void setRemoteUser(String remoteUser) {
		_remoteUser = remoteUser;
	}

	public String getRemoteUsername() {
		return _remoteUsername;
	}

	public void setRemoteUsername(String remoteUsername) {
		_remoteUsername = remoteUsername;
	}

	public String getRemotePassword() {
		return _remotePassword;
	}

	public void setRemotePassword(String remotePassword) {
		_remotePassword = remotePassword;
	}

	public String getRemoteSshKeyUsername() {
		return _remoteSshKeyUsername;
	}

	public void setRemoteSshKeyUsername(String remoteSshKeyUsername) {
		_remoteSshKeyUsername = remoteSshKeyUsername;
	}

	public String getRemoteSshKey() {
		return _remoteSshKey;
	}

	public void setRemoteSshKey(String remoteSshKey) {
		_remoteSshKey = remoteSshKey;
	}

	public boolean isNew() {
		return _new;
	}

	public void setNew(boolean newValue) {
		_new = newValue;
	}

	public boolean isUseDeviceIp() {
		return _useDeviceIp;
	}

	public void setUseDeviceIp(boolean useDeviceIp) {
		_useDeviceIp = useDeviceIp;
	}

	public boolean isAllowClientPasswordAuth() {
		return _allowClientPasswordAuth;
	}

	public void setAllowClientPasswordAuth(boolean allowClientPasswordAuth) {
		_allowClientPasswordAuth = allowClientPasswordAuth;
	}

	public boolean isAllowClientPublicKey() {
		return _allowClientPublicKey;
	}

	public void setAllowClientPublicKey(boolean allowClientPublicKey) {
		_allowClientPublicKey = allowClientPublicKey;
	}

	public boolean isSkipLocalAuth() {
		return _skipLocalAuth;
	}

	public void setSkipLocalAuth(boolean skipLocalAuth) {
		_skipLocalAuth = skipLocalAuth;
	}

	public boolean isProcess() {
		return _process;
	}

	public void setProcess(boolean process) {
		_process = process;
	}

	public boolean isVerifyServerKey() {
		return _verifyServerKey;
	}

	public void setVerifyServerKey(boolean verifyServerKey) {
		_verifyServerKey = verifyServerKey;
	}

	public List<String> getSshKeysDropdown() {
		return _sshKeysDropdown;
	}

	public void setSshKeysDropdown(List<String> sshKeysDropdown) {
		_sshKeysDropdown = sshKeysDropdown;
	}

	public List<String> getAuthorizedKeysDropdown() {
		return _authorizedKeysDropdown;
	}

	public void setAuthorizedKeysDropdown(List<String> authorizedKeysDropdown) {
		_authorizedKeysDropdown = authorizedKeysDropdown;
	}

	public List<String> getKnownHostsDropdown() {
		return _knownHostsDropdown;
	}

	public void setKnownHostsDropdown(List<String> knownHostsDropdown) {
		_knownHostsDropdown = knownHostsDropdown;
	}

	public List<String> getAclsDropdown() {
		return _aclsDropdown;
	}

	public void setAclsDropdown(List<String> aclsDropdown) {
		_aclsDropdown = aclsDropdown;
	}

	public List<UiIpAclPolicy> getIpAclPolicyDropdown() {
		return _ipAclPolicyDropdown;
	}

	public void setIpAclPolicyDropdown(List<UiIpAclPolicy> ipAclPolicyDropdown) {
		_ipAclPolicyDropdown = ipAclPolicyDropdown;
	}

	/**
	 * Unchecked checkboxes are not submitted, so the flags are cleared before the request is bound.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Only the booleans are reset. The strings, including _remotePassword, and the option
		// lists keep what was bound before whenever a request omits them.
		_new = false;
		_useDeviceIp = false;
		_allowClientPasswordAuth = false;
		_allowClientPublicKey = false;
		_skipLocalAuth = false;
		_process = false;
		_verifyServerKey = false;
	}
}

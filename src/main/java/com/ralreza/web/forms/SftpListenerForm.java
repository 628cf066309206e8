/*
 * Holds the values of an SFTP listener edit page as a Struts form bean. Request parameters are
 * bound into the string and boolean fields through the setters. Calling code sets the dropdown
 * lists so the page can render its select controls. Every value, ports included, is kept as the
 * raw submitted string, so parsing and range checks fall to whoever reads the form. Struts calls
 * reset before binding each request, which lets the five checkbox flags go back to false when
 * their boxes are left unchecked.
 */
package com.ralreza.web.forms;

import com.ralreza.util.Pair;
import com.ralreza.web.uiobjects.UiIpAclPolicy;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class SftpListenerForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _authorizedSshKeys;
	private String _banner;
	private String _displayName;
	private String _errorTemplate;
	private String _ipAclPolicy;
	private String _labels;
	private String _listenerIp;
	/**
	 * _listenerPort is a String, so an empty or non-numeric entry is stored exactly as typed;
	 * nothing here converts it to a number or checks the 1 to 65535 range.
	 */
	private String _listenerPort;
	private String _listenerSshKey;
	private String _localAcl;
	private String _referenceName;
	private String _sftpRemotePolicy;
	private boolean _allowClientPasswordAuth;
	private boolean _allowClientPublicKey;
	/**
	 * Cleared by reset before every bind, so it stays true only on a request that submits it
	 * again.
	 */
	private boolean _new;
	private boolean _sendResponseToClient;
	private boolean _useDeviceIp;
	/**
	 * Option lists for the page's select controls. Each setter stores the list reference it is
	 * given, so later changes the caller makes through that list show up in the form.
	 */
	private List<String> _authorizedKeysDropdown;
	private List<String> _errorTemplateDropdown;
	private List<String> _sshPrivateKeysDropdown;

	public String getAuthorizedSshKeys() {
		return _authorizedSshKeys;
	}

	public void setAuthorizedSshKeys(String authorizedSshKeys) {
		_authorizedSshKeys = authorizedSshKeys;
	}

	public String getBanner() {
		return _banner;
	}

	public void setBanner(String banner) {
		_banner = banner;
	}

	public String getDisplayName() {
		return _displayName;
	}

	public void setDisplayName(String displayName) {
		_displayName = displayName;
	}

	public String getErrorTemplate() {
		return _errorTemplate;
	}

	public void setErrorTemplate(String errorTemplate) {
		_errorTemplate = errorTemplate;
	}

	public String getIpAclPolicy() {
		return _ipAclPolicy;
	}

	public void setIpAclPolicy(String ipAclPolicy) {
		_ipAclPolicy = ipAclPolicy;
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

	public String getLocalAcl() {
		return _localAcl;
	}

	public void setLocalAcl(String localAcl) {
		_localAcl = localAcl;
	}

	public String getReferenceName() {
		return _referenceName;
	}

	public void setReferenceName(String referenceName) {
		_referenceName = referenceName;
	}

	public String getSftpRemotePolicy() {
		return _sftpRemotePolicy;
	}

	public void setSftpRemotePolicy(String sftpRemotePolicy) {
		_sftpRemotePolicy = sftpRemotePolicy;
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

	public boolean isNew() {
		return _new;
	}

	public void setNew(boolean newValue) {
		_new = newValue;
	}

	public boolean isSendResponseToClient() {
		return _sendResponseToClient;
	}

	public void setSendResponseToClient(boolean sendResponseToClient) {
		_sendResponseToClient = sendResponseToClient;
	}

	public boolean isUseDeviceIp() {
		return _useDeviceIp;
	}

	public void setUseDeviceIp(boolean useDeviceIp) {
		_useDeviceIp = useDeviceIp;
	}

	public List<String> getAuthorizedKeysDropdown() {
		return _authorizedKeysDropdown;
	}

	public void setAuthorizedKeysDropdown(List<String> authorizedKeysDropdown) {
		_authorizedKeysDropdown = authorizedKeysDropdown;
	}

	public List<String> getErrorTemplateDropdown() {
		return _errorTemplateDropdown;
	}

	public void setErrorTemplateDropdown(List<String> errorTemplateDropdown) {
		_errorTemplateDropdown = errorTemplateDropdown;
	}

	public List<String> getSshPrivateKeysDropdown() {
		return _sshPrivateKeysDropdown;
	}

	public void setSshPrivateKeysDropdown(List<String> sshPrivateKeysDropdown) {
		_sshPrivateKeysDropdown = sshPrivateKeysDropdown;
	}

	/**
	 * Unlike the other option lists, each entry here is a Pair of two strings rather than a single
	 * string.
	 */
	private List<Pair<String,String>> _sftpRemoteDropdown;

	public List<Pair<String,String>> getSftpRemoteDropdown() {
		return _sftpRemoteDropdown;
	}

	public void setSftpRemoteDropdown(List<Pair<String,String>> sftpRemoteDropdown) {
		_sftpRemoteDropdown = sftpRemoteDropdown;
	}

	private List<String> _aclsDropdown;

	public List<String> getAclsDropdown() {
		return _aclsDropdown;
	}

	public void setAclsDropdown(List<String> aclsDropdown) {
		_aclsDropdown = aclsDropdown;
	}

	/**
	 * Entries are UiIpAclPolicy objects, while the chosen value is kept separately as the plain
	 * string in _ipAclPolicy.
	 */
	private List<UiIpAclPolicy> _ipAclPolicyDropdown;

	public List<UiIpAclPolicy> getIpAclPolicyDropdown() {
		return _ipAclPolicyDropdown;
	}

	public void setIpAclPolicyDropdown(List<UiIpAclPolicy> ipAclPolicyDropdown) {
		_ipAclPolicyDropdown = ipAclPolicyDropdown;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Only the boolean fields are cleared. Strings and lists are left untouched, so a
		// parameter missing from the request keeps the value from the previous binding.
		_allowClientPasswordAuth = false;
		_allowClientPublicKey = false;
		_new = false;
		_sendResponseToClient = false;
		_useDeviceIp = false;
	}
}

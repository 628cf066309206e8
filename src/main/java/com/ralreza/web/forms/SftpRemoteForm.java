/*
 * Holds the settings of a remote SFTP target as a Struts form bean: server address and port,
 * target directory, transfer mode, and the credentials and known hosts used to reach it. Request
 * parameters bind through the setters, and calling code sets the two option lists. reset clears
 * the two checkbox flags before each bind, so an unchecked box reads false.
 */
package com.ralreza.web.forms;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form of the SFTP remote policy page: the SFTP server a message is put on as a file.
 */
public class SftpRemoteForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _referenceName;
	private String _displayName;
	private String _labels;
	private String _remoteServerIp;
	/**
	 * The port is kept as the submitted string; no conversion or range check happens here.
	 */
	private String _remoteServerPort;
	private String _directory;
	private String _transferMode;
	/**
	 * _username with _password and _sshKeyUsername with _remoteSshKey are stored together whatever
	 * _remoteAuth holds, and the form does not drop the pair that goes unused.
	 */
	private String _remoteAuth;
	private String _username;
	private String _password;
	private String _sshKeyUsername;
	private String _remoteSshKey;
	private String _knownHosts;
	private boolean _new;
	/**
	 * _verifyServerKey is independent of _knownHosts here; either can be set without the other.
	 */
	private boolean _verifyServerKey;
	/**
	 * Both option lists are stored by reference as given and are not cleared by reset.
	 */
	private List<String> _sshKeysDropdown;
	private List<String> _knownHostsDropdown;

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

	public String getDirectory() {
		return _directory;
	}

	public void setDirectory(String directory) {
		_directory = directory;
	}

	public String getTransferMode() {
		return _transferMode;
	}

	public void setTransferMode(String transferMode) {
		_transferMode = transferMode;
	}

	public String getRemoteAuth() {
		return _remoteAuth;
	}

	public void setRemoteAuth(String remoteAuth) {
		_remoteAuth = remoteAuth;
	}

	public String getUsername() {
		return _username;
	}

	public void setUsername(String username) {
		_username = username;
	}

	public String getPassword() {
		return _password;
	}

	public void setPassword(String password) {
		_password = password;
	}

	public String getSshKeyUsername() {
		return _sshKeyUsername;
	}

	public void setSshKeyUsername(String sshKeyUsername) {
		_sshKeyUsername = sshKeyUsername;
	}

	public String getRemoteSshKey() {
		return _remoteSshKey;
	}

	public void setRemoteSshKey(String remoteSshKey) {
		_remoteSshKey = remoteSshKey;
	}

	public String getKnownHosts() {
		return _knownHosts;
	}

	public void setKnownHosts(String knownHosts) {
		_knownHosts = knownHosts;
	}

	public boolean isNew() {
		return _new;
	}

	public void setNew(boolean newValue) {
		_new = newValue;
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

	public List<String> getKnownHostsDropdown() {
		return _knownHostsDropdown;
	}

	public void setKnownHostsDropdown(List<String> knownHostsDropdown) {
		_knownHostsDropdown = knownHostsDropdown;
	}

	/**
	 * Unchecked checkboxes are not submitted, so the flags are cleared before the request is bound.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// The string fields and option lists are not touched, so a parameter absent from the
		// request keeps the value from the previous binding.
		_new = false;
		_verifyServerKey = false;
	}
}

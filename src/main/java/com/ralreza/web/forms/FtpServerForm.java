/*
 * Carries the settings of one FTP server entry through its edit page. There is a listener side and
 * a remote side, each with an address, port, FTPS mode, a secure flag and SSL initiation and
 * termination policy names. It also holds a passive mode address and port range, compression and
 * PGP choices for get and put, an IP ACL policy, labels and a user policy rule. Lists set before
 * rendering feed the page's select boxes, and the creation and modification dates are shown as
 * text. On submit, reset clears the booleans and the setters bind the posted values;
 * UserPolicyInfo is a separate small bean that describes one user policy by name and dates.
 */
package com.ralreza.web.forms;

import com.ralreza.util.Pair;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class FtpServerForm extends BaseListForm {
	private static final long serialVersionUID = 1L;

	/**
	 * Text fields are never cleared by reset, so one the request leaves out keeps the value it
	 * already held.
	 */
	private String _comment;
	private String _compressionGet;
	private String _compressionPut;
	private String _ipAclPolicy;
	private String _labels;
	private String _listenerFtpsMode;
	private String _listenerIP;
	/**
	 * Ports are text here, as are the remote port and the passive range bounds, so the form keeps
	 * what was typed and does no number check.
	 */
	private String _listenerPort;
	/**
	 * An int, so it reads 0 until set; the only other int here is the user policy rule.
	 */
	private int _listenerReadTimeout;
	private String _name;
	private String _oldName;
	/**
	 * The passive range bounds are stored separately, and nothing here checks that the start is
	 * not above the end: start 6000 with end 5000 is kept as given.
	 */
	private String _pasvEndPort;
	private String _pasvIp;
	private String _pasvStartPort;
	/**
	 * PGP and compression are chosen separately for get and put, each stored as a plain string.
	 */
	private String _pgpGet;
	private String _pgpPut;
	private String _remoteFtpsMode;
	private String _remoteHost;
	private String _remotePort;
	private String _sslListenerInitiationPolicy;
	private String _sslListenerTerminationPolicy;
	private String _sslRemoteInitiationPolicy;
	private String _sslRemoteTerminationPolicy;
	private int _userPolicyRule;
	private boolean _wan;
	/**
	 * _enablePasvPortRanges, _overridePasvIp and _usePasvIp are stored independently of the
	 * passive address and ports, and the form keeps those values whatever the flags say.
	 */
	private boolean _enablePasvPortRanges;
	private boolean _listenerSecure;
	/**
	 * Cleared by reset with the checkboxes, so a page editing a new policy must post this on every
	 * submit, as must a page that keeps _wasEnabled, or each reads false after binding.
	 */
	private boolean _newPolicy;
	private boolean _overridePasvIp;
	private boolean _preventUserAtHostSyntax;
	private boolean _processAsXml;
	private boolean _remoteSecure;
	private boolean _useDeviceIp;
	private boolean _usePasvIp;
	/**
	 * The dropdown lists are plain strings, unlike the IP ACL list further down. reset leaves them
	 * alone, so they keep the last list set on this instance.
	 */
	private List<String> _compressionDropDown;
	/**
	 * Creation and modification dates are held as strings, so they are shown exactly as formatted
	 * by whoever set them.
	 */
	private String _creationDate;
	private boolean _inlineTwoPort;
	private String _modificationDate;
	private List<String> _pgpDropdown;
	private List<String> _sslInitiationPolicyDropdown;
	private List<String> _sslTerminationPolicyDropdown;
	private boolean _wasEnabled;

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

	public String getListenerFtpsMode() {
		return _listenerFtpsMode;
	}

	public void setListenerFtpsMode(String listenerFtpsMode) {
		_listenerFtpsMode = listenerFtpsMode;
	}

	public String getListenerIP() {
		return _listenerIP;
	}

	public void setListenerIP(String listenerIP) {
		_listenerIP = listenerIP;
	}

	public String getListenerPort() {
		return _listenerPort;
	}

	public void setListenerPort(String listenerPort) {
		_listenerPort = listenerPort;
	}

	public int getListenerReadTimeout() {
		return _listenerReadTimeout;
	}

	public void setListenerReadTimeout(int listenerReadTimeout) {
		_listenerReadTimeout = listenerReadTimeout;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getOldName() {
		return _oldName;
	}

	public void setOldName(String oldName) {
		_oldName = oldName;
	}

	public String getPasvEndPort() {
		return _pasvEndPort;
	}

	public void setPasvEndPort(String pasvEndPort) {
		_pasvEndPort = pasvEndPort;
	}

	public String getPasvIp() {
		return _pasvIp;
	}

	public void setPasvIp(String pasvIp) {
		_pasvIp = pasvIp;
	}

	public String getPasvStartPort() {
		return _pasvStartPort;
	}

	public void setPasvStartPort(String pasvStartPort) {
		_pasvStartPort = pasvStartPort;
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

	public String getRemoteHost() {
		return _remoteHost;
	}

	public void setRemoteHost(String remoteHost) {
		_remoteHost = remoteHost;
	}

	public String getRemotePort() {
		return _remotePort;
	}

	public void setRemotePort(String remotePort) {
		_remotePort = remotePort;
	}

	public String getSslListenerInitiationPolicy() {
		return _sslListenerInitiationPolicy;
	}

	public void setSslListenerInitiationPolicy(String sslListenerInitiationPolicy) {
		_sslListenerInitiationPolicy = sslListenerInitiationPolicy;
	}

	public String getSslListenerTerminationPolicy() {
		return _sslListenerTerminationPolicy;
	}

	public void setSslListenerTerminationPolicy(String sslListenerTerminationPolicy) {
		_sslListenerTerminationPolicy = sslListenerTerminationPolicy;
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

	public int getUserPolicyRule() {
		return _userPolicyRule;
	}

	public void setUserPolicyRule(int userPolicyRule) {
		_userPolicyRule = userPolicyRule;
	}

	/**
	 * JavaBeans accepts get as well as is for a boolean read method, so the property is still
	 * named wan for page bindings.
	 */
	public boolean getWan() {
		return _wan;
	}

	public void setWan(boolean wan) {
		_wan = wan;
	}

	public boolean isEnablePasvPortRanges() {
		return _enablePasvPortRanges;
	}

	public void setEnablePasvPortRanges(boolean enablePasvPortRanges) {
		_enablePasvPortRanges = enablePasvPortRanges;
	}

	public boolean isListenerSecure() {
		return _listenerSecure;
	}

	public void setListenerSecure(boolean listenerSecure) {
		_listenerSecure = listenerSecure;
	}

	public boolean isNewPolicy() {
		return _newPolicy;
	}

	public void setNewPolicy(boolean newPolicy) {
		_newPolicy = newPolicy;
	}

	public boolean isOverridePasvIp() {
		return _overridePasvIp;
	}

	public void setOverridePasvIp(boolean overridePasvIp) {
		_overridePasvIp = overridePasvIp;
	}

	public boolean isPreventUserAtHostSyntax() {
		return _preventUserAtHostSyntax;
	}

	public void setPreventUserAtHostSyntax(boolean preventUserAtHostSyntax) {
		_preventUserAtHostSyntax = preventUserAtHostSyntax;
	}

	public boolean isProcessAsXml() {
		return _processAsXml;
	}

	public void setProcessAsXml(boolean processAsXml) {
		_processAsXml = processAsXml;
	}

	public boolean isRemoteSecure() {
		return _remoteSecure;
	}

	public void setRemoteSecure(boolean remoteSecure) {
		_remoteSecure = remoteSecure;
	}

	public boolean isUseDeviceIp() {
		return _useDeviceIp;
	}

	public void setUseDeviceIp(boolean useDeviceIp) {
		_useDeviceIp = useDeviceIp;
	}

	public boolean isUsePasvIp() {
		return _usePasvIp;
	}

	public void setUsePasvIp(boolean usePasvIp) {
		_usePasvIp = usePasvIp;
	}

	public List<String> getCompressionDropDown() {
		return _compressionDropDown;
	}

	public void setCompressionDropDown(List<String> compressionDropDown) {
		_compressionDropDown = compressionDropDown;
	}

	public String getCreationDate() {
		return _creationDate;
	}

	public void setCreationDate(String creationDate) {
		_creationDate = creationDate;
	}

	public boolean isInlineTwoPort() {
		return _inlineTwoPort;
	}

	public void setInlineTwoPort(boolean inlineTwoPort) {
		_inlineTwoPort = inlineTwoPort;
	}

	public String getModificationDate() {
		return _modificationDate;
	}

	public void setModificationDate(String modificationDate) {
		_modificationDate = modificationDate;
	}

	public List<String> getPgpDropdown() {
		return _pgpDropdown;
	}

	public void setPgpDropdown(List<String> pgpDropdown) {
		_pgpDropdown = pgpDropdown;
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

	public boolean isWasEnabled() {
		return _wasEnabled;
	}

	public void setWasEnabled(boolean wasEnabled) {
		_wasEnabled = wasEnabled;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// BaseListForm's reset runs first; then every boolean declared above is cleared, twelve in
		// all.
		super.reset(mapping, request);
		_wan = false;
		_enablePasvPortRanges = false;
		_listenerSecure = false;
		_newPolicy = false;
		_overridePasvIp = false;
		_preventUserAtHostSyntax = false;
		_processAsXml = false;
		_remoteSecure = false;
		_useDeviceIp = false;
		_usePasvIp = false;
		_inlineTwoPort = false;
		_wasEnabled = false;
	}

	/**
	 * Declared after reset and not cleared by it, so unlike the other flags it keeps its value
	 * between requests on the same instance until a setter changes it.
	 */
	private boolean _policyModified;

	public boolean isPolicyModified() {
		return _policyModified;
	}

	public void setPolicyModified(boolean policyModified) {
		_policyModified = policyModified;
	}

	/**
	 * Describes one user policy by name, creation and modification dates and a modified flag; the
	 * dates are text and the flag starts false.
	 */
	public static class UserPolicyInfo {
		private String _creationDate;
		private String _modificationDate;
		private boolean _policyModified;
		private String _policyName;

		public String getCreationDate() {
			return _creationDate;
		}

		public void setCreationDate(String creationDate) {
			_creationDate = creationDate;
		}

		public String getModificationDate() {
			return _modificationDate;
		}

		public void setModificationDate(String modificationDate) {
			_modificationDate = modificationDate;
		}

		public boolean isPolicyModified() {
			return _policyModified;
		}

		public void setPolicyModified(boolean policyModified) {
			_policyModified = policyModified;
		}

		public String getPolicyName() {
			return _policyName;
		}

		public void setPolicyName(String policyName) {
			_policyName = policyName;
		}
	}

	/**
	 * Unlike the other dropdowns, each option here is a pair of strings, so the page can take two
	 * values from each entry.
	 */
	private List<Pair<String,String>> _ipAclPolicyDropdown;

	public List<Pair<String,String>> getIpAclPolicyDropdown() {
		return _ipAclPolicyDropdown;
	}

	public void setIpAclPolicyDropdown(List<Pair<String,String>> ipAclPolicyDropdown) {
		_ipAclPolicyDropdown = ipAclPolicyDropdown;
	}
}

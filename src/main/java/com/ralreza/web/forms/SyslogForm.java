/*
 * Holds one syslog destination's settings: its current and previous name, the transport (protocol,
 * port, UDP destination, optional SSL with a policy picked from a dropdown), the version and
 * facility code, and which streams to send. The access, audit and system streams each have a send
 * flag and four level flags (debug, info, warning, severe), which gives a three-by-four grid of
 * checkboxes. A fourth send flag, _sendAI, has no level flags. reset clears all eighteen booleans
 * before binding, so each checkbox reflects only the current post.
 */
package com.ralreza.web.forms;

import com.ralreza.util.Pair;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class SyslogForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	/**
	 * The facility code, port, version and protocol are Strings. Nothing here checks them against
	 * a numeric range or a fixed set.
	 */
	private String _facilityCode;
	/**
	 * Held separately from _policyName. Nothing in this class copies one into the other, so the
	 * code that fills the form must set both.
	 */
	private String _oldPolicyName;
	private String _policyName;
	private String _port;
	private String _protocol;
	private String _sslPolicy;
	private String _syslogVersion;
	private String _udpDestination;
	/**
	 * The level flags are independent booleans. Checking warning does not imply severe, and any
	 * subset of the four, including none, can be bound for a stream.
	 */
	private boolean _accessDebug;
	private boolean _accessInfo;
	private boolean _accessSevere;
	private boolean _accessWarning;
	private boolean _auditDebug;
	private boolean _auditInfo;
	private boolean _auditSevere;
	private boolean _auditWarning;
	/**
	 * reset clears this along with the checkboxes, so it is true only when the current request
	 * binds it true or an action sets it after binding.
	 */
	private boolean _newSyslog;
	/**
	 * Unlike the other three send flags, this one has no matching debug, info, severe or warning
	 * fields.
	 */
	private boolean _sendAI;
	private boolean _sendAccess;
	private boolean _sendAudit;
	private boolean _sendSystem;
	/**
	 * _sslEnabled and _sslPolicy are stored independently. A policy name can remain set while SSL
	 * is off.
	 */
	private boolean _sslEnabled;
	private boolean _systemDebug;
	private boolean _systemInfo;
	private boolean _systemSevere;
	private boolean _systemWarning;

	public String getFacilityCode() {
		return _facilityCode;
	}

	public void setFacilityCode(String facilityCode) {
		_facilityCode = facilityCode;
	}

	public String getOldPolicyName() {
		return _oldPolicyName;
	}

	public void setOldPolicyName(String oldPolicyName) {
		_oldPolicyName = oldPolicyName;
	}

	public String getPolicyName() {
		return _policyName;
	}

	public void setPolicyName(String policyName) {
		_policyName = policyName;
	}

	public String getPort() {
		return _port;
	}

	public void setPort(String port) {
		_port = port;
	}

	public String getProtocol() {
		return _protocol;
	}

	public void setProtocol(String protocol) {
		_protocol = protocol;
	}

	public String getSslPolicy() {
		return _sslPolicy;
	}

	public void setSslPolicy(String sslPolicy) {
		_sslPolicy = sslPolicy;
	}

	public String getSyslogVersion() {
		return _syslogVersion;
	}

	public void setSyslogVersion(String syslogVersion) {
		_syslogVersion = syslogVersion;
	}

	public String getUdpDestination() {
		return _udpDestination;
	}

	public void setUdpDestination(String udpDestination) {
		_udpDestination = udpDestination;
	}

	public boolean isAccessDebug() {
		return _accessDebug;
	}

	public void setAccessDebug(boolean accessDebug) {
		_accessDebug = accessDebug;
	}

	public boolean isAccessInfo() {
		return _accessInfo;
	}

	public void setAccessInfo(boolean accessInfo) {
		_accessInfo = accessInfo;
	}

	public boolean isAccessSevere() {
		return _accessSevere;
	}

	public void setAccessSevere(boolean accessSevere) {
		_accessSevere = accessSevere;
	}

	public boolean isAccessWarning() {
		return _accessWarning;
	}

	public void setAccessWarning(boolean accessWarning) {
		_accessWarning = accessWarning;
	}

	public boolean isAuditDebug() {
		return _auditDebug;
	}

	public void setAuditDebug(boolean auditDebug) {
		_auditDebug = auditDebug;
	}

	public boolean isAuditInfo() {
		return _auditInfo;
	}

	public void setAuditInfo(boolean auditInfo) {
		_auditInfo = auditInfo;
	}

	public boolean isAuditSevere() {
		return _auditSevere;
	}

	public void setAuditSevere(boolean auditSevere) {
		_auditSevere = auditSevere;
	}

	public boolean isAuditWarning() {
		return _auditWarning;
	}

	public void setAuditWarning(boolean auditWarning) {
		_auditWarning = auditWarning;
	}

	public boolean isNewSyslog() {
		return _newSyslog;
	}

	public void setNewSyslog(boolean newSyslog) {
		_newSyslog = newSyslog;
	}

	public boolean isSendAI() {
		return _sendAI;
	}

	public void setSendAI(boolean sendAI) {
		_sendAI = sendAI;
	}

	public boolean isSendAccess() {
		return _sendAccess;
	}

	public void setSendAccess(boolean sendAccess) {
		_sendAccess = sendAccess;
	}

	public boolean isSendAudit() {
		return _sendAudit;
	}

	public void setSendAudit(boolean sendAudit) {
		_sendAudit = sendAudit;
	}

	public boolean isSendSystem() {
		return _sendSystem;
	}

	public void setSendSystem(boolean sendSystem) {
		_sendSystem = sendSystem;
	}

	public boolean isSslEnabled() {
		return _sslEnabled;
	}

	public void setSslEnabled(boolean sslEnabled) {
		_sslEnabled = sslEnabled;
	}

	public boolean isSystemDebug() {
		return _systemDebug;
	}

	public void setSystemDebug(boolean systemDebug) {
		_systemDebug = systemDebug;
	}

	public boolean isSystemInfo() {
		return _systemInfo;
	}

	public void setSystemInfo(boolean systemInfo) {
		_systemInfo = systemInfo;
	}

	public boolean isSystemSevere() {
		return _systemSevere;
	}

	public void setSystemSevere(boolean systemSevere) {
		_systemSevere = systemSevere;
	}

	public boolean isSystemWarning() {
		return _systemWarning;
	}

	public void setSystemWarning(boolean systemWarning) {
		_systemWarning = systemWarning;
	}

	/**
	 * Dropdown entries as string pairs, set by the caller. reset leaves this list as it was.
	 */
	private List<Pair<String,String>> _sslPolicyDropdown;

	public List<Pair<String,String>> getSslPolicyDropdown() {
		return _sslPolicyDropdown;
	}

	public void setSslPolicyDropdown(List<Pair<String,String>> sslPolicyDropdown) {
		_sslPolicyDropdown = sslPolicyDropdown;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Suppose _accessDebug was true from the last post and the user unchecks it. The browser
		// sends no accessDebug parameter, so the field stays at the false set here. A checked box
		// posts its value, and the setter makes the field true again. Each new boolean field needs
		// its own line in this method to behave the same way.
		_accessDebug = false;
		_accessInfo = false;
		_accessSevere = false;
		_accessWarning = false;
		_auditDebug = false;
		_auditInfo = false;
		_auditSevere = false;
		_auditWarning = false;
		_newSyslog = false;
		_sendAI = false;
		_sendAccess = false;
		_sendAudit = false;
		_sendSystem = false;
		_sslEnabled = false;
		_systemDebug = false;
		_systemInfo = false;
		_systemSevere = false;
		_systemWarning = false;
	}
}

/*
 * Holds the SNMP agent settings as a Struts form bean that extends ActionForm directly rather than
 * AdminForm. It covers the enable switch, port, community string, location and contact, and trap
 * destinations. It also covers a transfer size limit, which protocol versions are on, v3 security
 * with its authentication and encryption types, and logging. The _authTypes and _encTypes arrays
 * sit beside the selected _authType and _encType. reset clears the six boolean fields before
 * binding.
 */
package com.ralreza.web.forms;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Form bean of the SNMP agent settings page: the fields of the local SNMP policy.
 */
public class SnmpForm extends ActionForm {
	private static final long serialVersionUID = 1L;
	private boolean _enabled;
	/**
	 * _listenerPort and _maxTransferSize are ints converted by Struts from the submitted text;
	 * they read 0 until set and get no range check here.
	 */
	private int _listenerPort;
	private String _communityString;
	private String _location;
	private String _contact;
	/**
	 * A single string, so any list of destinations stays in whatever text form was submitted.
	 */
	private String _trapDestinations;
	private int _maxTransferSize;
	private boolean _v1Enabled;
	private boolean _v2cEnabled;
	private boolean _v3Enabled;
	private boolean _snmpV3Secure;
	private String _authType;
	private String _encType;
	private boolean _loggingEnabled;
	/**
	 * The array setters store the reference they are given, and reset leaves both arrays alone.
	 */
	private String[] _authTypes;
	private String[] _encTypes;

	public boolean isEnabled() { return _enabled; }
	public void setEnabled(boolean enabled) { _enabled = enabled; }
	public int getListenerPort() { return _listenerPort; }
	public void setListenerPort(int listenerPort) { _listenerPort = listenerPort; }
	public String getCommunityString() { return _communityString; }
	public void setCommunityString(String communityString) { _communityString = communityString; }
	public String getLocation() { return _location; }
	public void setLocation(String location) { _location = location; }
	public String getContact() { return _contact; }
	public void setContact(String contact) { _contact = contact; }
	public String getTrapDestinations() { return _trapDestinations; }
	public void setTrapDestinations(String trapDestinations) { _trapDestinations = trapDestinations; }
	public int getMaxTransferSize() { return _maxTransferSize; }
	public void setMaxTransferSize(int maxTransferSize) { _maxTransferSize = maxTransferSize; }
	public boolean isV1Enabled() { return _v1Enabled; }
	public void setV1Enabled(boolean v1Enabled) { _v1Enabled = v1Enabled; }
	public boolean isV2cEnabled() { return _v2cEnabled; }
	public void setV2cEnabled(boolean v2cEnabled) { _v2cEnabled = v2cEnabled; }
	public boolean isV3Enabled() { return _v3Enabled; }
	public void setV3Enabled(boolean v3Enabled) { _v3Enabled = v3Enabled; }
	public boolean isSnmpV3Secure() { return _snmpV3Secure; }
	public void setSnmpV3Secure(boolean snmpV3Secure) { _snmpV3Secure = snmpV3Secure; }
	public String getAuthType() { return _authType; }
	public void setAuthType(String authType) { _authType = authType; }
	public String getEncType() { return _encType; }
	public void setEncType(String encType) { _encType = encType; }
	public boolean isLoggingEnabled() { return _loggingEnabled; }
	public void setLoggingEnabled(boolean loggingEnabled) { _loggingEnabled = loggingEnabled; }
	public String[] getAuthTypes() { return _authTypes; }
	public void setAuthTypes(String[] authTypes) { _authTypes = authTypes; }
	public String[] getEncTypes() { return _encTypes; }
	public void setEncTypes(String[] encTypes) { _encTypes = encTypes; }

	/**
	 * Calls ActionForm's reset first, then clears every checkbox-backed boolean. A box left
	 * unchecked sends no parameter and would otherwise keep its old value. The int and string
	 * fields and both arrays are left alone.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		super.reset(mapping, request);
		_enabled = false;
		_v1Enabled = false;
		_v2cEnabled = false;
		_v3Enabled = false;
		_snmpV3Secure = false;
		_loggingEnabled = false;
	}
}

package com.ralreza.web.forms;

import com.ralreza.server.monitoring.ga.IPAddressType;

public class GAPolicyForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _clientIDType;
	private String _constantClient;
	private String _constantIP;
	private String _displayName;
	private IPAddressType _iPAddressType;
	private boolean _isDiagnosticsEnabled;
	private String _optionalSentryConfigurable;
	private String _pathType;
	private String _referenceName;
	private String _requiredSentryConfigurable;
	private String[] _selectedSentryConfigurable;
	private String _trackingID;
	private String _clientRadioGroup;
	private String _ipOverrideRadioGroup;
	private String _pathRadioGroup;

	public String getClientIDType() {
		return _clientIDType;
	}

	public void setClientIDType(String clientIDType) {
		_clientIDType = clientIDType;
	}

	public String getConstantClient() {
		return _constantClient;
	}

	public void setConstantClient(String constantClient) {
		_constantClient = constantClient;
	}

	public String getConstantIP() {
		return _constantIP;
	}

	public void setConstantIP(String constantIP) {
		_constantIP = constantIP;
	}

	public String getDisplayName() {
		return _displayName;
	}

	public void setDisplayName(String displayName) {
		_displayName = displayName;
	}

	public IPAddressType getIPAddressType() {
		return _iPAddressType;
	}

	public void setIPAddressType(IPAddressType iPAddressType) {
		_iPAddressType = iPAddressType;
	}

	public boolean getIsDiagnosticsEnabled() {
		return _isDiagnosticsEnabled;
	}

	public void setIsDiagnosticsEnabled(boolean isDiagnosticsEnabled) {
		_isDiagnosticsEnabled = isDiagnosticsEnabled;
	}

	public String getOptionalSentryConfigurable() {
		return _optionalSentryConfigurable;
	}

	public void setOptionalSentryConfigurable(String optionalSentryConfigurable) {
		_optionalSentryConfigurable = optionalSentryConfigurable;
	}

	public String getPathType() {
		return _pathType;
	}

	public void setPathType(String pathType) {
		_pathType = pathType;
	}

	public String getReferenceName() {
		return _referenceName;
	}

	public void setReferenceName(String referenceName) {
		_referenceName = referenceName;
	}

	public String getRequiredSentryConfigurable() {
		return _requiredSentryConfigurable;
	}

	public void setRequiredSentryConfigurable(String requiredSentryConfigurable) {
		_requiredSentryConfigurable = requiredSentryConfigurable;
	}

	public String[] getSelectedSentryConfigurable() {
		return _selectedSentryConfigurable;
	}

	public void setSelectedSentryConfigurable(String[] selectedSentryConfigurable) {
		_selectedSentryConfigurable = selectedSentryConfigurable;
	}

	public String getTrackingID() {
		return _trackingID;
	}

	public void setTrackingID(String trackingID) {
		_trackingID = trackingID;
	}

	public String getClientRadioGroup() {
		return _clientRadioGroup;
	}

	public void setClientRadioGroup(String clientRadioGroup) {
		_clientRadioGroup = clientRadioGroup;
	}

	public String getIpOverrideRadioGroup() {
		return _ipOverrideRadioGroup;
	}

	public void setIpOverrideRadioGroup(String ipOverrideRadioGroup) {
		_ipOverrideRadioGroup = ipOverrideRadioGroup;
	}

	public String getPathRadioGroup() {
		return _pathRadioGroup;
	}

	public void setPathRadioGroup(String pathRadioGroup) {
		_pathRadioGroup = pathRadioGroup;
	}
}

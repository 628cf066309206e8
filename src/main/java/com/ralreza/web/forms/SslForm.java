package com.ralreza.web.forms;

import java.util.List;

public class SslForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _aclPolicy;
	private String _displayName;
	private String[] _enabledCipherSuites;
	private String[] _enabledProtocols;
	private String _initiationKeyPair;
	private String _initiationSignerGroup;
	private String _keyPairDropdown;
	private String _referenceId;
	private String _sslPolicyType;
	private String _terminationKeyPair;
	private String _terminationSignerGroup;
	private String _weakCipherSuites;
	private boolean _authenticateClient;
	private boolean _ignoreServerHostnameVerification;
	private boolean _mapUser;
	private boolean _newPolicy;
	private boolean _useCipherSuitesOrder;
	private boolean _useUserAttrOnly;
	private boolean _java8OrAbove;
	private List<String> _signerGroupDropdown;
	private String[] _supportedProtocols;
	private boolean _systemDefault;
	private boolean _usedByWebAdminListener;

	public String getAclPolicy() {
		return _aclPolicy;
	}

	public void setAclPolicy(String aclPolicy) {
		_aclPolicy = aclPolicy;
	}

	public String getDisplayName() {
		return _displayName;
	}

	public void setDisplayName(String displayName) {
		_displayName = displayName;
	}

	public String[] getEnabledCipherSuites() {
		return _enabledCipherSuites;
	}

	public void setEnabledCipherSuites(String[] enabledCipherSuites) {
		_enabledCipherSuites = enabledCipherSuites;
	}

	public String[] getEnabledProtocols() {
		return _enabledProtocols;
	}

	public void setEnabledProtocols(String[] enabledProtocols) {
		_enabledProtocols = enabledProtocols;
	}

	public String getInitiationKeyPair() {
		return _initiationKeyPair;
	}

	public void setInitiationKeyPair(String initiationKeyPair) {
		_initiationKeyPair = initiationKeyPair;
	}

	public String getInitiationSignerGroup() {
		return _initiationSignerGroup;
	}

	public void setInitiationSignerGroup(String initiationSignerGroup) {
		_initiationSignerGroup = initiationSignerGroup;
	}

	public String getKeyPairDropdown() {
		return _keyPairDropdown;
	}

	public void setKeyPairDropdown(String keyPairDropdown) {
		_keyPairDropdown = keyPairDropdown;
	}

	public String getReferenceId() {
		return _referenceId;
	}

	public void setReferenceId(String referenceId) {
		_referenceId = referenceId;
	}

	public String getSslPolicyType() {
		return _sslPolicyType;
	}

	public void setSslPolicyType(String sslPolicyType) {
		_sslPolicyType = sslPolicyType;
	}

	public String getTerminationKeyPair() {
		return _terminationKeyPair;
	}

	public void setTerminationKeyPair(String terminationKeyPair) {
		_terminationKeyPair = terminationKeyPair;
	}

	public String getTerminationSignerGroup() {
		return _terminationSignerGroup;
	}

	public void setTerminationSignerGroup(String terminationSignerGroup) {
		_terminationSignerGroup = terminationSignerGroup;
	}

	public String getWeakCipherSuites() {
		return _weakCipherSuites;
	}

	public void setWeakCipherSuites(String weakCipherSuites) {
		_weakCipherSuites = weakCipherSuites;
	}

	public boolean isAuthenticateClient() {
		return _authenticateClient;
	}

	public void setAuthenticateClient(boolean authenticateClient) {
		_authenticateClient = authenticateClient;
	}

	public boolean isIgnoreServerHostnameVerification() {
		return _ignoreServerHostnameVerification;
	}

	public void setIgnoreServerHostnameVerification(boolean ignoreServerHostnameVerification) {
		_ignoreServerHostnameVerification = ignoreServerHostnameVerification;
	}

	public boolean isMapUser() {
		return _mapUser;
	}

	public void setMapUser(boolean mapUser) {
		_mapUser = mapUser;
	}

	public boolean isNewPolicy() {
		return _newPolicy;
	}

	public void setNewPolicy(boolean newPolicy) {
		_newPolicy = newPolicy;
	}

	public boolean isUseCipherSuitesOrder() {
		return _useCipherSuitesOrder;
	}

	public void setUseCipherSuitesOrder(boolean useCipherSuitesOrder) {
		_useCipherSuitesOrder = useCipherSuitesOrder;
	}

	public boolean isUseUserAttrOnly() {
		return _useUserAttrOnly;
	}

	public void setUseUserAttrOnly(boolean useUserAttrOnly) {
		_useUserAttrOnly = useUserAttrOnly;
	}

	public boolean isJava8OrAbove() {
		return _java8OrAbove;
	}

	public void setJava8OrAbove(boolean java8OrAbove) {
		_java8OrAbove = java8OrAbove;
	}

	public List<String> getSignerGroupDropdown() {
		return _signerGroupDropdown;
	}

	public void setSignerGroupDropdown(List<String> signerGroupDropdown) {
		_signerGroupDropdown = signerGroupDropdown;
	}

	public String[] getSupportedProtocols() {
		return _supportedProtocols;
	}

	public void setSupportedProtocols(String[] supportedProtocols) {
		_supportedProtocols = supportedProtocols;
	}

	public boolean isSystemDefault() {
		return _systemDefault;
	}

	public void setSystemDefault(boolean systemDefault) {
		_systemDefault = systemDefault;
	}

	public boolean isUsedByWebAdminListener() {
		return _usedByWebAdminListener;
	}

	public void setUsedByWebAdminListener(boolean usedByWebAdminListener) {
		_usedByWebAdminListener = usedByWebAdminListener;
	}
}

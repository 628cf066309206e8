/*
 * Holds the values of an admin page for an SSL policy as a Struts form bean: enabled protocols and
 * cipher suites, key pairs, signer groups and the policy's flags. The one method with logic,
 * getWeakCipherSuites, builds its list on first call from the suites the JVM's default SSL context
 * supports. It keeps only the suites whose names match WEAK_CIPHER_SUITE and caches the result in
 * _weakCipherSuites until a setter replaces it. Reset clears the checkbox flags before each bind.
 * All other members store or return one field as is.
 */
package com.ralreza.web.forms;

import com.ralreza.util.Pair;
import com.ralreza.web.uiobjects.UiFSTrustedKeyPair;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class SslForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _aclPolicy;
	private String _displayName;
	/**
	 * Arrays are stored and returned as given, not copied, so a caller that changes an element
	 * changes the form's state.
	 */
	private String[] _enabledCipherSuites;
	private String[] _enabledProtocols;
	private String _initiationKeyPair;
	private String _initiationSignerGroup;
	private List<UiFSTrustedKeyPair> _keyPairDropdown;
	private String _referenceId;
	private String _sslPolicyType;
	private String _terminationKeyPair;
	private String _terminationSignerGroup;
	private List<String> _weakCipherSuites;

	/**
	 * Used with find, so a name counts when any alternative occurs anywhere in it; only _MD5 must
	 * end the name. For example, TLS_RSA_WITH_RC4_128_SHA matches through _RC4_ and
	 * TLS_RSA_WITH_3DES_EDE_CBC_SHA matches through _3DES_, while TLS_RSA_WITH_AES_128_CBC_SHA
	 * matches nothing. _DES_ cannot match inside _3DES_, because the character before DES there is
	 * 3, not an underscore.
	 */
	private static final Pattern WEAK_CIPHER_SUITE = Pattern.compile("_NULL_|_anon_|_EXPORT|_RC4_|_DES_|_DES40_|_3DES_|_MD5$");
	private boolean _authenticateClient;
	private boolean _ignoreServerHostnameVerification;
	private boolean _mapUser;
	private boolean _newPolicy;
	private boolean _useCipherSuitesOrder;
	private boolean _useUserAttrOnly;
	/**
	 * Set from outside like any other field; nothing in this class reads the running Java version.
	 * Reset clears it along with the checkbox flags, so it is false after each bind unless the
	 * request sets it.
	 */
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

	public List<UiFSTrustedKeyPair> getKeyPairDropdown() {
		return _keyPairDropdown;
	}

	public void setKeyPairDropdown(List<UiFSTrustedKeyPair> keyPairDropdown) {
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

	/**
	 * @return the cipher suites counted as weak: unless set, those of the JVM's supported suites
	 *         that have no encryption or no authentication, an export-grade key, or use RC4, DES,
	 *         3DES or MD5
	 */
	public List<String> getWeakCipherSuites() {
		// Null means the list has not been built yet or was set to null through
		// setWeakCipherSuites; in either case the list is computed again on this call.
		if (_weakCipherSuites == null) {
			List<String> weak = new ArrayList<String>();
			try {
				// Supported suites are scanned, not only the enabled ones, so a suite the JVM can
				// use but does not turn on by default still appears in the result.
				for (String suite : SSLContext.getDefault().getSupportedSSLParameters().getCipherSuites()) {
					if (WEAK_CIPHER_SUITE.matcher(suite).find()) {
						weak.add(suite);
					}
				}
			} catch (NoSuchAlgorithmException e) {
				// no SSL context: no suite is known, so none is weak
			}
			// Stored even when empty after the exception above, so a missing SSL context is not
			// looked up again on later calls.
			_weakCipherSuites = weak;
		}
		// Returns the cached list itself, not a copy.
		return _weakCipherSuites;
	}

	public void setWeakCipherSuites(List<String> weakCipherSuites) {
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

	private List<Pair<String,String>> _aclDropdown;

	public List<Pair<String,String>> getAclDropdown() {
		return _aclDropdown;
	}

	public void setAclDropdown(List<Pair<String,String>> aclDropdown) {
		_aclDropdown = aclDropdown;
	}

	/**
	 * The strong and weak pair lists are filled only through their setters; neither is derived
	 * from WEAK_CIPHER_SUITE or from getWeakCipherSuites in this class.
	 */
	private List<Pair<String,String>> _strongCipherSuitePairList;

	public List<Pair<String,String>> getStrongCipherSuitePairList() {
		return _strongCipherSuitePairList;
	}

	public void setStrongCipherSuitePairList(List<Pair<String,String>> strongCipherSuitePairList) {
		_strongCipherSuitePairList = strongCipherSuitePairList;
	}

	private List<Pair<String,String>> _weakCipherSuitePairList;

	public List<Pair<String,String>> getWeakCipherSuitePairList() {
		return _weakCipherSuitePairList;
	}

	public void setWeakCipherSuitePairList(List<Pair<String,String>> weakCipherSuitePairList) {
		_weakCipherSuitePairList = weakCipherSuitePairList;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Only the flags from _authenticateClient to _usedByWebAdminListener are cleared.
		// _nullCiphersEnabled, declared after reset, is not cleared, and neither are the arrays,
		// strings and lists, so a request that omits any of them leaves its earlier value in
		// place.
		_authenticateClient = false;
		_ignoreServerHostnameVerification = false;
		_mapUser = false;
		_newPolicy = false;
		_useCipherSuitesOrder = false;
		_useUserAttrOnly = false;
		_java8OrAbove = false;
		_systemDefault = false;
		_usedByWebAdminListener = false;
	}

	/** Whether the page offers the NULL cipher suite filter. */
	private boolean _nullCiphersEnabled;

	public boolean isNullCiphersEnabled() {
		return _nullCiphersEnabled;
	}

	public void setNullCiphersEnabled(boolean nullCiphersEnabled) {
		_nullCiphersEnabled = nullCiphersEnabled;
	}
}

/*
 * Holds every value of an admin page for an STS policy as a Struts form bean: names and labels,
 * request and response processing, cookie and session settings, policy names, the saml11 and
 * saml20 assertion groups, an uploaded metadata file and the option lists the page offers. Struts
 * calls reset, which first runs BaseListForm's reset and then clears the checkbox flags, and
 * afterwards binds request parameters through the setters. The page reads the values back through
 * the getters. The nested Port class is a separate bean for one port row. No member besides reset
 * does more than store or return a field.
 */
package com.ralreza.web.forms;

import com.ralreza.util.Pair;
import com.ralreza.web.uiobjects.UiEncryptionPolicy;
import com.ralreza.web.uiobjects.UiFSStsProjectNode;
import com.ralreza.web.uiobjects.UiVerificationPolicy;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

public class StsPolicyForm extends BaseListForm implements ExpandableForm {
	private static final long serialVersionUID = 1L;

	/**
	 * Goes with _enableAppliesTo below. The form keeps both as entered and does not clear the URI
	 * when the flag is off.
	 */
	private String _appliesToUri;
	private String _cookieDomain;
	/**
	 * _cookieDomain, _cookiePath and _sessionCookieName are plain text with no format check here.
	 * They survive reset, while the session flags further down are cleared by it.
	 */
	private String _cookiePath;
	private String _databasePolicy;
	private String _defaultEncoding;
	private String _description;
	private String _displayName;
	/**
	 * The encoded request and response fields mirror _requestProcess, _requestProcessType,
	 * _responseProcess and _responseProcessType as a second, separate set; the form never copies
	 * values between the two sets.
	 */
	private String _encodedRequestProcess;
	private String _encodedRequestProcessType;
	private String _encodedResponseProcess;
	private String _encodedResponseProcessType;
	private String _encryptionPolicy;
	/**
	 * _expandedRowIds and _showExpanded are set independently. Nothing here derives one from the
	 * other, and reset clears neither.
	 */
	private String[] _expandedRowIds;
	/**
	 * Several choices are held as a String beside a list of options: _googleAnalyticPolicy with
	 * _googleAnalyticPoliciesDropdown, _requestType with _requestTypeList, _version with
	 * _versionList, and the encryption, signature and verification policies with their Ui lists.
	 * No member checks that a chosen value appears in its list.
	 */
	private String _googleAnalyticPolicy;
	private String _labels;
	/**
	 * An int that defaults to 0 and pairs with _enableLifetime. Reset clears the flag but leaves
	 * the number, so a lifetime stays in the field while the flag is off.
	 */
	private int _lifetimeSeconds;
	/**
	 * Likewise keeps its text when reset clears _enableLocalUrl.
	 */
	private String _localUrl;
	/**
	 * A Struts upload file, which a request binds only when the form is submitted as multipart.
	 * This class's reset does not clear it, so an earlier upload stays referenced until a setter
	 * replaces it.
	 */
	private FormFile _metadataFile;
	private String _referenceId;
	private String _requestProcess;
	private String _requestProcessType;
	private String _requestType;
	private String _responseProcess;
	private String _responseProcessType;
	/**
	 * The saml11 group holds attribute name, namespace, value and value type, audience,
	 * confirmation method, format, issuer, and subject attribute name and value type. The saml20
	 * group below has the same fields except the namespace.
	 */
	private String _saml11AttributeName;
	private String _saml11AttributeNamespace;
	private String _saml11AttributeValue;
	/**
	 * These int codes, and the matching ones in the saml20 group, default to 0. This form defines
	 * no set of allowed codes and checks none.
	 */
	private int _saml11AttributeValueType;
	private String _saml11Audience;
	private int _saml11ConfirmationMethod;
	private String _saml11Format;
	private String _saml11Issuer;
	private String _saml11SubjectAttributeName;
	private int _saml11SubjectAttributeValueType;
	private String _saml20AttributeName;
	private String _saml20AttributeValue;
	private int _saml20AttributeValueType;
	private String _saml20Audience;
	private int _saml20ConfirmationMethod;
	private String _saml20Format;
	private String _saml20Issuer;
	private String _saml20SubjectAttributeName;
	private int _saml20SubjectAttributeValueType;
	/**
	 * The metadata process and its type form a third pair of strings next to the request and
	 * response pairs and are kept the same way, with no check between them.
	 */
	private String _samlMetadataProcess;
	private String _samlMetadataProcessType;
	/**
	 * Holds several chosen values at once, stored as given. Reset does not clear it, so a
	 * submission that sends no selection keeps the previous array.
	 */
	private String[] _selectedTokenTypes;
	private String _sessionCookieName;
	/**
	 * Both session timeouts are kept as text exactly as entered, unlike _lifetimeSeconds, so no
	 * number conversion or range check happens in this form.
	 */
	private String _sessionIdleTimeout;
	private String _sessionTimeout;
	private String _signaturePolicy;
	/**
	 * An Integer, so it can be null, unlike the int fields, which are 0 until set.
	 */
	private Integer _stsPolicyID;
	/**
	 * Declared without an element type, so any element can be stored and callers must cast what
	 * they read.
	 */
	private List _uiSignaturePolicyList;
	private String _verificationPolicy;
	private String _version;
	/**
	 * The nineteen booleans from here to _verify are exactly the ones reset clears. A new checkbox
	 * flag added to this block must also be added to reset, or an unchecked box would keep its old
	 * value.
	 */
	private boolean _enableAppliesTo;
	private boolean _enableLifetime;
	private boolean _enableLocalUrl;
	private boolean _encrypt;
	/**
	 * Cleared by reset like the other flags, so it holds true only for a request that submits it
	 * as true.
	 */
	private boolean _keepEdits;
	/**
	 * Read through isNew and written through setNew. The setter's parameter is called newValue
	 * because new is a Java keyword.
	 */
	private boolean _new;
	private boolean _persistentSessions;
	private boolean _saml11Attribute;
	private boolean _saml11IncludeCerts;
	private boolean _saml11NoCache;
	private boolean _saml11UseIpAddress;
	private boolean _saml20Attribute;
	private boolean _saml20IncludeCerts;
	private boolean _saml20NoCache;
	private boolean _saml20UseIpAddress;
	private boolean _sentry7Compatible;
	private boolean _sessionCookies;
	private boolean _signKeyInfo;
	private boolean _verify;
	/**
	 * Declared apart from the flag block and, being a String, not cleared by reset.
	 */
	private String _versionUri;

	public String getAppliesToUri() {
		return _appliesToUri;
	}

	public void setAppliesToUri(String appliesToUri) {
		_appliesToUri = appliesToUri;
	}

	public String getCookieDomain() {
		return _cookieDomain;
	}

	public void setCookieDomain(String cookieDomain) {
		_cookieDomain = cookieDomain;
	}

	public String getCookiePath() {
		return _cookiePath;
	}

	public void setCookiePath(String cookiePath) {
		_cookiePath = cookiePath;
	}

	public String getDatabasePolicy() {
		return _databasePolicy;
	}

	public void setDatabasePolicy(String databasePolicy) {
		_databasePolicy = databasePolicy;
	}

	public String getDefaultEncoding() {
		return _defaultEncoding;
	}

	public void setDefaultEncoding(String defaultEncoding) {
		_defaultEncoding = defaultEncoding;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String description) {
		_description = description;
	}

	public String getDisplayName() {
		return _displayName;
	}

	public void setDisplayName(String displayName) {
		_displayName = displayName;
	}

	public String getEncodedRequestProcess() {
		return _encodedRequestProcess;
	}

	public void setEncodedRequestProcess(String encodedRequestProcess) {
		_encodedRequestProcess = encodedRequestProcess;
	}

	public String getEncodedRequestProcessType() {
		return _encodedRequestProcessType;
	}

	public void setEncodedRequestProcessType(String encodedRequestProcessType) {
		_encodedRequestProcessType = encodedRequestProcessType;
	}

	public String getEncodedResponseProcess() {
		return _encodedResponseProcess;
	}

	public void setEncodedResponseProcess(String encodedResponseProcess) {
		_encodedResponseProcess = encodedResponseProcess;
	}

	public String getEncodedResponseProcessType() {
		return _encodedResponseProcessType;
	}

	public void setEncodedResponseProcessType(String encodedResponseProcessType) {
		_encodedResponseProcessType = encodedResponseProcessType;
	}

	public String getEncryptionPolicy() {
		return _encryptionPolicy;
	}

	public void setEncryptionPolicy(String encryptionPolicy) {
		_encryptionPolicy = encryptionPolicy;
	}

	/**
	 * Returns the stored array itself, so changes made through it change the form.
	 */
	public String[] getExpandedRowIds() {
		return _expandedRowIds;
	}

	public void setExpandedRowIds(String[] expandedRowIds) {
		_expandedRowIds = expandedRowIds;
	}

	public String getGoogleAnalyticPolicy() {
		return _googleAnalyticPolicy;
	}

	public void setGoogleAnalyticPolicy(String googleAnalyticPolicy) {
		_googleAnalyticPolicy = googleAnalyticPolicy;
	}

	public String getLabels() {
		return _labels;
	}

	public void setLabels(String labels) {
		_labels = labels;
	}

	public int getLifetimeSeconds() {
		return _lifetimeSeconds;
	}

	public void setLifetimeSeconds(int lifetimeSeconds) {
		_lifetimeSeconds = lifetimeSeconds;
	}

	public String getLocalUrl() {
		return _localUrl;
	}

	public void setLocalUrl(String localUrl) {
		_localUrl = localUrl;
	}

	public FormFile getMetadataFile() {
		return _metadataFile;
	}

	public void setMetadataFile(FormFile metadataFile) {
		_metadataFile = metadataFile;
	}

	public String getReferenceId() {
		return _referenceId;
	}

	public void setReferenceId(String referenceId) {
		_referenceId = referenceId;
	}

	public String getRequestProcess() {
		return _requestProcess;
	}

	public void setRequestProcess(String requestProcess) {
		_requestProcess = requestProcess;
	}

	public String getRequestProcessType() {
		return _requestProcessType;
	}

	public void setRequestProcessType(String requestProcessType) {
		_requestProcessType = requestProcessType;
	}

	public String getRequestType() {
		return _requestType;
	}

	public void setRequestType(String requestType) {
		_requestType = requestType;
	}

	public String getResponseProcess() {
		return _responseProcess;
	}

	public void setResponseProcess(String responseProcess) {
		_responseProcess = responseProcess;
	}

	public String getResponseProcessType() {
		return _responseProcessType;
	}

	public void setResponseProcessType(String responseProcessType) {
		_responseProcessType = responseProcessType;
	}

	public String getSaml11AttributeName() {
		return _saml11AttributeName;
	}

	public void setSaml11AttributeName(String saml11AttributeName) {
		_saml11AttributeName = saml11AttributeName;
	}

	public String getSaml11AttributeNamespace() {
		return _saml11AttributeNamespace;
	}

	public void setSaml11AttributeNamespace(String saml11AttributeNamespace) {
		_saml11AttributeNamespace = saml11AttributeNamespace;
	}

	public String getSaml11AttributeValue() {
		return _saml11AttributeValue;
	}

	public void setSaml11AttributeValue(String saml11AttributeValue) {
		_saml11AttributeValue = saml11AttributeValue;
	}

	public int getSaml11AttributeValueType() {
		return _saml11AttributeValueType;
	}

	public void setSaml11AttributeValueType(int saml11AttributeValueType) {
		_saml11AttributeValueType = saml11AttributeValueType;
	}

	public String getSaml11Audience() {
		return _saml11Audience;
	}

	public void setSaml11Audience(String saml11Audience) {
		_saml11Audience = saml11Audience;
	}

	public int getSaml11ConfirmationMethod() {
		return _saml11ConfirmationMethod;
	}

	public void setSaml11ConfirmationMethod(int saml11ConfirmationMethod) {
		_saml11ConfirmationMethod = saml11ConfirmationMethod;
	}

	public String getSaml11Format() {
		return _saml11Format;
	}

	public void setSaml11Format(String saml11Format) {
		_saml11Format = saml11Format;
	}

	public String getSaml11Issuer() {
		return _saml11Issuer;
	}

	public void setSaml11Issuer(String saml11Issuer) {
		_saml11Issuer = saml11Issuer;
	}

	public String getSaml11SubjectAttributeName() {
		return _saml11SubjectAttributeName;
	}

	public void setSaml11SubjectAttributeName(String saml11SubjectAttributeName) {
		_saml11SubjectAttributeName = saml11SubjectAttributeName;
	}

	public int getSaml11SubjectAttributeValueType() {
		return _saml11SubjectAttributeValueType;
	}

	public void setSaml11SubjectAttributeValueType(int saml11SubjectAttributeValueType) {
		_saml11SubjectAttributeValueType = saml11SubjectAttributeValueType;
	}

	public String getSaml20AttributeName() {
		return _saml20AttributeName;
	}

	public void setSaml20AttributeName(String saml20AttributeName) {
		_saml20AttributeName = saml20AttributeName;
	}

	public String getSaml20AttributeValue() {
		return _saml20AttributeValue;
	}

	public void setSaml20AttributeValue(String saml20AttributeValue) {
		_saml20AttributeValue = saml20AttributeValue;
	}

	public int getSaml20AttributeValueType() {
		return _saml20AttributeValueType;
	}

	public void setSaml20AttributeValueType(int saml20AttributeValueType) {
		_saml20AttributeValueType = saml20AttributeValueType;
	}

	public String getSaml20Audience() {
		return _saml20Audience;
	}

	public void setSaml20Audience(String saml20Audience) {
		_saml20Audience = saml20Audience;
	}

	public int getSaml20ConfirmationMethod() {
		return _saml20ConfirmationMethod;
	}

	public void setSaml20ConfirmationMethod(int saml20ConfirmationMethod) {
		_saml20ConfirmationMethod = saml20ConfirmationMethod;
	}

	public String getSaml20Format() {
		return _saml20Format;
	}

	public void setSaml20Format(String saml20Format) {
		_saml20Format = saml20Format;
	}

	public String getSaml20Issuer() {
		return _saml20Issuer;
	}

	public void setSaml20Issuer(String saml20Issuer) {
		_saml20Issuer = saml20Issuer;
	}

	public String getSaml20SubjectAttributeName() {
		return _saml20SubjectAttributeName;
	}

	public void setSaml20SubjectAttributeName(String saml20SubjectAttributeName) {
		_saml20SubjectAttributeName = saml20SubjectAttributeName;
	}

	public int getSaml20SubjectAttributeValueType() {
		return _saml20SubjectAttributeValueType;
	}

	public void setSaml20SubjectAttributeValueType(int saml20SubjectAttributeValueType) {
		_saml20SubjectAttributeValueType = saml20SubjectAttributeValueType;
	}

	public String getSamlMetadataProcess() {
		return _samlMetadataProcess;
	}

	public void setSamlMetadataProcess(String samlMetadataProcess) {
		_samlMetadataProcess = samlMetadataProcess;
	}

	public String getSamlMetadataProcessType() {
		return _samlMetadataProcessType;
	}

	public void setSamlMetadataProcessType(String samlMetadataProcessType) {
		_samlMetadataProcessType = samlMetadataProcessType;
	}

	public String[] getSelectedTokenTypes() {
		return _selectedTokenTypes;
	}

	public void setSelectedTokenTypes(String[] selectedTokenTypes) {
		_selectedTokenTypes = selectedTokenTypes;
	}

	public String getSessionCookieName() {
		return _sessionCookieName;
	}

	public void setSessionCookieName(String sessionCookieName) {
		_sessionCookieName = sessionCookieName;
	}

	public String getSessionIdleTimeout() {
		return _sessionIdleTimeout;
	}

	public void setSessionIdleTimeout(String sessionIdleTimeout) {
		_sessionIdleTimeout = sessionIdleTimeout;
	}

	public String getSessionTimeout() {
		return _sessionTimeout;
	}

	public void setSessionTimeout(String sessionTimeout) {
		_sessionTimeout = sessionTimeout;
	}

	public String getSignaturePolicy() {
		return _signaturePolicy;
	}

	public void setSignaturePolicy(String signaturePolicy) {
		_signaturePolicy = signaturePolicy;
	}

	public Integer getStsPolicyID() {
		return _stsPolicyID;
	}

	public void setStsPolicyID(Integer stsPolicyID) {
		_stsPolicyID = stsPolicyID;
	}

	public List getUiSignaturePolicyList() {
		return _uiSignaturePolicyList;
	}

	public void setUiSignaturePolicyList(List uiSignaturePolicyList) {
		_uiSignaturePolicyList = uiSignaturePolicyList;
	}

	public String getVerificationPolicy() {
		return _verificationPolicy;
	}

	public void setVerificationPolicy(String verificationPolicy) {
		_verificationPolicy = verificationPolicy;
	}

	public String getVersion() {
		return _version;
	}

	public void setVersion(String version) {
		_version = version;
	}

	public boolean isEnableAppliesTo() {
		return _enableAppliesTo;
	}

	public void setEnableAppliesTo(boolean enableAppliesTo) {
		_enableAppliesTo = enableAppliesTo;
	}

	public boolean isEnableLifetime() {
		return _enableLifetime;
	}

	public void setEnableLifetime(boolean enableLifetime) {
		_enableLifetime = enableLifetime;
	}

	public boolean isEnableLocalUrl() {
		return _enableLocalUrl;
	}

	public void setEnableLocalUrl(boolean enableLocalUrl) {
		_enableLocalUrl = enableLocalUrl;
	}

	public boolean isEncrypt() {
		return _encrypt;
	}

	public void setEncrypt(boolean encrypt) {
		_encrypt = encrypt;
	}

	public boolean isKeepEdits() {
		return _keepEdits;
	}

	public void setKeepEdits(boolean keepEdits) {
		_keepEdits = keepEdits;
	}

	public boolean isNew() {
		return _new;
	}

	public void setNew(boolean newValue) {
		_new = newValue;
	}

	public boolean isPersistentSessions() {
		return _persistentSessions;
	}

	public void setPersistentSessions(boolean persistentSessions) {
		_persistentSessions = persistentSessions;
	}

	public boolean isSaml11Attribute() {
		return _saml11Attribute;
	}

	public void setSaml11Attribute(boolean saml11Attribute) {
		_saml11Attribute = saml11Attribute;
	}

	public boolean isSaml11IncludeCerts() {
		return _saml11IncludeCerts;
	}

	public void setSaml11IncludeCerts(boolean saml11IncludeCerts) {
		_saml11IncludeCerts = saml11IncludeCerts;
	}

	public boolean isSaml11NoCache() {
		return _saml11NoCache;
	}

	public void setSaml11NoCache(boolean saml11NoCache) {
		_saml11NoCache = saml11NoCache;
	}

	public boolean isSaml11UseIpAddress() {
		return _saml11UseIpAddress;
	}

	public void setSaml11UseIpAddress(boolean saml11UseIpAddress) {
		_saml11UseIpAddress = saml11UseIpAddress;
	}

	public boolean isSaml20Attribute() {
		return _saml20Attribute;
	}

	public void setSaml20Attribute(boolean saml20Attribute) {
		_saml20Attribute = saml20Attribute;
	}

	public boolean isSaml20IncludeCerts() {
		return _saml20IncludeCerts;
	}

	public void setSaml20IncludeCerts(boolean saml20IncludeCerts) {
		_saml20IncludeCerts = saml20IncludeCerts;
	}

	public boolean isSaml20NoCache() {
		return _saml20NoCache;
	}

	public void setSaml20NoCache(boolean saml20NoCache) {
		_saml20NoCache = saml20NoCache;
	}

	public boolean isSaml20UseIpAddress() {
		return _saml20UseIpAddress;
	}

	public void setSaml20UseIpAddress(boolean saml20UseIpAddress) {
		_saml20UseIpAddress = saml20UseIpAddress;
	}

	public boolean isSentry7Compatible() {
		return _sentry7Compatible;
	}

	public void setSentry7Compatible(boolean sentry7Compatible) {
		_sentry7Compatible = sentry7Compatible;
	}

	public boolean isSessionCookies() {
		return _sessionCookies;
	}

	public void setSessionCookies(boolean sessionCookies) {
		_sessionCookies = sessionCookies;
	}

	public boolean isSignKeyInfo() {
		return _signKeyInfo;
	}

	public void setSignKeyInfo(boolean signKeyInfo) {
		_signKeyInfo = signKeyInfo;
	}

	public boolean isVerify() {
		return _verify;
	}

	public void setVerify(boolean verify) {
		_verify = verify;
	}

	public String getVersionUri() {
		return _versionUri;
	}

	public void setVersionUri(String versionUri) {
		_versionUri = versionUri;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Runs BaseListForm's reset before the flags below are cleared, so the parent's own reset
		// happens in the same pass as this form's checkboxes.
		super.reset(mapping, request);
		// Clears one line per flag of the block above. The text, int, list and file fields are
		// left as they are.
		_enableAppliesTo = false;
		_enableLifetime = false;
		_enableLocalUrl = false;
		_encrypt = false;
		_keepEdits = false;
		_new = false;
		_persistentSessions = false;
		_saml11Attribute = false;
		_saml11IncludeCerts = false;
		_saml11NoCache = false;
		_saml11UseIpAddress = false;
		_saml20Attribute = false;
		_saml20IncludeCerts = false;
		_saml20NoCache = false;
		_saml20UseIpAddress = false;
		_sentry7Compatible = false;
		_sessionCookies = false;
		_signKeyInfo = false;
		_verify = false;
	}

	/**
	 * A static nested bean for one port row, holding an id, virtual host, description, port name,
	 * virtual URI and two flags. Because it is static, it keeps no reference to an enclosing
	 * StsPolicyForm.
	 */
	public static class Port {
		/**
		 * An Integer, so it may be null; the other fields default to null or false.
		 */
		private Integer _id;
		private String _virtualHost;

		public Integer getId() {
			return _id;
		}

		public void setId(Integer id) {
			_id = id;
		}

		public String getVirtualHost() {
			return _virtualHost;
		}

		public void setVirtualHost(String virtualHost) {
			_virtualHost = virtualHost;
		}

		private String _description;

		public String getDescription() {
			return _description;
		}

		public void setDescription(String description) {
			_description = description;
		}

		/**
		 * _enabled and _enabledNotActive are independent flags. Port has no reset, so nothing
		 * clears them between uses.
		 */
		private boolean _enabled;

		public boolean isEnabled() {
			return _enabled;
		}

		public void setEnabled(boolean enabled) {
			_enabled = enabled;
		}

		private boolean _enabledNotActive;

		public boolean isEnabledNotActive() {
			return _enabledNotActive;
		}

		public void setEnabledNotActive(boolean enabledNotActive) {
			_enabledNotActive = enabledNotActive;
		}

		private String _portName;

		public String getPortName() {
			return _portName;
		}

		public void setPortName(String portName) {
			_portName = portName;
		}

		private String _virtualURI;

		public String getVirtualURI() {
			return _virtualURI;
		}

		public void setVirtualURI(String virtualURI) {
			_virtualURI = virtualURI;
		}
	}

	/**
	 * The dropdown and option lists from here on are only stored and returned; this class never
	 * reads their contents.
	 */
	private List<Pair<String,String>> _googleAnalyticPoliciesDropdown;

	public List<Pair<String,String>> getGoogleAnalyticPoliciesDropdown() {
		return _googleAnalyticPoliciesDropdown;
	}

	public void setGoogleAnalyticPoliciesDropdown(List<Pair<String,String>> googleAnalyticPoliciesDropdown) {
		_googleAnalyticPoliciesDropdown = googleAnalyticPoliciesDropdown;
	}

	/**
	 * Holds raw Pair elements, unlike the typed Pair<String,String> dropdown above, so the two
	 * halves of each entry have no declared type.
	 */
	private List<Pair> _requestTypeList;

	public List<Pair> getRequestTypeList() {
		return _requestTypeList;
	}

	public void setRequestTypeList(List<Pair> requestTypeList) {
		_requestTypeList = requestTypeList;
	}

	/**
	 * Holds the options, while _selectedTokenTypes holds the chosen values; the form keeps no link
	 * between the two.
	 */
	private List<Pair> _tokenTypeList;

	public List<Pair> getTokenTypeList() {
		return _tokenTypeList;
	}

	public void setTokenTypeList(List<Pair> tokenTypeList) {
		_tokenTypeList = tokenTypeList;
	}

	/**
	 * A typed element list, unlike the raw _uiSignaturePolicyList, so callers read
	 * UiEncryptionPolicy entries here, and UiVerificationPolicy entries below, without a cast.
	 */
	private List<UiEncryptionPolicy> _uiEncryptionPolicyList;

	public List<UiEncryptionPolicy> getUiEncryptionPolicyList() {
		return _uiEncryptionPolicyList;
	}

	public void setUiEncryptionPolicyList(List<UiEncryptionPolicy> uiEncryptionPolicyList) {
		_uiEncryptionPolicyList = uiEncryptionPolicyList;
	}

	/**
	 * A single node rather than a list; it is null until setUiFSStsProjectNode is called.
	 */
	private UiFSStsProjectNode _uiFSStsProjectNode;

	public UiFSStsProjectNode getUiFSStsProjectNode() {
		return _uiFSStsProjectNode;
	}

	public void setUiFSStsProjectNode(UiFSStsProjectNode uiFSStsProjectNode) {
		_uiFSStsProjectNode = uiFSStsProjectNode;
	}

	private List<UiVerificationPolicy> _uiVerificationPolicyList;

	public List<UiVerificationPolicy> getUiVerificationPolicyList() {
		return _uiVerificationPolicyList;
	}

	public void setUiVerificationPolicyList(List<UiVerificationPolicy> uiVerificationPolicyList) {
		_uiVerificationPolicyList = uiVerificationPolicyList;
	}

	private List<Pair> _versionList;

	public List<Pair> getVersionList() {
		return _versionList;
	}

	public void setVersionList(List<Pair> versionList) {
		_versionList = versionList;
	}

	/**
	 * Declared after reset and not cleared by it, so once set to true it stays true across later
	 * binds to this instance until a setter sets it back.
	 */
	private boolean _showExpanded;

	public boolean isShowExpanded() {
		return _showExpanded;
	}

	public void setShowExpanded(boolean showExpanded) {
		_showExpanded = showExpanded;
	}
}

/*
 * Holds the state of one WSDL policy form in a Struts application. Flat fields carry the policy's
 * name, cookie and session settings, request and response processing choices, validation switches
 * and ACL selections. The nested Port and Operation types describe ports and the operations listed
 * under each port. Struts calls reset before it binds the request parameters through the setters,
 * so every boolean switch starts false on each submission, while String and array fields keep
 * whatever the form held until a parameter overwrites them. Accessors store and return references
 * unchanged, so arrays and lists are shared with whoever set them.
 */
package com.ralreza.web.forms;

import com.ralreza.util.Pair;
import com.ralreza.web.uiobjects.UiFSWsdlProjectNode;
import com.ralreza.web.uiobjects.UiManagedObject;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class WsdlPolicyForm extends BaseListForm implements ExpandableForm {
	private static final long serialVersionUID = 1L;

	/**
	 * This expand/collapse flag for the list view is also cleared in reset, so it stays true only
	 * when the request submits it.
	 */
	private boolean _showExpanded;
	/**
	 * The field starts as an empty array rather than null, so the getter returns a usable
	 * zero-length array until a caller sets something else; setExpandedRowIds(null) would undo
	 * that.
	 */
	private String[] _expandedRowIds = new String[0];

	@Override
	public boolean isShowExpanded() {
		return _showExpanded;
	}

	@Override
	public void setShowExpanded(boolean showExpanded) {
		_showExpanded = showExpanded;
	}

	/**
	 * The method returns the stored array itself rather than a copy, so changing an element
	 * changes the form's state.
	 */
	@Override
	public String[] getExpandedRowIds() {
		return _expandedRowIds;
	}

	@Override
	public void setExpandedRowIds(String[] expandedRowIds) {
		_expandedRowIds = expandedRowIds;
	}

	/**
	 * This array and _selectedOperations have no default and are not touched by reset, so both
	 * stay null until they are set.
	 */
	private String[] _acls;
	private String _cookieDomain;
	private String _cookiePath;
	/**
	 * The policy selections in this and the other String fields are kept as raw strings; nothing
	 * here checks them against the dropdown lists.
	 */
	private String _databasePolicy;
	private String _description;
	private String _googleAnalyticPolicy;
	/**
	 * Labels are kept here as one String, whereas WsdlPolicyListForm.WsdlPolicy keeps them as a
	 * List<String>; any splitting or joining happens outside this class.
	 */
	private String _labels;
	private String _policyName;
	/**
	 * Each processing step is stored as two Strings, the process and its type. They are
	 * independent fields, so setting one never updates the other.
	 */
	private String _postRequestProcess;
	private String _postRequestProcessType;
	private String _postResponseProcess;
	private String _postResponseProcessType;
	private String _requestProcess;
	private String _requestProcessType;
	private String _responseProcess;
	private String _responseProcessType;
	private String[] _selectedOperations;
	private String _sessionCookieName;
	/**
	 * Both timeouts are stored as text, so input such as "abc" or an empty string is accepted
	 * here; parsing and range checks are left to the caller.
	 */
	private String _sessionIdleTimeout;
	private String _sessionTimeout;
	/**
	 * The Integer id is null until it is set, so callers must distinguish null from an existing id
	 * before unboxing it.
	 */
	private Integer _wsdlPolicyID;
	private String _wsrmPolicy;
	/**
	 * These boolean fields start false and are reset to false by reset before each bind. That is
	 * why a checkbox left unchecked ends up false after submission.
	 */
	private boolean _allowAdditionalHeaders;
	private boolean _excluded;
	private boolean _googleAnalyticsEnabled;
	private boolean _httpOnlyCookie;
	private boolean _includeWSSPolicy;
	private boolean _persistentSessions;
	private boolean _postProcessRequests;
	private boolean _postProcessResponses;
	private boolean _processRequests;
	private boolean _processResponses;
	private boolean _protectRootResource;
	private boolean _protectVirtualResource;
	private boolean _secureCookie;
	private boolean _sendToRemote;
	private boolean _sessionCookies;
	private boolean _useAcls;
	private boolean _validateBody;
	private boolean _validateEnvelope;
	private boolean _validateHeaders;
	private boolean _validateWSI;
	/**
	 * The web service type and its three display strings are plain text fields that are set
	 * independently; nothing here derives the plural form from the singular one.
	 */
	private String _webServiceType;
	private String _webServiceTypeDisplayName;
	private String _webServiceTypePolicyDisplayName;
	private String _webServiceTypePolicyDisplayNamePlural;

	/**
	 * The method returns the stored array reference, which is null until setAcls is called.
	 */
	public String[] getAcls() {
		return _acls;
	}

	public void setAcls(String[] acls) {
		_acls = acls;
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

	public String getDescription() {
		return _description;
	}

	public void setDescription(String description) {
		_description = description;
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

	public String getPolicyName() {
		return _policyName;
	}

	public void setPolicyName(String policyName) {
		_policyName = policyName;
	}

	public String getPostRequestProcess() {
		return _postRequestProcess;
	}

	public void setPostRequestProcess(String postRequestProcess) {
		_postRequestProcess = postRequestProcess;
	}

	public String getPostRequestProcessType() {
		return _postRequestProcessType;
	}

	public void setPostRequestProcessType(String postRequestProcessType) {
		_postRequestProcessType = postRequestProcessType;
	}

	public String getPostResponseProcess() {
		return _postResponseProcess;
	}

	public void setPostResponseProcess(String postResponseProcess) {
		_postResponseProcess = postResponseProcess;
	}

	public String getPostResponseProcessType() {
		return _postResponseProcessType;
	}

	public void setPostResponseProcessType(String postResponseProcessType) {
		_postResponseProcessType = postResponseProcessType;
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

	/**
	 * The method returns the same array reference that was set, or null, because reset does not
	 * clear it.
	 */
	public String[] getSelectedOperations() {
		return _selectedOperations;
	}

	public void setSelectedOperations(String[] selectedOperations) {
		_selectedOperations = selectedOperations;
	}

	public String getSessionCookieName() {
		return _sessionCookieName;
	}

	public void setSessionCookieName(String sessionCookieName) {
		_sessionCookieName = sessionCookieName;
	}

	/**
	 * The getter returns the raw text as bound, with no conversion to a number.
	 */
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

	public Integer getWsdlPolicyID() {
		return _wsdlPolicyID;
	}

	public void setWsdlPolicyID(Integer wsdlPolicyID) {
		_wsdlPolicyID = wsdlPolicyID;
	}

	public String getWsrmPolicy() {
		return _wsrmPolicy;
	}

	public void setWsrmPolicy(String wsrmPolicy) {
		_wsrmPolicy = wsrmPolicy;
	}

	public boolean isAllowAdditionalHeaders() {
		return _allowAdditionalHeaders;
	}

	public void setAllowAdditionalHeaders(boolean allowAdditionalHeaders) {
		_allowAdditionalHeaders = allowAdditionalHeaders;
	}

	public boolean isExcluded() {
		return _excluded;
	}

	public void setExcluded(boolean excluded) {
		_excluded = excluded;
	}

	public boolean isGoogleAnalyticsEnabled() {
		return _googleAnalyticsEnabled;
	}

	public void setGoogleAnalyticsEnabled(boolean googleAnalyticsEnabled) {
		_googleAnalyticsEnabled = googleAnalyticsEnabled;
	}

	public boolean isHttpOnlyCookie() {
		return _httpOnlyCookie;
	}

	public void setHttpOnlyCookie(boolean httpOnlyCookie) {
		_httpOnlyCookie = httpOnlyCookie;
	}

	public boolean isIncludeWSSPolicy() {
		return _includeWSSPolicy;
	}

	public void setIncludeWSSPolicy(boolean includeWSSPolicy) {
		_includeWSSPolicy = includeWSSPolicy;
	}

	public boolean isPersistentSessions() {
		return _persistentSessions;
	}

	public void setPersistentSessions(boolean persistentSessions) {
		_persistentSessions = persistentSessions;
	}

	public boolean isPostProcessRequests() {
		return _postProcessRequests;
	}

	public void setPostProcessRequests(boolean postProcessRequests) {
		_postProcessRequests = postProcessRequests;
	}

	public boolean isPostProcessResponses() {
		return _postProcessResponses;
	}

	public void setPostProcessResponses(boolean postProcessResponses) {
		_postProcessResponses = postProcessResponses;
	}

	public boolean isProcessRequests() {
		return _processRequests;
	}

	public void setProcessRequests(boolean processRequests) {
		_processRequests = processRequests;
	}

	public boolean isProcessResponses() {
		return _processResponses;
	}

	public void setProcessResponses(boolean processResponses) {
		_processResponses = processResponses;
	}

	public boolean isProtectRootResource() {
		return _protectRootResource;
	}

	public void setProtectRootResource(boolean protectRootResource) {
		_protectRootResource = protectRootResource;
	}

	public boolean isProtectVirtualResource() {
		return _protectVirtualResource;
	}

	public void setProtectVirtualResource(boolean protectVirtualResource) {
		_protectVirtualResource = protectVirtualResource;
	}

	public boolean isSecureCookie() {
		return _secureCookie;
	}

	public void setSecureCookie(boolean secureCookie) {
		_secureCookie = secureCookie;
	}

	public boolean isSendToRemote() {
		return _sendToRemote;
	}

	public void setSendToRemote(boolean sendToRemote) {
		_sendToRemote = sendToRemote;
	}

	public boolean isSessionCookies() {
		return _sessionCookies;
	}

	public void setSessionCookies(boolean sessionCookies) {
		_sessionCookies = sessionCookies;
	}

	public boolean isUseAcls() {
		return _useAcls;
	}

	public void setUseAcls(boolean useAcls) {
		_useAcls = useAcls;
	}

	public boolean isValidateBody() {
		return _validateBody;
	}

	public void setValidateBody(boolean validateBody) {
		_validateBody = validateBody;
	}

	public boolean isValidateEnvelope() {
		return _validateEnvelope;
	}

	public void setValidateEnvelope(boolean validateEnvelope) {
		_validateEnvelope = validateEnvelope;
	}

	public boolean isValidateHeaders() {
		return _validateHeaders;
	}

	public void setValidateHeaders(boolean validateHeaders) {
		_validateHeaders = validateHeaders;
	}

	public boolean isValidateWSI() {
		return _validateWSI;
	}

	public void setValidateWSI(boolean validateWSI) {
		_validateWSI = validateWSI;
	}

	public String getWebServiceType() {
		return _webServiceType;
	}

	public void setWebServiceType(String webServiceType) {
		_webServiceType = webServiceType;
	}

	public String getWebServiceTypeDisplayName() {
		return _webServiceTypeDisplayName;
	}

	public void setWebServiceTypeDisplayName(String webServiceTypeDisplayName) {
		_webServiceTypeDisplayName = webServiceTypeDisplayName;
	}

	public String getWebServiceTypePolicyDisplayName() {
		return _webServiceTypePolicyDisplayName;
	}

	public void setWebServiceTypePolicyDisplayName(String webServiceTypePolicyDisplayName) {
		_webServiceTypePolicyDisplayName = webServiceTypePolicyDisplayName;
	}

	public String getWebServiceTypePolicyDisplayNamePlural() {
		return _webServiceTypePolicyDisplayNamePlural;
	}

	public void setWebServiceTypePolicyDisplayNamePlural(String webServiceTypePolicyDisplayNamePlural) {
		_webServiceTypePolicyDisplayNamePlural = webServiceTypePolicyDisplayNamePlural;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// The superclass reset runs first, so whatever BaseListForm clears happens before these
		// flags are cleared.
		super.reset(mapping, request);
		// This flag is cleared as well, so a later submission that omits it leaves the rows
		// collapsed.
		_showExpanded = false;
		_allowAdditionalHeaders = false;
		_excluded = false;
		_googleAnalyticsEnabled = false;
		_httpOnlyCookie = false;
		_includeWSSPolicy = false;
		_persistentSessions = false;
		_postProcessRequests = false;
		_postProcessResponses = false;
		_processRequests = false;
		_processResponses = false;
		_protectRootResource = false;
		_protectVirtualResource = false;
		_secureCookie = false;
		_sendToRemote = false;
		_sessionCookies = false;
		_useAcls = false;
		_validateBody = false;
		_validateEnvelope = false;
		_validateHeaders = false;
		// This is the last flag cleared. String fields, the arrays and the lists are left as they
		// were, so a value missing from the request keeps what the form already held.
		_validateWSI = false;
	}

	/**
	 * Operation is a separate type from WsdlPolicyListForm.Operation, even though it has the same
	 * simple name and overlapping fields, so imports must name the right enclosing class.
	 */
	public static class Operation {
		/**
		 * The enabledNotActive flag is stored independently of the enabled flag, and nothing here
		 * keeps the two consistent, so both can be true at once.
		 */
		private boolean _enabledNotActive;
		private String _acl;
		private boolean _enabled;
		private String _inputName;
		private String _name;
		private String _outputName;

		public boolean isEnabledNotActive() {
			return _enabledNotActive;
		}

		public void setEnabledNotActive(boolean enabledNotActive) {
			_enabledNotActive = enabledNotActive;
		}

		public String getAcl() {
			return _acl;
		}

		public void setAcl(String acl) {
			_acl = acl;
		}

		public boolean isEnabled() {
			return _enabled;
		}

		public void setEnabled(boolean enabled) {
			_enabled = enabled;
		}

		public String getInputName() {
			return _inputName;
		}

		public void setInputName(String inputName) {
			_inputName = inputName;
		}

		public String getName() {
			return _name;
		}

		public void setName(String name) {
			_name = name;
		}

		public String getOutputName() {
			return _outputName;
		}

		public void setOutputName(String outputName) {
			_outputName = outputName;
		}

		/**
		 * The operation id, input id and output id use the Integer wrapper, so an absent id reads
		 * as null rather than 0.
		 */
		private Integer _id;

		public Integer getId() {
			return _id;
		}

		public void setId(Integer id) {
			_id = id;
		}

		private Integer _inputID;

		public Integer getInputID() {
			return _inputID;
		}

		public void setInputID(Integer inputID) {
			_inputID = inputID;
		}

		private Integer _outputID;

		public Integer getOutputID() {
			return _outputID;
		}

		public void setOutputID(Integer outputID) {
			_outputID = outputID;
		}

		/**
		 * The group is typed as UiManagedObject here, not as UiIdpGroup as in WsdlOperationForm's
		 * dropdown.
		 */
		private UiManagedObject _uiIdpGroup;

		public UiManagedObject getUiIdpGroup() {
			return _uiIdpGroup;
		}

		public void setUiIdpGroup(UiManagedObject uiIdpGroup) {
			_uiIdpGroup = uiIdpGroup;
		}
	}

	/**
	 * Port groups its operations in a List<Operation> together with its service name, port name,
	 * virtual and physical URIs, and flags. It is a separate type from WsdlPolicyForm's sibling
	 * WsdlPolicyListForm.Port.
	 */
	public static class Port {
		private boolean _enabled;
		private boolean _enabledNotActive;
		/**
		 * The list is null until it is set and is returned without copying, so callers that
		 * iterate it must handle null.
		 */
		private List<Operation> _operations;
		private String _virtualHost;

		public boolean isEnabled() {
			return _enabled;
		}

		public void setEnabled(boolean enabled) {
			_enabled = enabled;
		}

		public boolean isEnabledNotActive() {
			return _enabledNotActive;
		}

		public void setEnabledNotActive(boolean enabledNotActive) {
			_enabledNotActive = enabledNotActive;
		}

		public List<Operation> getOperations() {
			return _operations;
		}

		public void setOperations(List<Operation> operations) {
			_operations = operations;
		}

		public String getVirtualHost() {
			return _virtualHost;
		}

		public void setVirtualHost(String virtualHost) {
			_virtualHost = virtualHost;
		}

		private String _portName;

		public String getPortName() {
			return _portName;
		}

		public void setPortName(String portName) {
			_portName = portName;
		}

		private String _serviceName;

		public String getServiceName() {
			return _serviceName;
		}

		public void setServiceName(String serviceName) {
			_serviceName = serviceName;
		}

		private String _virtualURI;

		public String getVirtualURI() {
			return _virtualURI;
		}

		public void setVirtualURI(String virtualURI) {
			_virtualURI = virtualURI;
		}

		/**
		 * These fields are declared after the accessors of the earlier fields but behave the same
		 * way: the id starts null and the proxy flag starts false.
		 */
		private Integer _id;
		private String _physicalURI;
		private boolean _proxy;

		public Integer getId() {
			return _id;
		}

		public void setId(Integer id) {
			_id = id;
		}

		public String getPhysicalURI() {
			return _physicalURI;
		}

		public void setPhysicalURI(String physicalURI) {
			_physicalURI = physicalURI;
		}

		public boolean isProxy() {
			return _proxy;
		}

		public void setProxy(boolean proxy) {
			_proxy = proxy;
		}
	}

	/**
	 * The dropdown holds pairs of two strings. Which element is the label and which the value is
	 * decided by the code that builds the list, since this class only stores it.
	 */
	private List<Pair<String,String>> _googleAnalyticPoliciesDropdown;

	public List<Pair<String,String>> getGoogleAnalyticPoliciesDropdown() {
		return _googleAnalyticPoliciesDropdown;
	}

	public void setGoogleAnalyticPoliciesDropdown(List<Pair<String,String>> googleAnalyticPoliciesDropdown) {
		_googleAnalyticPoliciesDropdown = googleAnalyticPoliciesDropdown;
	}

	/**
	 * The project node is held as an opaque reference and is never read by any logic in this
	 * class.
	 */
	private UiFSWsdlProjectNode _uiFSWsdlProjectNode;

	public UiFSWsdlProjectNode getUiFSWsdlProjectNode() {
		return _uiFSWsdlProjectNode;
	}

	public void setUiFSWsdlProjectNode(UiFSWsdlProjectNode uiFSWsdlProjectNode) {
		_uiFSWsdlProjectNode = uiFSWsdlProjectNode;
	}

	/**
	 * This option list is stored like the Google Analytics one and is kept separate from the
	 * selected value in _wsrmPolicy.
	 */
	private List<Pair<String,String>> _wsrmDropdown;

	public List<Pair<String,String>> getWsrmDropdown() {
		return _wsrmDropdown;
	}

	public void setWsrmDropdown(List<Pair<String,String>> wsrmDropdown) {
		_wsrmDropdown = wsrmDropdown;
	}

	/**
	 * This ACL option list is distinct from the selected values in _acls and is null until it is
	 * set.
	 */
	private List<String> _aclDropdown;

	public List<String> getAclDropdown() {
		return _aclDropdown;
	}

	public void setAclDropdown(List<String> aclDropdown) {
		_aclDropdown = aclDropdown;
	}

	/**
	 * This group sits at form level, separate from the group held by each Operation.
	 */
	private UiManagedObject _uiIdpGroup;

	public UiManagedObject getUiIdpGroup() {
		return _uiIdpGroup;
	}

	public void setUiIdpGroup(UiManagedObject uiIdpGroup) {
		_uiIdpGroup = uiIdpGroup;
	}
}

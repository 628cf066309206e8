/*
 * Holds the fields of the XML port policy edit page as a Struts ActionForm. Struts binds submitted
 * request parameters to the scalar fields through the setters. The page is drawn from the getters,
 * and the option lists it shows are mostly passed in from outside through setters. Two option
 * lists are fixed rather than passed in: the listener-auth choice list is one static list shared
 * by every instance, and the host ACL list is fetched once when each form is built. The nested
 * Listener and Remote classes are the entries of the listener and remote policy dropdowns.
 */
package com.ralreza.web.forms;

import com.ralreza.server.listener.HostAclPolicy;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.util.Pair;
import com.ralreza.util.StringUtils;
import com.ralreza.web.FormUtils;
import com.ralreza.web.uiobjects.UiIpAclPolicy;
import com.ralreza.web.uiobjects.UiRequestFilterPolicy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class XmlPortForm extends ActionForm {
	private static final long serialVersionUID = 1L;
	/**
	 * Built once in the static block and handed out as is by getUseListenerAuthDropdown, so every
	 * form instance returns the same list object, not a copy.
	 */
	private static final List<Pair<Boolean, String>> USE_LISTENER_AUTH_DROPDOWN = new ArrayList<>();
	static {
		// Each entry pairs the boolean submitted for useListenerAuth with a text string; the TRUE
		// entry is added first, so it is listed first wherever the list is iterated in order.
		USE_LISTENER_AUTH_DROPDOWN.add(new Pair<>(Boolean.TRUE, "xmlPort.passwordAuth.listener"));
		USE_LISTENER_AUTH_DROPDOWN.add(new Pair<>(Boolean.FALSE, "xmlPort.passwordAuth.virDir"));
	}
	
	/**
	 * Boxed, so the id can stay null until setId is called, while the primitive _nodeType below
	 * starts at 0.
	 */
	private Integer _id;
	private Integer _xmlPolicyID;
	private int _nodeType;
	private String _policyName;
	private String _portName;
	private String _description;

	private String _listenerPolicy;
	/**
	 * This list, like the other per-instance dropdowns except the host ACL one, starts null and is
	 * only filled by its setter; the form never builds it itself.
	 */
	private List<Listener> _listenerPolicyDropdown;

	private boolean _enableVirtualHostRegExp;
	private String _virtualHost;
	private String _virtualPath;
	private boolean _virtualPathCaseInsensitive;
	private String _virtualURI;
	private String _filterExpression;
	private String _replaceExpression;

	private String _remotePolicy;
	private List<Remote> _remotePolicyDropdown;

	private String _physicalPath;
	private String _physicalURI;
	private String _hostHeader;

	private boolean _useListenerAuth;
	private boolean _useBasicAuth;
	private boolean _useDigestAuth;
	private boolean _useCookieAuth;
	private boolean _useFormAuth;
	private boolean _useKerberosAuth;
	private String _usernameParameter;
	private String _passwordParameter;
	/**
	 * The only field given an initial value: it starts as an empty string, while the other strings
	 * start null, and reset leaves it unchanged.
	 */
	private String _passwordAuthRealm = "";
	private boolean _requireAuth;

	private String _hostAcl;
	/**
	 * Fetched from FormUtils once, when the instance is created; there is no setter, so the list
	 * cannot be swapped later in the form's life.
	 */
	private final List<HostAclPolicy> _hostAclDropdown = FormUtils.getHostAclDropdown();

	private String _ipAcl;
	private String _acl;
	private List<UiIpAclPolicy> _ipAclDropdown;
	private List<String> _aclDropdown;

	private String _xacmlPolicy;
	private List<Pair<String, String>> _xacmlPolicyDropdown;

	private String _redirectPolicy;
	private List<Pair<String, String>> _redirectPolicyDropdown;

	private String _errorTemplate;
	private List<String> _errorTemplateDropdown;

	private boolean _useAltLocation;
	private String _altProtocol;
	private String _altHost;
	private String _altPort;
	/**
	 * Checkbox-style flag; reset sets it to false before each population, so it only ends up true
	 * when the request carries a value for it.
	 */
	private boolean _sendToRemote;
	private boolean _enabled;

	private String _requestProcess;
	private String _responseProcess;
	private String _requestFilterPolicy;
	private List<UiRequestFilterPolicy> _requestFilterPoliciesDropdown;
	/**
	 * The request and response process type strings are stored as given; nothing in this class
	 * checks them against the matching process names.
	 */
	private String _requestProcessType;
	private String _responseProcessType;

	private String _googleAnalyticPolicy;
	private boolean _metadata;
	private String _samlMetadataProcess;
	private String _samlMetadataProcessType;

	private boolean _discardResponse;
	/**
	 * Declared as a Collection rather than a List, so callers can pass any collection of pairs;
	 * the getter hands back the same object.
	 */
	private Collection<Pair<String, String>> _taskListGroupDropdown;
	private List<Pair<String, String>> _gaPoliciesDropdown;

	public Integer getId() {
		return _id;
	}
	public void setId(Integer value) {
		_id = value;
	}
	
	public Integer getXmlPolicyID() {
		return _xmlPolicyID;
	}
	public void setXmlPolicyID(Integer value) {
		_xmlPolicyID = value;
	}
	
	public String getPolicyName() {
		return _policyName;
	}
	public void setPolicyName(String value) {
		_policyName = value;
	}
	
	public String getPortName() {
		return _portName;
	}
	public void setPortName(String value) {
		_portName = value;
	}
	
	public String getDescription() {
		return _description;
	}
	public void setDescription(String value) {
		_description = value;
	}
	
	public String getListenerPolicy() {
		return _listenerPolicy;
	}
	public void setListenerPolicy(String value) {
		_listenerPolicy = value;
	}
	public List<Listener> getListenerPolicyDropdown() {
		return _listenerPolicyDropdown;
	}
	public void setListenerPolicyDropdown(List<Listener> list) {
		_listenerPolicyDropdown = list;
	}
	
	public String getVirtualPath() {
		return _virtualPath;
	}
	public void setVirtualPath(String value) {
		_virtualPath = value;
	}
	
	public boolean isVirtualPathCaseInsensitive() {
		return _virtualPathCaseInsensitive;
	}
	public void setVirtualPathCaseInsensitive(boolean value) {
		_virtualPathCaseInsensitive = value;
	}
	
	public String getVirtualURI() {
		return _virtualURI;
	}
	public void setVirtualURI(String value) {
		_virtualURI = value;
	}
	
	public String getFilterExpression() {
		return _filterExpression;
	}
	public void setFilterExpression(String value) {
		_filterExpression = value;
	}
	
	public String getReplaceExpression() {
		return _replaceExpression;
	}
	public void setReplaceExpression(String value) {
		_replaceExpression = value;
	}
	
	public String getRemotePolicy() {
		return _remotePolicy;
	}
	public void setRemotePolicy(String value) {
		_remotePolicy = value;
	}
	public List<Remote> getRemotePolicyDropdown() {
		return _remotePolicyDropdown;
	}
	public void setRemotePolicyDropdown(List<Remote> list) {
		_remotePolicyDropdown = list;
	}
	
	public String getPhysicalPath() {
		return _physicalPath;
	}
	public void setPhysicalPath(String value) {
		_physicalPath = value;
	}
	
	public String getPhysicalURI() {
		return _physicalURI;
	}
	public void setPhysicalURI(String value) {
		_physicalURI = value;
	}
	/**
	 * Returns the list fetched at construction, so every request handled by the same form instance
	 * sees the same host ACL options.
	 */
	public List<HostAclPolicy> getHostAclDropdown() {
		return _hostAclDropdown;
	}
	public String getHostAcl() {
		return _hostAcl;
	}
	public void setHostAcl(String value) {
		_hostAcl = value;
	}
	
	public String getIpAcl() {
		return _ipAcl;
	}
	public void setIpAcl(String value) {
		_ipAcl = value;
	}
	public List<UiIpAclPolicy> getIpAclDropdown() {
		return _ipAclDropdown;
	}
	public void setIpAclDropdown(List<UiIpAclPolicy> list) {
		_ipAclDropdown = list;
	}
	
	public String getAcl() {
		return _acl;
	}
	public void setAcl(String value) {
		_acl = value;
	}
	public List<String> getAclDropdown() {
		return _aclDropdown;
	}
	public void setAclDropdown(List<String> list) {
		_aclDropdown = list;
	}
	
	public String getXacmlPolicy() {
		return _xacmlPolicy;
	}
	public void setXacmlPolicy(String value) {
		_xacmlPolicy = value;
	}
	public List<Pair<String, String>> getXacmlPolicyDropdown() {
		return _xacmlPolicyDropdown;
	}
	public void setXacmlPolicyDropdown(List<Pair<String, String>> list) {
		_xacmlPolicyDropdown = list;
	}
	
	public String getRedirectPolicy() {
		return _redirectPolicy;
	}
	public void setRedirectPolicy(String value) {
		_redirectPolicy = value;
	}
	public List<Pair<String, String>> getRedirectPolicyDropdown() {
		return _redirectPolicyDropdown;
	}
	public void setRedirectPolicyDropdown(List<Pair<String, String>> list) {
		_redirectPolicyDropdown = list;
	}
	
	public String getErrorTemplate() {
		return _errorTemplate;
	}
	public void setErrorTemplate(String value) {
		_errorTemplate = value;
	}
	public List<String> getErrorTemplateDropdown() {
		return _errorTemplateDropdown;
	}
	public void setErrorTemplateDropdown(List<String> list) {
		_errorTemplateDropdown = list;
	}
	
	public boolean isUseAltLocation() {
		return _useAltLocation;
	}
	public void setUseAltLocation(boolean value) {
		_useAltLocation = value;
	}
	public String getAltHost() {
		return _altHost;
	}
	public void setAltHost(String value) {
		this._altHost = value;
	}
	public String getAltPort() {
		return _altPort;
	}
	public void setAltPort(String value) {
		this._altPort = value;
	}
	public String getAltProtocol() {
		return _altProtocol;
	}
	public void setAltProtocol(String value) {
		this._altProtocol = value;
	}
	/**
	 * Not backed by a field: it returns FSVirtualDirectoryNode.ALLOWED_PROTOCOLS directly, so
	 * every form shows the same protocol set, and the set is not copied.
	 */
	public Set<String> getProtocolsDropdown() {
		return FSVirtualDirectoryNode.ALLOWED_PROTOCOLS;
	}
	
	public boolean isSendToRemote() {
		return _sendToRemote;
	}
	public void setSendToRemote(boolean value) {
		this._sendToRemote = value;
	}
	
	public boolean isEnabled() {
		return _enabled;
	}
	public void setEnabled(boolean value) {
		_enabled = value;
	}
	
	/**
	 * From here through the request filter accessors, the getters and setters are final, so
	 * subclasses cannot override them, unlike the accessors above.
	 */
	public final boolean isDiscardResponse() {
		return _discardResponse;
	}
	public final void setDiscardResponse(boolean value) {
		_discardResponse = value;
	}
	
	public final String getVirtualHost() {
		return _virtualHost;
	}
	public final void setVirtualHost(String value) {
		this._virtualHost = value;
	}
	
	public final boolean isEnableVirtualHostRegExp() {
		return _enableVirtualHostRegExp;
	}
	public final void setEnableVirtualHostRegExp(boolean value) {
		_enableVirtualHostRegExp = value;
	}
	/**
	 * Returns the static shared list, so a change made through this reference would show in every
	 * form instance.
	 */
	public final List<Pair<Boolean, String>> getUseListenerAuthDropdown() {
		return USE_LISTENER_AUTH_DROPDOWN;
	}
	
	public final boolean isUseListenerAuth() {
		return _useListenerAuth;
	}
	public final void setUseListenerAuth(boolean value) {
		_useListenerAuth = value;
	}
	
	public final boolean isUseBasicAuth() {
		return _useBasicAuth;
	}
	public final void setUseBasicAuth(boolean value) {
		_useBasicAuth = value;
	}
	
	public final boolean isUseDigestAuth() {
		return _useDigestAuth;
	}
	public final void setUseDigestAuth(boolean value) {
		_useDigestAuth = value;
	}
	
	public final boolean isUseCookieAuth() {
		return _useCookieAuth;
	}
	public final void setUseCookieAuth(boolean value) {
		_useCookieAuth = value;
	}
	
	public final boolean isUseFormAuth() {
		return _useFormAuth;
	}
	public final void setUseFormAuth(boolean value) {
		_useFormAuth = value;
	}
	
	public final boolean isUseKerberosAuth() {
		return _useKerberosAuth;
	}

	public final void setUseKerberosAuth(boolean value) {
		_useKerberosAuth = value;
	}
	
	public final String getUsernameParameter() {
		return _usernameParameter;
	}
	public final void setUsernameParameter(String value) {
		_usernameParameter = value;
	}
	
	public final String getPasswordParameter() {
		return _passwordParameter;
	}
	public final void setPasswordParameter(String value) {
		_passwordParameter = value;
	}
	
	/**
	 * Because the field starts as an empty string and reset does not clear it, this returns ""
	 * rather than null when no realm was ever set.
	 */
	public final String getPasswordAuthRealm() {
		return _passwordAuthRealm;
	}
	public final void setPasswordAuthRealm(String value) {
		_passwordAuthRealm = value;
	}
	
	public final boolean isRequireAuth() {
		return _requireAuth;
	}
	public final void setRequireAuth(boolean value) {
		_requireAuth = value;
	}
	
	public void setHostHeader(String value) {
		_hostHeader = value;
	}
	public String getHostHeader() {
		return _hostHeader;
	}
	
	public final Collection<Pair<String, String>> getTaskListGroupDropdown() {
		return _taskListGroupDropdown;
	}
	public final void setTaskListGroupDropdown(Collection<Pair<String, String>> list) {
		_taskListGroupDropdown = list;
	}
	
	public final int getNodeType() {
		return _nodeType;
	}
	public final void setNodeType(int value) {
		_nodeType = value;
	}
	
	public final String getRequestFilterPolicy() {
		return _requestFilterPolicy;
	}
	public final void setRequestFilterPolicy(String value) {
		_requestFilterPolicy = value;
	}
	public final List<UiRequestFilterPolicy> getRequestFilterPoliciesDropdown() {
		return _requestFilterPoliciesDropdown;
	}
	public final void setRequestFilterPoliciesDropdown(List<UiRequestFilterPolicy> list) {
		_requestFilterPoliciesDropdown = list;
	}
	
	public String getRequestProcess() {
		return _requestProcess;
	}
	public void setRequestProcess(String value) {
		_requestProcess = value;
	}
	public String getResponseProcess() {
		return _responseProcess;
	}
	public void setResponseProcess(String value) {
		_responseProcess = value;
	}
	
	public String getRequestProcessType() {
		return _requestProcessType;
	}
	public void setRequestProcessType(String value) {
		_requestProcessType = value;
	}
	
	public String getResponseProcessType() {
		return _responseProcessType;
	}
	public void setResponseProcessType(String value) {
		_responseProcessType = value;
	}
	
	public String getGoogleAnalyticPolicy() {
		return _googleAnalyticPolicy;
	}
	
	public void setGoogleAnalyticPolicy(String value) {
		_googleAnalyticPolicy = value;
	}
	
	/**
	 * The property name googleAnalyticPoliciesDropdown comes from this setter and its getter, not
	 * from the field name _gaPoliciesDropdown, so pages must bind to the accessor names.
	 */
	public void setGoogleAnalyticPoliciesDropdown(List<Pair<String, String>> list) {
		_gaPoliciesDropdown = list;
	}
	
	public List<Pair<String, String>> getGoogleAnalyticPoliciesDropdown() {
		return _gaPoliciesDropdown;
	}
	
	public boolean isMetadata() {
		return _metadata;
	}
	public void setMetadata(boolean value) {
		this._metadata = value;
	}
	
	public String getSamlMetadataProcess() {
		return _samlMetadataProcess;
	}
	public void setSamlMetadataProcess(String value) {
		_samlMetadataProcess = value;
	}
	
	public String getSamlMetadataProcessType() {
		return _samlMetadataProcessType;
	}
	public void setSamlMetadataProcessType(String value) {
		_samlMetadataProcessType = value;
	}
	
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Runs the base class reset first, so the defaults set below take effect after it.
		super.reset(mapping, request);
		
		_useAltLocation = false;
		// The alternate location fields become empty strings rather than null, so the page shows
		// empty inputs after a reset.
		_altHost = "";
		_altPort = "";
		_altProtocol = "";
		_sendToRemote = false;
		_enabled = false;
		_discardResponse = false;
		// The only flag reset to true: a request that carries no useListenerAuth value leaves
		// listener auth selected. If the value true is submitted, the result is the same.
		_useListenerAuth = true;
		_useBasicAuth = false;
		_useDigestAuth = false;
		_useCookieAuth = false;
		_useFormAuth = false;
		_useKerberosAuth = false;
		_requireAuth = false;
		_enableVirtualHostRegExp = false;
		_virtualPathCaseInsensitive = false;
	}


	/**
	 * One entry of the listener policy dropdown. Name, display name, uri and link can be changed
	 * through setters. The two ACL support flags are fixed by the constructor, so the page can
	 * read for each listener whether IP and host ACL selection applies.
	 */
	public static class Listener {
		private String _name;
		private String _displayName;
		private String _uri;
		private String _linkUrl;
		/**
		 * Cache field only: getUriList overwrites it on every call and never reads it, so it holds
		 * the result of the last split.
		 */
		private List<String> _uriList;

		/**
		 * Final and without setters, so the support flags given to the constructor hold for the
		 * life of the entry.
		 */
		private final boolean _supportIpAcl;
		private final boolean _supportHostAcl;

		/**
		 * The constructor leaves _uriList null; it is filled only when getUriList is first called.
		 */
		public Listener(String name, String displayName, String uri, String linkUrl, boolean supportIpAcl, boolean supportHostAcl) {
			_name = name;
			_displayName = displayName;
			_uri = uri;
			_linkUrl = linkUrl;

			_supportIpAcl = supportIpAcl;
			_supportHostAcl = supportHostAcl;
		}

		public String getName() {
			return _name;
		}
		public void setName(String value) {
			_name = value;
		}
		
		public String getDisplayName() {
			return _displayName;
		}
		public void setDisplayName(String value) {
			_displayName = value;
		}
		
		public String getUri() {
			return _uri;
		}
		public void setUri(String value) {
			_uri = value;
		}
		
		public String getLinkUrl() {
			return _linkUrl;
		}
		public void setLinkUrl(String value) {
			_linkUrl = value;
		}
		
		public boolean isSupportIpAcl() {
			return _supportIpAcl;
		}
		public boolean isSupportHostAcl() {
			return _supportHostAcl;
		}
		
		public List<String> getUriList() {
			// Rebuilds the list from the current _uri on each call, using the characters "\n\r" as
			// the separator argument. So a setUri made after an earlier call is reflected the next
			// time, and the page gets one element per piece of the stored uri text.
			_uriList = StringUtils.splitToList(_uri, "\n\r");
			return _uriList;
		}
	}

	/**
	 * One entry of the remote policy dropdown. Unlike Listener, every field has a setter, and
	 * there is no derived list.
	 */
	public static class Remote {
		private String _name;
		private String _displayName;
		private String _uri;
		/**
		 * Stored and returned unchanged; the form does not read it or combine it with the
		 * form-level process fields.
		 */
		private String _processResponse;
		private String _linkUrl;

		/**
		 * Arguments are stored in the order given; since displayName and uri are both strings,
		 * swapping them at a call site would compile without complaint.
		 */
		public Remote(String name, String displayName, String uri, String processResponse, String linkUrl) {
			_name = name;
			_displayName = displayName;
			_uri = uri;
			_processResponse = processResponse;
			_linkUrl = linkUrl;
		}

		public String getName() {
			return _name;
		}
		public void setName(String value) {
			_name = value;
		}
		
		public String getDisplayName() {
			return _displayName;
		}
		public void setDisplayName(String value) {
			this._displayName = value;
		}
		
		public String getUri() {
			return _uri;
		}
		/**
		 * Returns nothing derived: unlike Listener.getUriList, there is no splitting for remotes,
		 * so getUri gives back the uri string exactly as stored.
		 */
		public void setUri(String value) {
			_uri = value;
		}
		
		public String getProcessResponse() {
			return _processResponse;
		}
		public void setProcessResponse(String value) {
			_processResponse = value;
		}
		
		public String getLinkUrl() {
			return _linkUrl;
		}
		/**
		 * Like the other setters, it stores the value as given, null included, with no check.
		 */
		public void setLinkUrl(String value) {
			_linkUrl = value;
		}
	}
}

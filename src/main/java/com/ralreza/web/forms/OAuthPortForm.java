/*
 * Carries the fields of the OAuth port edit page: identifiers, names and description, the chosen
 * listener, virtual host and path matching, authentication choices, ACLs, redirect policy, error
 * template and googleAnalyticPolicy. Most dropdown lists are not built here; the code preparing
 * the page must set them through their setters, or their getters return null. The host ACL list is
 * instead fetched once when the form is created, and the listener-auth list is a static constant
 * shared by every instance. reset restores the boolean defaults before Struts copies request
 * values in, and Listener is the entry type of the listener dropdown.
 */
package com.ralreza.web.forms;

import com.ralreza.server.listener.HostAclPolicy;
import com.ralreza.util.Pair;
import com.ralreza.web.FormUtils;
import com.ralreza.web.uiobjects.UiIpAclPolicy;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public final class OAuthPortForm extends ActionForm {
	private static final long serialVersionUID = 1L;
	/**
	 * Static and filled in the static block below, so every form hands out the very same list
	 * object; changing it through getUseListenerAuthDropdown changes the choices for all forms.
	 */
	private static final List<Pair<Boolean, String>> USE_LISTENER_AUTH_DROPDOWN = new ArrayList<Pair<Boolean, String>>();
	private Integer _id;
	private Integer _policyId;
	private String _policyName;
	private String _portName;
	private String _description;
	private String _listenerPolicy;
	/**
	 * Entries are the nested Listener type rather than pairs like the other dropdowns.
	 */
	private List<Listener> _listenerPolicyDropdown;
	private boolean _enableVirtualHostRegExp;
	private String _virtualHost;
	private boolean _virtualPathCaseInsensitive;
	private String _virtualPath;
	private String _virtualURI;
	private String _filterExpression;
	private boolean _useListenerAuth;
	private boolean _useBasicAuth;
	private boolean _useDigestAuth;
	private boolean _useCookieAuth;
	private boolean _useFormAuth;
	private boolean _useKerberosAuth;
	private String _usernameParameter;
	private String _passwordParameter;
	/**
	 * Starts as the empty string rather than null, unlike the other text fields; reset leaves it
	 * alone and the setter stores whatever it is given, including null.
	 */
	private String _passwordAuthRealm = "";
	private boolean _requireAuth;
	private String _ipAcl;
	private String _hostAcl;
	/**
	 * Loaded from FormUtils once per form instance at construction and never replaced, since there
	 * is no setter.
	 */
	private final List<HostAclPolicy> _hostAclDropdown = FormUtils.getHostAclDropdown();
	private String _acl;
	private List<UiIpAclPolicy> _ipAclDropdown;
	private List<String> _aclDropdown;
	private String _redirectPolicy;
	private List<Pair<String, String>> _redirectPolicyDropdown;
	private String _errorTemplate;
	private List<String> _errorTemplateDropdown;
	private boolean _enabled;
	private List<Pair<String, String>> _googleAnalyticPoliciesDropdown;
	private String _googleAnalyticPolicy;

	static {
		// List order is display order: TRUE for listener authentication comes first, FALSE second,
		// each Boolean matching the type of useListenerAuth.
		USE_LISTENER_AUTH_DROPDOWN.add(new Pair<Boolean, String>(Boolean.TRUE,
				"oauthPort.passwordAuth.listener"));
		USE_LISTENER_AUTH_DROPDOWN.add(new Pair<Boolean, String>(Boolean.FALSE,
				"oauthPort.passwordAuth.virDir"));
	}

	public Integer getId() {
		return _id;
	}

	public void setId(Integer id) {
		_id = id;
	}

	/**
	 * The bean property is named oauthPolicyId although the field is _policyId, so pages and
	 * request parameters must use oauthPolicyId for Struts to reach this getter and setter.
	 */
	public Integer getOauthPolicyId() {
		return _policyId;
	}

	public void setOauthPolicyId(Integer pid) {
		_policyId = pid;
	}

	public String getPolicyName() {
		return _policyName;
	}

	public void setPolicyName(String policyName) {
		_policyName = policyName;
	}

	public String getPortName() {
		return _portName;
	}

	public void setPortName(String portName) {
		_portName = portName;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String description) {
		_description = description;
	}

	public String getListenerPolicy() {
		return _listenerPolicy;
	}

	public void setListenerPolicy(String listenerPolicy) {
		_listenerPolicy = listenerPolicy;
	}

	/**
	 * Null until the preparing code calls setListenerPolicyDropdown; the form never fills it
	 * itself.
	 */
	public List<Listener> getListenerPolicyDropdown() {
		return _listenerPolicyDropdown;
	}

	public void setListenerPolicyDropdown(List<Listener> listenerPolicyDropdown) {
		_listenerPolicyDropdown = listenerPolicyDropdown;
	}

	public boolean isVirtualPathCaseInsensitive() {
		return _virtualPathCaseInsensitive;
	}

	public void setVirtualPathCaseInsensitive(boolean vpci) {
		_virtualPathCaseInsensitive = vpci;
	}

	public String getVirtualPath() {
		return _virtualPath;
	}

	public void setVirtualPath(String vp) {
		_virtualPath = vp;
	}

	public String getVirtualURI() {
		return _virtualURI;
	}

	public void setVirtualURI(String virtualURI) {
		_virtualURI = virtualURI;
	}

	public String getFilterExpression() {
		return _filterExpression;
	}

	public void setFilterExpression(String fe) {
		_filterExpression = fe;
	}

	/**
	 * Returns the list captured at construction, so policies added later appear only in a newly
	 * created form.
	 */
	public List<HostAclPolicy> getHostAclDropdown() {
		return _hostAclDropdown;
	}

	public String getHostAcl() {
		return _hostAcl;
	}

	public void setHostAcl(String hostAcl) {
		_hostAcl = hostAcl;
	}

	public String getIpAcl() {
		return _ipAcl;
	}

	public void setIpAcl(String ipAcl) {
		_ipAcl = ipAcl;
	}

	public List<UiIpAclPolicy> getIpAclDropdown() {
		return _ipAclDropdown;
	}

	public void setIpAclDropdown(List<UiIpAclPolicy> ipAclDropdown) {
		_ipAclDropdown = ipAclDropdown;
	}

	public String getAcl() {
		return _acl;
	}

	public void setAcl(String acl) {
		_acl = acl;
	}

	public List<String> getAclDropdown() {
		return _aclDropdown;
	}

	public void setAclDropdown(List<String> aclDropdown) {
		_aclDropdown = aclDropdown;
	}

	public String getRedirectPolicy() {
		return _redirectPolicy;
	}

	public void setRedirectPolicy(String redirectPolicy) {
		_redirectPolicy = redirectPolicy;
	}

	public List<Pair<String, String>> getRedirectPolicyDropdown() {
		return _redirectPolicyDropdown;
	}

	public void setRedirectPolicyDropdown(List<Pair<String, String>> redirectPolicyDropdown) {
		_redirectPolicyDropdown = redirectPolicyDropdown;
	}

	public String getErrorTemplate() {
		return _errorTemplate;
	}

	public void setErrorTemplate(String errorTemplate) {
		_errorTemplate = errorTemplate;
	}

	public List<String> getErrorTemplateDropdown() {
		return _errorTemplateDropdown;
	}

	public void setErrorTemplateDropdown(List<String> errorTemplateDropdown) {
		_errorTemplateDropdown = errorTemplateDropdown;
	}

	public boolean isEnabled() {
		return _enabled;
	}

	public void setEnabled(boolean enabled) {
		_enabled = enabled;
	}

	public String getVirtualHost() {
		return _virtualHost;
	}

	public void setVirtualHost(String virtualHost) {
		_virtualHost = virtualHost;
	}

	/**
	 * Returns the shared static list itself, not a copy.
	 */
	public List<Pair<Boolean, String>> getUseListenerAuthDropdown() {
		return USE_LISTENER_AUTH_DROPDOWN;
	}

	public boolean isUseListenerAuth() {
		return _useListenerAuth;
	}

	public void setUseListenerAuth(boolean useListenerAuth) {
		_useListenerAuth = useListenerAuth;
	}

	public boolean isUseBasicAuth() {
		return _useBasicAuth;
	}

	public void setUseBasicAuth(boolean ual) {
		_useBasicAuth = ual;
	}

	public boolean isUseDigestAuth() {
		return _useDigestAuth;
	}

	public void setUseDigestAuth(boolean uda) {
		_useDigestAuth = uda;
	}

	public boolean isUseCookieAuth() {
		return _useCookieAuth;
	}

	public void setUseCookieAuth(boolean ua) {
		_useCookieAuth = ua;
	}

	public boolean isUseFormAuth() {
		return _useFormAuth;
	}

	public void setUseFormAuth(boolean val) {
		_useFormAuth = val;
	}

	public boolean isUseKerberosAuth() {
		return _useKerberosAuth;
	}

	public void setUseKerberosAuth(boolean val) {
		_useKerberosAuth = val;
	}

	public String getUsernameParameter() {
		return _usernameParameter;
	}

	public void setUsernameParameter(String val) {
		_usernameParameter = val;
	}

	public String getPasswordParameter() {
		return _passwordParameter;
	}

	public void setPasswordParameter(String val) {
		_passwordParameter = val;
	}

	public String getPasswordAuthRealm() {
		return _passwordAuthRealm;
	}

	public void setPasswordAuthRealm(String realm) {
		_passwordAuthRealm = realm;
	}

	public boolean isRequireAuth() {
		return _requireAuth;
	}

	public void setRequireAuth(boolean ra) {
		_requireAuth = ra;
	}

	public boolean isEnableVirtualHostRegExp() {
		return _enableVirtualHostRegExp;
	}

	public void setEnableVirtualHostRegExp(boolean enableVirtualHostRegExp) {
		_enableVirtualHostRegExp = enableVirtualHostRegExp;
	}

	public void setGoogleAnalyticPolicy(String value) {
		_googleAnalyticPolicy = value;
	}

	public String getGoogleAnalyticPolicy() {
		return _googleAnalyticPolicy;
	}

	public final List<Pair<String, String>> getGoogleAnalyticPoliciesDropdown() {
		return _googleAnalyticPoliciesDropdown;
	}

	public void setGoogleAnalyticPoliciesDropdown(List<Pair<String, String>> googleAnalyticPoliciesDropdown) {
		_googleAnalyticPoliciesDropdown = googleAnalyticPoliciesDropdown;
	}

	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Struts calls reset before copying request parameters into the form, and an unchecked
		// checkbox sends no parameter, so without these assignments a flag would keep its previous
		// value. For example, if basic auth was on and the user clears its box, reset sets
		// _useBasicAuth to false and nothing in the request turns it back on. Text fields and
		// dropdown lists are left alone because the request or other code overwrites them.
		super.reset(mapping, request);
		_enabled = false;
		// Unlike the other flags, listener authentication falls back to true when the request
		// carries no value for it.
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
	 * Mutable holder for one listener dropdown entry: an internal name, a display name, its URI
	 * and a link URL, all stored as given.
	 */
	public static final class Listener {
		private String _name;
		private String _displayName;
		private String _uri;
		private String _linkUrl;

		public Listener(String name, String displayName, String uri, String linkUrl) {
			_name = name;
			_displayName = displayName;
			_uri = uri;
			_linkUrl = linkUrl;
		}

		public String getName() {
			return _name;
		}

		public void setName(String name) {
			_name = name;
		}

		public String getDisplayName() {
			return _displayName;
		}

		public void setDisplayName(String displayName) {
			_displayName = displayName;
		}

		public String getUri() {
			return _uri;
		}

		public void setUri(String uri) {
			_uri = uri;
		}

		public String getLinkUrl() {
			return _linkUrl;
		}

		public void setLinkUrl(String linkUrl) {
			_linkUrl = linkUrl;
		}
	}
}

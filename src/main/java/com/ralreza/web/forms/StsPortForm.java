/*
 * Holds the editable settings of an STS port for a Struts page: identity and naming, the listener
 * it binds to, virtual host and path matching, password-authentication flags with their parameter
 * names and realm, access-control choices, and redirect, error-template and analytics policies.
 * Callers inject most dropdown lists through setters, while the listener-auth choices are a shared
 * static list and the host ACL list is fetched once when the form is constructed. reset restores
 * the flags to defaults before request parameters are applied, which makes unticked checkboxes
 * come back false and turns listener authentication on unless the request says otherwise.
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

/**
 * Form object for a stsPort object.
 */
public class StsPortForm extends ActionForm {

    private static final long serialVersionUID = 1L;

    /**
     * Shared two-entry list built in the static block, offering listener authentication or
     * virtual-directory authentication as a boolean choice.
     */
    private static final List<Pair<Boolean, String>> USE_LISTENER_AUTH_DROPDOWN;

    private Integer _id;
    private Integer _stsPolicyID;
    private String _policyName;
    private String _portName;
    private String _description;
    private String _listenerPolicy;
    private List<Listener> _listenerPolicyDropdown;
    private boolean _enableVirtualHostRegExp;
    private String _virtualHost;
    private boolean _virtualPathCaseInsensitive;
    private String _virtualPath;
    private String _virtualURI;
    private String _filterExpression;
    /**
     * Has a matching two-option dropdown in USE_LISTENER_AUTH_DROPDOWN, and reset sets it to true
     * rather than false.
     */
    private boolean _useListenerAuth;
    /**
     * This flag and the next four are reset to false and become true only when the request carries
     * them.
     */
    private boolean _useBasicAuth;
    private boolean _useDigestAuth;
    private boolean _useCookieAuth;
    private boolean _useFormAuth;
    private boolean _useKerberosAuth;
    private String _usernameParameter;
    private String _passwordParameter;
    /**
     * Starts non-null, so getPasswordAuthRealm returns a string even before any setter has run.
     */
    private String _passwordAuthRealm = "";
    private boolean _requireAuth;

    private String _ipAcl;
    private String _hostAcl;
    /**
     * Filled once per instance when the form is constructed, by FormUtils.getHostAclDropdown; it
     * has no setter, unlike the other dropdowns, which callers must supply.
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
        // The insertion order sets the display order: TRUE for the listener option first, then
        // FALSE for the virtual-directory option. Each Pair holds the submitted value and a
        // message key for its label.
        List<Pair<Boolean, String>> list = new ArrayList<>();
        list.add(new Pair<>(Boolean.TRUE, "stsPort.passwordAuth.listener"));
        list.add(new Pair<>(Boolean.FALSE, "stsPort.passwordAuth.virDir"));
        USE_LISTENER_AUTH_DROPDOWN = list;
    }

    public Integer getId() {
        return _id;
    }

    public void setId(Integer id) {
        _id = id;
    }

    public Integer getStsPolicyID() {
        return _stsPolicyID;
    }

    /**
     * Struts binds this property by the setter's name, stsPolicyID, so the parameter name has no
     * effect on binding.
     */
    public void setStsPolicyID(Integer protocolPolicyID) {
        this._stsPolicyID = protocolPolicyID;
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
     * Elements are Listener entries, each carrying a name, display name, URI and link URL.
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

    public void setVirtualPathCaseInsensitive(boolean virtualPathCaseInsensitive) {
        this._virtualPathCaseInsensitive = virtualPathCaseInsensitive;
    }

    public String getVirtualPath() {
        return _virtualPath;
    }

    public void setVirtualPath(String virtualPath) {
        _virtualPath = virtualPath;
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

    public void setFilterExpression(String filterExpression) {
        _filterExpression = filterExpression;
    }

    /**
     * Returns the instance's own list; the field is final, but nothing here stops its contents
     * from being changed.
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

    /**
     * This accessor and the authentication accessors after it are final, so subclasses cannot
     * override these properties.
     */
    public final String getVirtualHost() {
        return _virtualHost;
    }

    public final void setVirtualHost(String virtualHost) {
        _virtualHost = virtualHost;
    }

    /**
     * Returns the shared static list, the same object for every instance, so changing it would
     * change the dropdown for every form.
     */
    public final List<Pair<Boolean, String>> getUseListenerAuthDropdown() {
        return USE_LISTENER_AUTH_DROPDOWN;
    }

    /**
     * The value lines up with the Boolean keys in USE_LISTENER_AUTH_DROPDOWN: true picks the
     * listener entry, false the virtual-directory entry.
     */
    public final boolean isUseListenerAuth() {
        return _useListenerAuth;
    }

    public final void setUseListenerAuth(boolean useListenerAuth) {
        _useListenerAuth = useListenerAuth;
    }

    public final boolean isUseBasicAuth() {
        return _useBasicAuth;
    }

    public final void setUseBasicAuth(boolean useBasicAuth) {
        _useBasicAuth = useBasicAuth;
    }

    public final boolean isUseDigestAuth() {
        return _useDigestAuth;
    }

    public final void setUseDigestAuth(boolean useDigestAuth) {
        _useDigestAuth = useDigestAuth;
    }

    public final boolean isUseCookieAuth() {
        return _useCookieAuth;
    }

    public final void setUseCookieAuth(boolean useCookieAuth) {
        _useCookieAuth = useCookieAuth;
    }

    public final boolean isUseFormAuth() {
        return _useFormAuth;
    }

    public final void setUseFormAuth(boolean useFormAuth) {
        _useFormAuth = useFormAuth;
    }

    public final boolean isUseKerberosAuth() {
        return _useKerberosAuth;
    }

    public final void setUseKerberosAuth(boolean useKerberosAuth) {
        _useKerberosAuth = useKerberosAuth;
    }

    public final String getUsernameParameter() {
        return _usernameParameter;
    }

    public final void setUsernameParameter(String usernameParameter) {
        _usernameParameter = usernameParameter;
    }

    public final String getPasswordParameter() {
        return _passwordParameter;
    }

    public final void setPasswordParameter(String passwordParameter) {
        _passwordParameter = passwordParameter;
    }

    public final String getPasswordAuthRealm() {
        return _passwordAuthRealm;
    }

    public final void setPasswordAuthRealm(String passwordAuthRealm) {
        _passwordAuthRealm = passwordAuthRealm;
    }

    public final boolean isRequireAuth() {
        return _requireAuth;
    }

    public final void setRequireAuth(boolean requireAuth) {
        _requireAuth = requireAuth;
    }

    public final boolean isEnableVirtualHostRegExp() {
        return _enableVirtualHostRegExp;
    }

    public final void setEnableVirtualHostRegExp(boolean enableVirtualHostRegExp) {
        this._enableVirtualHostRegExp = enableVirtualHostRegExp;
    }

    public void setGoogleAnalyticPolicy(String googleAnalyticPolicy) {
        this._googleAnalyticPolicy = googleAnalyticPolicy;
    }

    public String getGoogleAnalyticPolicy() {
        return _googleAnalyticPolicy;
    }

    public final List<Pair<String, String>> getGoogleAnalyticPoliciesDropdown() {
        return _googleAnalyticPoliciesDropdown;
    }

    public void setGoogleAnalyticPoliciesDropdown(List<Pair<String, String>> googleAnalyticPoliciesDropdown) {
        this._googleAnalyticPoliciesDropdown = googleAnalyticPoliciesDropdown;
    }

    /**
     * Struts calls reset before copying request parameters in. Checkbox flags are cleared because
     * unticked boxes send nothing, while _useListenerAuth is set to true, so a request without
     * that value leaves listener authentication selected. String fields and dropdown lists are not
     * touched here.
     */
    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        super.reset(mapping, request);
        _enabled = false;
        _useListenerAuth = true;
        _useBasicAuth = false;
        _useDigestAuth = false;
        _useCookieAuth = false;
        _useFormAuth = false;
        _useKerberosAuth = false;
        _requireAuth = false;
        _enableVirtualHostRegExp = false;
    }

    /**
     * Static nested value holder used as a listener dropdown element; the constructor sets all
     * four fields, and the setters allow them to be changed later.
     */
    public static class Listener {
        private String _name;
        private String _displayName;
        private String _uri;
        private String _linkUrl;

        /**
         * Takes its arguments in the order name, displayName, uri, linkUrl; since all four are
         * strings, the compiler cannot catch arguments passed in the wrong order.
         */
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
            this._name = name;
        }

        public String getDisplayName() {
            return _displayName;
        }

        public void setDisplayName(String displayName) {
            this._displayName = displayName;
        }

        public String getUri() {
            return _uri;
        }

        public void setUri(String uri) {
            this._uri = uri;
        }

        public String getLinkUrl() {
            return _linkUrl;
        }

        public void setLinkUrl(String linkUrl) {
            this._linkUrl = linkUrl;
        }
    }
}

/*
 * Holds the state of a web form that configures one WSDL port. This covers its identifiers, the
 * chosen service and port, listener and remote routing, virtual path and host matching,
 * authentication switches, access-control and other policy choices, and the option lists behind
 * each dropdown. Struts copies selected values from request parameters into the form through the
 * setters. The calling code supplies the dropdown lists and the remote maps before the page
 * renders. The reset method puts the checkbox flags and the alternate location fields into a known
 * state before each population, and the nested Listener and Remote classes describe the entries
 * offered for selection.
 */
package com.ralreza.web.forms;

import com.ralreza.license.Feature;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.listener.HostAclPolicy;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.util.Pair;
import com.ralreza.web.FormUtils;
import com.ralreza.web.uiobjects.UiFSWsdlProjectNode;
import com.ralreza.web.uiobjects.UiIpAclPolicy;
import com.ralreza.web.uiobjects.UiRequestFilterPolicy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * As a Struts ActionForm, an instance is filled by matching request parameter names to its
 * JavaBean properties. Every value here is therefore exposed as a getter and setter pair, with
 * boolean getters named is rather than get, and renaming an accessor changes the parameter name
 * the page must send.
 */
public class WsdlPortForm extends ActionForm {

    /**
     * ActionForm is serializable, so a fixed version id keeps a stored instance readable after
     * compatible recompiles of this class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Options for choosing where password authentication settings come from. Each pair joins the
     * boolean later stored in _useListenerAuth with a key string used as its label. The static
     * block fills the list once, and every instance shares it.
     */
    private static final List<Pair<Boolean, String>> USE_LISTENER_AUTH_DROPDOWN = new ArrayList<Pair<Boolean, String>>();

    /**
     * Both ids are boxed Integer rather than int, so they stay null until a setter or request
     * parameter supplies a value.
     */
    private Integer _id;
    private Integer _wsdlPolicyID;
    private UiFSWsdlProjectNode _uiFSWsdlProjectNode;
    private String _webServiceType;
    private String _policyName;
    private String _serviceName;
    private String _portName;
    private String _listenerPolicy;
    /**
     * Not initialised and never filled by this class, so it is null until the caller sets it.
     */
    private List<Listener> _listenerPolicyDropdown;
    private boolean _virtualPathCaseInsensitive;

    private String _virtualPath;
    private String _virtualURI;
    /**
     * The filter and replace expressions are held as plain strings, and no validate override
     * checks them here, so any syntax checking must happen where they are applied.
     */
    private String _filterExpression;
    private String _replaceExpression;
    /**
     * The four string maps start as empty TreeMaps, so their getters return an empty map rather
     * than null and iterate in ascending key order. A setter replaces the whole map, and after
     * that the ordering depends on the map passed in.
     */
    private Map<String, String> _urlMinusPeriodsMap = new TreeMap<String, String>();
    private Map<String, String> _remotePolicyMap = new TreeMap<String, String>();
    private Map<String, String> _remotePathMap = new TreeMap<String, String>();
    private Map<String, String> _hostHeaderMap = new TreeMap<String, String>();
    /**
     * Groups Remote entries under a string key, with each key mapping to its own list; like the
     * other maps it starts empty and sorted by key.
     */
    private Map<String, List<Remote>> _remotePolicyDropdownMap = new TreeMap<String, List<Remote>>();

    private boolean _enableVirtualHostRegExp;
    private String _virtualHost;
    /**
     * Unlike the other authentication flags, reset sets this one to true, so it ends false only
     * when the request explicitly sends false.
     */
    private boolean _useListenerAuth;
    private boolean _useBasicAuth;
    private boolean _useDigestAuth;
    private boolean _useCookieAuth;
    private boolean _useFormAuth;
    private boolean _useKerberosAuth;
    private String _usernameParameter;
    private String _passwordParameter;
    private String _passwordAuthRealm = "";
    private boolean _requireAuth;

    private String _hostAcl;
    /**
     * Built once per instance by FormUtils when the form is constructed. It has no setter, so
     * unlike the other dropdowns neither the caller nor request population can replace it.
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
    private boolean _accessWsdl;
    private String _errorTemplate;
    private List<String> _errorTemplateDropdown;
    private boolean _useAltLocation;
    private String _altProtocol;
    private String _altHost;
    private String _altPort;
    private boolean _showAllRemote;
    private boolean _sendToRemote;
    private String _requestFilterPolicy;
    private List<UiRequestFilterPolicy> _requestFilterPoliciesDropdown;
    private String _wsrmPolicy;
    /**
     * Typed as a Collection rather than a List, so callers may pass any collection, and the
     * display order follows that collection's iteration order.
     */
    private Collection<Pair<String, String>> _wsrmDropdown;
    private String _googleAnalyticPolicy;
    private List<Pair<String, String>> _gaPoliciesDropdown;

    /**
     * Runs once when the class loads, before any instance exists, so both entries are in place by
     * the first call to getUseListenerAuthDropdown. The TRUE entry is added first, so it is listed
     * first.
     */
    static
    {
        USE_LISTENER_AUTH_DROPDOWN.add(new Pair<Boolean, String>(Boolean.TRUE,
                "wsdlPort.passwordAuth.listener"));
        USE_LISTENER_AUTH_DROPDOWN.add(new Pair<Boolean, String>(Boolean.FALSE,
                "wsdlPort.passwordAuth.virDir"));
    }

    public boolean isAccessWsdl()
    {
        return _accessWsdl;
    }

    public void setAccessWsdl(boolean accessWsdl)
    {
        this._accessWsdl = accessWsdl;
    }

    public Integer getId()
    {
        return _id;
    }

    public void setId(Integer id)
    {
        this._id = id;
    }

    public Integer getWsdlPolicyID()
    {
        return _wsdlPolicyID;
    }

    public void setWsdlPolicyID(Integer wsdlPolicyID)
    {
        this._wsdlPolicyID = wsdlPolicyID;
    }

    /**
     * Accessors marked final cannot be overridden by a subclass, but Struts still reaches them
     * through ordinary JavaBean introspection.
     */
    public final UiFSWsdlProjectNode getUiFSWsdlProjectNode()
    {
        return _uiFSWsdlProjectNode;
    }

    public final void setUiFSWsdlProjectNode(UiFSWsdlProjectNode uiFSWsdlProjectNode)
    {
        _uiFSWsdlProjectNode = uiFSWsdlProjectNode;
    }

    public final String getWebServiceType()
    {
        return _webServiceType;
    }

    public final void setWebServiceType(String webServiceType)
    {
        _webServiceType = webServiceType;
    }

    public String getPolicyName()
    {
        return _policyName;
    }

    public void setPolicyName(String policyName)
    {
        this._policyName = policyName;
    }

    public String getServiceName()
    {
        return _serviceName;
    }

    public void setServiceName(String serviceName)
    {
        this._serviceName = serviceName;
    }

    public String getPortName()
    {
        return _portName;
    }

    public void setPortName(String portName)
    {
        this._portName = portName;
    }

    public String getListenerPolicy()
    {
        return _listenerPolicy;
    }

    public void setListenerPolicy(String listenerPolicy)
    {
        this._listenerPolicy = listenerPolicy;
    }

    public List<Listener> getListenerPolicyDropdown()
    {
        return _listenerPolicyDropdown;
    }

    public void setListenerPolicyDropdown(List<Listener> listenerPolicyDropdown)
    {
        this._listenerPolicyDropdown = listenerPolicyDropdown;
    }

    public Map<String, String> getUrlMinusPeriodsMap()
    {
        return _urlMinusPeriodsMap;
    }

    public void setUrlMinusPeriodsMap(Map<String, String> urlMinusPeriodsMap)
    {
        this._urlMinusPeriodsMap = urlMinusPeriodsMap;
    }

    public Map<String, String> getRemotePolicyMap()
    {
        return _remotePolicyMap;
    }

    public void setRemotePolicyMap(Map<String, String> remotePolicyMap)
    {
        this._remotePolicyMap = remotePolicyMap;
    }

    public Map<String, String> getRemotePathMap()
    {
        return _remotePathMap;
    }

    public void setRemotePathMap(Map<String, String> remotePathMap)
    {
        this._remotePathMap = remotePathMap;
    }

    public Map<String, List<Remote>> getRemotePolicyDropdownMap()
    {
        return _remotePolicyDropdownMap;
    }

    public void setRemotePolicyDropdownMap(Map<String, List<Remote>> remotePolicyDropdownMap)
    {
        this._remotePolicyDropdownMap = remotePolicyDropdownMap;
    }

    public boolean isVirtualPathCaseInsensitive()
    {
        return _virtualPathCaseInsensitive;
    }

    public void setVirtualPathCaseInsensitive(boolean virtualPathCaseInsensitive)
    {
        this._virtualPathCaseInsensitive = virtualPathCaseInsensitive;
    }

    public String getVirtualPath()
    {
        return _virtualPath;
    }

    public void setVirtualPath(String virtualPath)
    {
        this._virtualPath = virtualPath;
    }

    public String getVirtualURI()
    {
        return _virtualURI;
    }

    public void setVirtualURI(String virtualURI)
    {
        this._virtualURI = virtualURI;
    }

    public String getFilterExpression()
    {
        return _filterExpression;
    }

    public void setFilterExpression(String filterExpression)
    {
        this._filterExpression = filterExpression;
    }

    public String getReplaceExpression()
    {
        return _replaceExpression;
    }

    public void setReplaceExpression(String replaceExpression)
    {
        this._replaceExpression = replaceExpression;
    }

    public List<HostAclPolicy> getHostAclDropdown()
    {
        return _hostAclDropdown;
    }

    public String getHostAcl()
    {
        return _hostAcl;
    }

    public void setHostAcl(String hostAcl)
    {
        this._hostAcl = hostAcl;
    }

    public String getIpAcl()
    {
        return _ipAcl;
    }

    public void setIpAcl(String ipAcl)
    {
        this._ipAcl = ipAcl;
    }

    public List<UiIpAclPolicy> getIpAclDropdown()
    {
        return _ipAclDropdown;
    }

    public void setIpAclDropdown(List<UiIpAclPolicy> ipAclDropdown)
    {
        this._ipAclDropdown = ipAclDropdown;
    }

    public String getAcl()
    {
        return _acl;
    }

    public void setAcl(String acl)
    {
        this._acl = acl;
    }

    public List<String> getAclDropdown()
    {
        return _aclDropdown;
    }

    public void setAclDropdown(List<String> aclDropdown)
    {
        this._aclDropdown = aclDropdown;
    }

    public String getXacmlPolicy()
    {
        return _xacmlPolicy;
    }

    public void setXacmlPolicy(String xacmlPolicy)
    {
        this._xacmlPolicy = xacmlPolicy;
    }

    public List<Pair<String, String>> getXacmlPolicyDropdown()
    {
        return _xacmlPolicyDropdown;
    }

    public void setXacmlPolicyDropdown(List<Pair<String, String>> xacmlPolicyDropdown)
    {
        this._xacmlPolicyDropdown = xacmlPolicyDropdown;
    }

    public String getRedirectPolicy()
    {
        return _redirectPolicy;
    }

    public void setRedirectPolicy(String redirectPolicy)
    {
        this._redirectPolicy = redirectPolicy;
    }

    public List<Pair<String, String>> getRedirectPolicyDropdown()
    {
        return _redirectPolicyDropdown;
    }

    public void setRedirectPolicyDropdown(List<Pair<String, String>> redirectPolicyDropdown)
    {
        this._redirectPolicyDropdown = redirectPolicyDropdown;
    }

    public String getErrorTemplate()
    {
        return _errorTemplate;
    }

    public void setErrorTemplate(String errorTemplate)
    {
        this._errorTemplate = errorTemplate;
    }

    public List<String> getErrorTemplateDropdown()
    {
        return _errorTemplateDropdown;
    }

    public void setErrorTemplateDropdown(List<String> errorTemplateDropdown)
    {
        this._errorTemplateDropdown = errorTemplateDropdown;
    }

    public boolean isUseAltLocation()
    {
        return _useAltLocation;
    }

    public void setUseAltLocation(boolean useAltLocation)
    {
        this._useAltLocation = useAltLocation;
    }

    public String getAltHost()
    {
        return _altHost;
    }

    public void setAltHost(String altHost)
    {
        this._altHost = altHost;
    }

    public String getAltPort()
    {
        return _altPort;
    }

    public void setAltPort(String altPort)
    {
        this._altPort = altPort;
    }

    public boolean isShowAllRemote()
    {
        return _showAllRemote;
    }

    public void setShowAllRemote(boolean showAllRemote)
    {
        this._showAllRemote = showAllRemote;
    }

    public boolean isSendToRemote()
    {
        return _sendToRemote;
    }

    public void setSendToRemote(boolean sendToRemote)
    {
        this._sendToRemote = sendToRemote;
    }

    public final String getAltProtocol()
    {
        return _altProtocol;
    }

    public final void setAltProtocol(String altProtocol)
    {
        _altProtocol = altProtocol;
    }

    public final String getVirtualHost()
    {
        return _virtualHost;
    }

    public final void setVirtualHost(String virtualHost)
    {
        _virtualHost = virtualHost;
    }

    public final boolean isEnableVirtualHostRegExp()
    {
        return _enableVirtualHostRegExp;
    }

    public final void setEnableVirtualHostRegExp(boolean enableVirtualHostRegExp)
    {
        _enableVirtualHostRegExp = enableVirtualHostRegExp;
    }

    /**
     * Returns the set held by FSVirtualDirectoryNode directly rather than a set owned by this
     * form, so the protocols offered always follow that class.
     */
    public final Set<String> getProtocolsDropdown()
    {
        return FSVirtualDirectoryNode.ALLOWED_PROTOCOLS;
    }

    public final boolean isUseListenerAuth()
    {
        return _useListenerAuth;
    }

    public final void setUseListenerAuth(boolean useListenerAuth)
    {
        _useListenerAuth = useListenerAuth;
    }

    /**
     * Returns the static list itself, which is the same object for every form instance.
     */
    public final List<Pair<Boolean, String>> getUseListenerAuthDropdown()
    {
        return USE_LISTENER_AUTH_DROPDOWN;
    }

    public final boolean isUseBasicAuth()
    {
        return _useBasicAuth;
    }

    public final void setUseBasicAuth(boolean useBasicAuth)
    {
        _useBasicAuth = useBasicAuth;
    }

    public final boolean isUseDigestAuth()
    {
        return _useDigestAuth;
    }

    public final void setUseDigestAuth(boolean useDigestAuth)
    {
        _useDigestAuth = useDigestAuth;
    }

    public final boolean isUseCookieAuth()
    {
        return _useCookieAuth;
    }

    public final void setUseCookieAuth(boolean useCookieAuth)
    {
        _useCookieAuth = useCookieAuth;
    }

    public final boolean isUseFormAuth()
    {
        return _useFormAuth;
    }

    public final void setUseFormAuth(boolean useFormAuth)
    {
        _useFormAuth = useFormAuth;
    }

    public final boolean isUseKerberosAuth()
    {
        return _useKerberosAuth;
    }

    public final void setUseKerberosAuth(boolean useKerberosAuth)
    {
        _useKerberosAuth = useKerberosAuth;
    }

    public final String getUsernameParameter()
    {
        return _usernameParameter;
    }

    public final void setUsernameParameter(String usernameParameter)
    {
        _usernameParameter = usernameParameter;
    }

    public final String getPasswordParameter()
    {
        return _passwordParameter;
    }

    public final void setPasswordParameter(String passwordParameter)
    {
        _passwordParameter = passwordParameter;
    }

    public final String getPasswordAuthRealm()
    {
        return _passwordAuthRealm;
    }

    public final void setPasswordAuthRealm(String passwordAuthRealm)
    {
        _passwordAuthRealm = passwordAuthRealm;
    }

    public final boolean isRequireAuth()
    {
        return _requireAuth;
    }

    public final void setRequireAuth(boolean requireAuth)
    {
        this._requireAuth = requireAuth;
    }

    public final String getRequestFilterPolicy()
    {
        return _requestFilterPolicy;
    }

    public final void setRequestFilterPolicy(String requestFilterPolicy)
    {
        this._requestFilterPolicy = requestFilterPolicy;
    }

    public final List<UiRequestFilterPolicy> getRequestFilterPoliciesDropdown()
    {
        return _requestFilterPoliciesDropdown;
    }

    public final void setRequestFilterPoliciesDropdown(List<UiRequestFilterPolicy> requestFilterPoliciesDropdown)
    {
        this._requestFilterPoliciesDropdown = requestFilterPoliciesDropdown;
    }

    public void setWsrmPolicy(String wsrmPolicy)
    {
        _wsrmPolicy = wsrmPolicy;
    }

    public String getWsrmPolicy()
    {
        return _wsrmPolicy;
    }

    public Collection<Pair<String, String>> getWsrmDropdown()
    {
        return _wsrmDropdown;
    }

    public void setWsrmDropdown(Collection<Pair<String, String>> wsrmDropdown)
    {
        _wsrmDropdown = wsrmDropdown;
    }

    /**
     * Asks the license manager about the WSRM feature on every call. The answer is not stored in
     * the form, so it reflects the license in force at the moment of the call.
     */
    public boolean isWsrmLicensed()
    {
        return LicenseManagerFactory.getLicenseManagerInstance().supportsFeature(Feature.WSRM);
    }

    /**
     * @return the googleAnalyticPolicy
     */
    public String getGoogleAnalyticPolicy()
    {
        return _googleAnalyticPolicy;
    }

    /**
     * @param googleAnalyticPolicy
     *            the googleAnalyticPolicy to set
     */
    public void setGoogleAnalyticPolicy(String googleAnalyticPolicy)
    {
        _googleAnalyticPolicy = googleAnalyticPolicy;
    }
    
    /**
     * Resets the checkboxes and the alternate location fields to their defaults so that they are in a known state.
     * The checkboxes are only "true" if they are checked.
     * 
     * @see org.apache.struts.action.ActionForm#reset(org.apache.struts.action.ActionMapping,
     *      javax.servlet.http.HttpServletRequest)
     */
    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request)
    {
        // The base class reset runs first, and only then are the fields below given their
        // defaults.
        super.reset(mapping, request);

        // Browsers send no parameter for an unchecked checkbox, so Struts would never call a
        // setter to clear a flag. Forcing each flag false here means a flag ends up true only when
        // its box was checked in the current submission.
        _accessWsdl = false;
        _useAltLocation = false;
        // The alternate location text fields become empty strings rather than null, so after reset
        // their getters return an empty value unless the request supplies a new one.
        _altHost = "";
        _altPort = "";
        _altProtocol = "";
        _showAllRemote = false;
        _sendToRemote = false;
        // Cleared to null, so the web service type holds a value only if the current request or
        // the caller sets it again.
        _webServiceType = null;
        
        // Set true while every other flag goes false. For example, a submission carrying
        // useListenerAuth=false ends with false, while one without that parameter ends with true.
        _useListenerAuth = true;
        _useBasicAuth = false;
        _useDigestAuth = false;
        _useCookieAuth = false;
        _useFormAuth = false;
        _useKerberosAuth = false;
        _requireAuth = false;
        _enableVirtualHostRegExp = false;
        // The last field touched by reset. Other text fields such as the virtual path and host,
        // the policy choices and all dropdown lists keep their current values until a setter
        // replaces them.
        _virtualPathCaseInsensitive = false;
    }

    /**
     * Replaces the TreeMap created at construction, in the same way as the other map setters.
     */
    public void setHostHeaderMap(Map<String, String> hostHeaderMap)
    {
        _hostHeaderMap = hostHeaderMap;
    }

    public Map<String, String> getHostHeaderMap()
    {
        return _hostHeaderMap;
    }

    /**
     * The property name differs from the field name, so pages and actions must use
     * googleAnalyticPoliciesDropdown, not gaPoliciesDropdown.
     */
    public void setGoogleAnalyticPoliciesDropdown(List<Pair<String, String>> gaPoliciesDropdown)
    {
        _gaPoliciesDropdown = gaPoliciesDropdown;
    }

    public List<Pair<String, String>> getGoogleAnalyticPoliciesDropdown()
    {
        return _gaPoliciesDropdown;
    }

    /**
     * Describes one entry of the listener dropdown: an internal name, a display label, a URI and a
     * link URL. All four values come from the constructor and can be changed later through the
     * setters.
     */
    public static class Listener
    {

        private String _name;

        private String _displayName;

        private String _uri;

        private String _linkUrl;

        /**
         * Stores the arguments exactly as given, without checks, so a null argument is returned
         * unchanged by the matching getter.
         */
        public Listener(String name, String displayName, String uri, String linkUrl)
        {
            _name = name;
            _displayName = displayName;
            _uri = uri;
            _linkUrl = linkUrl;
        }

        public String getName()
        {
            return _name;
        }

        public void setName(String name)
        {
            this._name = name;
        }

        public String getDisplayName()
        {
            return _displayName;
        }

        public void setDisplayName(String displayName)
        {
            this._displayName = displayName;
        }

        public String getUri()
        {
            return _uri;
        }

        public void setUri(String uri)
        {
            this._uri = uri;
        }

        public String getLinkUrl()
        {
            return _linkUrl;
        }

        public void setLinkUrl(String linkUrl)
        {
            this._linkUrl = linkUrl;
        }
    }

    /**
     * Describes one entry in the lists held by _remotePolicyDropdownMap. It carries the same four
     * values as Listener plus a processResponse string, and it is a separate class rather than a
     * subclass of Listener.
     */
    public static class Remote
    {
        private String _name;
        private String _displayName;
        private String _uri;
        /**
         * Kept as a string rather than a boolean and passed through unchanged; this class never
         * interprets it.
         */
        private String _processResponse;
        private String _linkUrl;

        /**
         * The argument order differs from Listener, because processResponse sits between uri and
         * linkUrl. Swapping those last two string arguments still compiles but stores each value
         * in the wrong field.
         */
        public Remote(String name, String displayName, String uri, String processResponse,
                String linkUrl)
        {
            _name = name;
            _displayName = displayName;
            _uri = uri;
            _processResponse = processResponse;
            _linkUrl = linkUrl;
        }

        public String getName()
        {
            return _name;
        }

        public void setName(String name)
        {
            this._name = name;
        }

        public String getDisplayName()
        {
            return _displayName;
        }

        public void setDisplayName(String displayName)
        {
            this._displayName = displayName;
        }

        public String getUri()
        {
            return _uri;
        }

        public void setUri(String uri)
        {
            this._uri = uri;
        }

        public String getProcessResponse()
        {
            return _processResponse;
        }

        public void setProcessResponse(String processResponse)
        {
            this._processResponse = processResponse;
        }

        public String getLinkUrl()
        {
            return _linkUrl;
        }

        public void setLinkUrl(String linkUrl)
        {
            this._linkUrl = linkUrl;
        }
    }
}

/*
 * Holds the settings of one HTTP listener (port, host or IP, which authentication schemes are on,
 * SSL termination, the ACL policy and chunking) and exposes them through annotated getters for XML
 * and the REST model. An instance comes either from the no-argument constructor, which applies the
 * defaults below, or from Builder, whose build() first turns the given host into a listener IP.
 * doValidate checks the SSL and ACL settings and may clear the ACL name. getDisplayParameterMap
 * turns the settings into labelled strings, and getPeer hands a clone of the policy to a new
 * HttpListener.
 */
package com.ralreza.server.listener.http;

import com.ralreza.annotation.DependencyType;
import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.GlobalVariables;
import com.ralreza.server.MultiFieldValidationException;
import com.ralreza.server.UserPreferencesManager;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.AbstractTcpListenerPolicy;
import com.ralreza.server.listener.IpAclPolicy;
import com.ralreza.server.listener.ListenerPeer;
import com.ralreza.server.listener.Protocol;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyAccess;
import com.ralreza.server.security.SslTerminationPolicy;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.util.xml.bind.PasswordAdapter;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@ObjectType(displayKey = "HTTPLP_TYPE")
@TaskLink(url = HttpListenerPolicy.LINK_URL)
@XmlRootElement(name = "httpListenerPolicy")
@XmlType(name = "")
@PolicyAccess(resourceName = "httpListenerPolicies")
public class HttpListenerPolicy extends AbstractTcpListenerPolicy
{
    public static final String DEFAULT_NAME_PREFIX = "HttpListenerPolicy";
    /**
     * Default port is 80 or 8080, and the SSL default 443 or 8443, picked by SystemUtil.isAppliance() once
     * when the class loads.
     */
    public static final String DEFAULT_LISTENER_PORT = SystemUtil.isAppliance() ? "80" : "8080";
    public static final String DEFAULT_SSL_PORT = SystemUtil.isAppliance() ? "443" : "8443";
    public static final String DEFAULT_ERROR_TEMPLATE = "Default Template";
    public static final boolean DEFAULT_USE_CHUNKING = true;
    /**
     * Error code and localized message that doValidate adds together when a named ACL policy
     * cannot be found in AccessManager.
     */
    public static final int ERRCODE_BAD_ACL_POLICY = 103;
    public static final String ERR_BAD_ACL_POLICY = ResourceBundleWrapper.LOGGING.getString("HTTPLP_ERR_BAD_ACL_POLICY");

    /**
     * Format pattern with one %s placeholder, referenced by the TaskLink annotation on this class.
     */
    public static final String LINK_URL = "/webadmin/http/httpListenerWizard/%s";

    /**
     * The realm is copied from whatever getDisplayName returns at this point. A
     * ValidationException is only printed, so if setListenerPort throws, the setters after it are
     * skipped and those fields keep their field defaults.
     */
    public HttpListenerPolicy() {
        super();
        try {
            setListenerPort(DEFAULT_LISTENER_PORT);
            setPasswordAuthRealm(getDisplayName());
            setErrorTemplateName(DEFAULT_ERROR_TEMPLATE);
            setUseChunking(DEFAULT_USE_CHUNKING);
        } catch (ValidationException e) {
            e.printStackTrace();
        }
    }

    /**
     * The builder's name becomes the realm, the reference name and the display name. listenerIp is
     * set only when build() produced one, so a null keeps the superclass value. SSL is switched on
     * only when an SSL policy name was given; otherwise it stays at the field default of false.
     */
    public HttpListenerPolicy(final Builder builder) throws ValidationException {
        super();
        setListenerHost(builder.listenerHost);
        if (builder.listenerIp != null) {
            setListenerIp(builder.listenerIp);
        }
        setUseDeviceIp(builder.useDeviceIp);
        setListenerPort(builder.listenerPort);
        setPasswordAuthRealm(builder.name);
        setErrorTemplateName(builder.errorTemplateName);
        setReferenceName(builder.name);
        setDisplayName(builder.name);
        setAutoRemove(builder.autoRemove);
        setUseChunking(builder.useChunking);
        if (builder.listenerSslPolicy != null) {
            setListenerSSLEnabled(true);
            setListenerSSLPolicyName(builder.listenerSslPolicy);
        }
    }

    /**
     * Only the password requirement follows the argument. Unlike the plain setters, this one also
     * calls setMarkedToBeSaved in both branches.
     */
    public void setRequireBasicAuthentication(boolean require)
    {
        if(require) {
            setUseBasicAuthentication(true);
            setRequirePasswordAuthentication(true);
        } else {
            // Basic authentication stays enabled either way
            setUseBasicAuthentication(true);
            setRequirePasswordAuthentication(false);
        }
        setMarkedToBeSaved(true);
    }

    /**
     * Drives needsAcl, which decides in doValidate whether the ACL policy name is checked or
     * cleared.
     */
    private boolean _requirePasswordAuth;

    @ApiModelProperty
    @XmlElement
    public boolean isRequirePasswordAuthentication()
    {
        return _requirePasswordAuth;
    }

    public void setRequirePasswordAuthentication(boolean requirePasswordAuth)
    {
        _requirePasswordAuth = requirePasswordAuth;
    }

    private boolean _useBasicAuth;

    @ApiModelProperty
    @XmlElement
    public boolean isUseBasicAuthentication()
    {
        return _useBasicAuth;
    }

    public void setUseBasicAuthentication(boolean useBasicAuth)
    {
        _useBasicAuth = useBasicAuth;


    }

    /**
     * Never null: the setter maps null to the empty string.
     */
    private String _passwordAuthRealm = "";

    @ApiModelProperty
    @XmlElement(name="passwordAuthenticationRealm")
    public String getPasswordAuthRealm()
    {
        return _passwordAuthRealm;
    }

    public void setPasswordAuthRealm(String passwordAuthRealm)
    {
        _passwordAuthRealm = passwordAuthRealm;
        if (_passwordAuthRealm == null) {
            _passwordAuthRealm = "";
        }
    }

    private boolean _useDigestAuth;

    @ApiModelProperty
    @XmlElement
    public boolean isUseDigestAuthentication()
    {
        return _useDigestAuth;
    }

    public void setUseDigestAuthentication(boolean useDigestAuth)
    {
        _useDigestAuth = useDigestAuth;
    }

    private boolean _useCookieAuth;

    @ApiModelProperty
    @XmlElement
    public boolean isUseCookieAuthentication()
    {
        return _useCookieAuth;
    }

    public void setUseCookieAuthentication(boolean useCookieAuth)
    {
        _useCookieAuth = useCookieAuth;
    }

    private boolean _useFormPostAuth;

    @ApiModelProperty
    @XmlElement
    public boolean isUseFormPostAuthentication()
    {
        return _useFormPostAuth;
    }

    public void setUseFormPostAuthentication(boolean useFormPostAuth)
    {
        _useFormPostAuth = useFormPostAuth;
    }
    
    /**
     * The form-post field names are listed in the display map only while form-post authentication
     * is on.
     */
    private String _usernameParameter;
    
    @ApiModelProperty
    @XmlElement
    public final String getUsernameParameter() {
        return _usernameParameter;
    }

    public final void setUsernameParameter(String usernameParameter) {
        _usernameParameter = usernameParameter;
    }

    private String _passwordParameter;
    
    /**
     * In XML this value passes through PasswordAdapter rather than being written as a plain
     * element.
     */
    @XmlJavaTypeAdapter(PasswordAdapter.class)
    @ApiModelProperty
    @XmlElement
    public final String getPasswordParameter() {
        return _passwordParameter;
    }

    public final void setPasswordParameter(String passwordParameter) {
        _passwordParameter = passwordParameter;
    }

    private boolean _useKerberosAuth;

    @ApiModelProperty
    @XmlElement
    public boolean isUseKerberosAuthentication()
    {
        return _useKerberosAuth;
    }

    public void setUseKerberosAuthentication(boolean useKerberosAuth)
    {
        _useKerberosAuth = useKerberosAuth;
    }

    /**
     * Selects "https" or "http" in getListenerProtocolString. It is validated together with the
     * SSL policy name in doValidate and decides whether that name appears in the display map.
     */
    private boolean _isListenerSSLEnabled;

    @ApiModelProperty
    @XmlElement
    public boolean isListenerSSLEnabled()
    {
        return _isListenerSSLEnabled;
    }

    public void setListenerSSLEnabled(boolean useSSL)
    {
        _isListenerSSLEnabled = useSSL;
    }

    private String _listenerSSLPolicy;

    @ApiModelProperty
    @XmlElement(name = "listenerSSLPolicy")
    @DependsOn(type = SslTerminationPolicy.class, dependencyType = DependencyType.STRONG,
            methodName = "isListenerSSLEnabled")
    public String getListenerSSLPolicyName()
    {
        return _listenerSSLPolicy;
    }

    public void setListenerSSLPolicyName(String name)
    {
        _listenerSSLPolicy = name;
    }

    /**
     * Names an IpAclPolicy. A new policy starts with "Unrestricted", and the value is shown under
     * the client IP ACL label.
     */
    private String _ipAclPolicy = "Unrestricted";

    @ApiModelProperty
    @XmlElement()
    @DependsOn(type = IpAclPolicy.class)
    public String getIpAclPolicy() {
        return _ipAclPolicy;
    }

    public void setIpAclPolicy(String ipAclPolicy) {
        _ipAclPolicy = ipAclPolicy;
    }

    @Override
    public boolean isAclSupported()
    {
        return true;
    }

    private boolean _useChunking;

    @ApiModelProperty
    @XmlElement
    public boolean isUseChunking()
    {
        return _useChunking;
    }

    public void setUseChunking(boolean useTransferChunking)
    {
        _useChunking = useTransferChunking;
    }

    /**
     * When true, the display map shows the idle timeout in whole seconds; otherwise that entry's
     * value is formatted from an empty string.
     */
    private boolean _overrideIdleTimeout;

    public boolean isOverrideIdleTimeout() {
        return _overrideIdleTimeout;
    }

    public void setOverrideIdleTimeout(boolean overrideIdleTimeout) {
        _overrideIdleTimeout = overrideIdleTimeout;
    }

    /**
     * Reported as the relay flag (1 or 0) in the protocol audit string.
     */
    private boolean _useTunnel;

    public boolean isUseTunnel() {
        return _useTunnel;
    }

    public void setUseTunnel(boolean useRelay) {
        _useTunnel = useRelay;
    }

    /**
     * May hold a host name, an address or null. build() leaves it null when the device IP is used
     * or when it only repeats the resolved IP.
     */
    private String _listenerHost;

    public void setListenerHost(String listenerHost) {
        _listenerHost = listenerHost;
    }

    @ApiModelProperty
    @XmlElement()
    public String getListenerHost() {
        return _listenerHost;
    }

    /**
     * Variables in the host are expanded with GlobalVariables.resolveVariables, then the name goes
     * through a DNS lookup on every call. When the host does not look like a host or address, or
     * the lookup fails, the superclass IP is returned instead.
     */
    @Override
    public String getListenerIp() {
        final String listenerHost = getListenerHost();
        if (AddressValidator.isHostOrAddress(listenerHost)) {
            try {
                return InetAddress.getByName(GlobalVariables.resolveVariables(listenerHost)).getHostAddress();
            } catch (UnknownHostException e) {
                return super.getListenerIp();
            }

        }
        return super.getListenerIp();
    }

    /**
     * Unlike getListenerIp, this passes the host string on unresolved, so the URL carries the name
     * the user entered. The superclass IP is used only when no usable host is set.
     */
    @Override
    public String getURL(String username)
    {
        final String listenerHost = getListenerHost();
        return super.getURL(username, AddressValidator.isHostOrAddress(listenerHost) ? listenerHost : super.getListenerIp());
    }

    public boolean needsAcl()
    {
        return isRequirePasswordAuthentication();
    }

    /**
     * Superclass validation runs first and may throw its own exception before any check here. The
     * checks in this method collect their errors in ex and throw once at the end.
     */
    @Override
    public void doValidate(String owner) throws MultiFieldValidationException
    {
        MultiFieldValidationException ex = new MultiFieldValidationException();

        super.doValidate(owner);

        // An SSL-enabled listener is checked together with its SSL policy name, adding any errors
        // to ex.
        validateSslEnabledListenerPolicies(_isListenerSSLEnabled, _listenerSSLPolicy, ex);

        // When password authentication is required, a blank ACL name is accepted, but a non-blank
        // one must resolve in AccessManager. When it is not required, the ACL name is cleared, so
        // validation also changes the policy.
        if (needsAcl()) {
            if (!StringUtils.isBlank(getAclPolicyName())
                    && AccessManager.getInstance().getAclPolicy(getAclPolicyName()) == null) {
                ex.addError(ERRCODE_BAD_ACL_POLICY, ERR_BAD_ACL_POLICY);
            }
        } else {
            setAclPolicyName(null);
        }

        // Throwing only when errors were collected lets one failed validation report every problem
        // at once.
        if (ex.getErrCount() > 0) {
            throw ex;
        }
    }

    @Override
    public String getDefaultNamePrefix()
    {
        return DEFAULT_NAME_PREFIX;
    }

    /**
     * Fills the HTTPLP_TS_PROTO message with the scheme and two 1/0 flags. For example, SSL on,
     * chunking on and tunnel off give the arguments ("https", 1, 0).
     */
    private String getListenerProtocolAuditString() {
        String proto = isListenerSSLEnabled() ? "https" : "http";
        Integer doChunking = isUseChunking() ? 1 : 0;
        Integer doRelay = isUseTunnel() ? 1 : 0;
        return ResourceBundleWrapper.LOGGING.getString(
                "HTTPLP_TS_PROTO", proto, doChunking, doRelay);
    }

    @Override
    public String getListenerProtocolString() {
        return isListenerSSLEnabled() ? "https" : "http";
    }

    /**
     * Accepts any remote protocol.
     */
    @Override
    public boolean canPairWithRemote(String remoteProtocol) {
        return true;
    }

    /**
     * The listener gets a clone instead of this instance, so later reassignments of this policy's
     * fields do not reach it.
     */
    @Override
    public ListenerPeer getPeer() {
        return new HttpListener(this.clone());
    }

    /**
     * Starts from the superclass entries and adds the HTTP settings under localized labels. The
     * returned map is the same one the superclass built.
     */
    @Override
    public Map<String, String> getDisplayParameterMap()
    {
        Map<String, String> params = super.getDisplayParameterMap();

        params.put(ResourceBundleWrapper.LOGGING.getString("HTTPLP_CLIENT_IP_ACL_POLICY"),
                                                    getIpAclPolicy());
        params.put(ResourceBundleWrapper.LOGGING.getString("HTTPLP_PROTOCOL"),
                                                    getListenerProtocolAuditString());
        // The first block labels the host as name(address) using getListenerIp, which expands
        // variables. The second block then looks up the raw name again and overwrites that label.
        // When the second lookup fails the label becomes name() with empty parentheses, even if
        // the first resolution worked.
        final String listenerHost = getListenerHost();
        String host  = getListenerIp();
        if (AddressValidator.isHostOrAddress(listenerHost)) {
            host = listenerHost + "(" + host + ")";
        }

        if (AddressValidator.isHostOrAddress(listenerHost)) {
            try {
                final InetAddress byName = InetAddress.getByName(listenerHost);
                host = listenerHost + "(" + byName.getHostAddress() + ")";
            } catch (UnknownHostException e) {
                host = listenerHost + "()";
            }
        }

        final String port;
        // With the device IP in use, the host label is replaced outright by the localized
        // device-IP text, and the port is still appended.
        if(isUseDeviceIp()) {
            host = ResourceBundleWrapper.LOGGING.getString("HTTPLP_DEVICE_IP");
        }
        port = this.getListenerPortStr();
        String listener = host + ":" + port;
        // The conversion truncates, so 90500 ms is shown as "90".
        String idleTimeout = isOverrideIdleTimeout()
                ? Long.toString(TimeUnit.MILLISECONDS.toSeconds(getIdleTimeoutMillis())) : "";

        params.put(ResourceBundleWrapper.LOGGING.getString("HTTPLP_LISTENER"),
                                                    listener);
        params.put(ResourceBundleWrapper.LOGGING.getString("HTTPLP_OVERRIDE_IDLE_TIMEOUT"),
                                                    ResourceBundleWrapper.LOGGING.getString("HTTPLP_OVERRIDE_IDLE_TIMEOUT_VALUE",
                idleTimeout));
        params.put(ResourceBundleWrapper.LOGGING.getString("HTTPLP_USE_BASIC_AUTH"),
                                                    LogUtils.onOffText(isUseBasicAuthentication()));
        params.put(ResourceBundleWrapper.LOGGING.getString("HTTPLP_USE_DIGEST_AUTH"),
                                                    LogUtils.onOffText(isUseDigestAuthentication()));
        params.put(ResourceBundleWrapper.LOGGING.getString("HTTPLP_USE_COOKIE_AUTH"),
                                                    LogUtils.onOffText(isUseCookieAuthentication()));
        params.put(ResourceBundleWrapper.LOGGING.getString("HTTPLP_USE_FORM_POST_AUTH"),
                                                    LogUtils.onOffText(isUseFormPostAuthentication()));
        params.put(ResourceBundleWrapper.LOGGING.getString("HTTPLP_USE_KERBEROS_AUTH"),
                                                    LogUtils.onOffText(isUseKerberosAuthentication()));
        params.put(ResourceBundleWrapper.LOGGING.getString("HTTPLP_REQUIRE_PASSWORD_AUTH"),
                                                    LogUtils.onOffText(isRequirePasswordAuthentication()));
        params.put(ResourceBundleWrapper.LOGGING.getString("HTTPLP_PASSWORD_AUTH_REALM"),
                                                    getPasswordAuthRealm());
        // Both form-post parameter names are added only when form-post authentication is enabled.
        if(isUseFormPostAuthentication()) {
            params.put(ResourceBundleWrapper.LOGGING.getString("HTTPLP_USERNAME_PARAMETER"), getUsernameParameter());
            params.put(ResourceBundleWrapper.LOGGING.getString("HTTPLP_PASSWORD_PARAMETER"), getPasswordParameter());
        }

        // The SSL policy name is blanked unless the protocol is https, so a stale name on a plain
        // HTTP listener is not shown.
        String sslPolicyName = getListenerSSLPolicyName();
        if (!"https".equals(getListenerProtocolString())) {
            sslPolicyName = "";
        }
        params.put(ResourceBundleWrapper.LOGGING.getString("HTTPLP_SSL_TERMINATION_POLICY"), sslPolicyName);

        // An empty or null ACL name is shown as the localized allow-all text.
        String aclPolicy = getAclPolicyName();
        if (StringUtils.isEmpty(aclPolicy)) {
            aclPolicy = ResourceBundleWrapper.LOGGING.getString("HTTPLP_ACL_ALLOW_ALL");
        }
        params.put(ResourceBundleWrapper.LOGGING.getString("HTTPLP_LISTENER_ACCESS_CONTROL"), aclPolicy);
        params.put(ResourceBundleWrapper.LOGGING.getString("HTTPLP_ERROR_TEMPLATE"), getErrorTemplateName());
        params.put(ResourceBundleWrapper.LOGGING.getString("HTTPLP_ENABLED"), LogUtils.yesNo(getEnabled()));

        return params;
    }

    /**
     * Covariant override so callers get an HttpListenerPolicy without casting.
     */
    @Override
    public HttpListenerPolicy clone() {
        return (HttpListenerPolicy)super.clone();
    }

    @Override
    public Protocol getNetworkProtocol() {
        return Protocol.HTTP;
    }

    /**
     * Collects the listener settings, and build() normalizes the host into an IP before creating
     * the policy. The name is fixed when the Builder is created. Port and error template start
     * from this class's defaults, while chunking starts from the "UserPreferences" user
     * preference, not DEFAULT_USE_CHUNKING.
     */
    public static final class Builder {
        private final String name;
        private boolean autoRemove;
        private String listenerHost;
        private boolean useDeviceIp;
        private int listenerPort;
        private String errorTemplateName;
        private boolean useChunking;
        private String listenerIp;
        private String listenerSslPolicy;

        public Builder(final String name) {
            this.name = name;
            this.listenerPort = Integer.parseInt(DEFAULT_LISTENER_PORT);
            this.errorTemplateName = DEFAULT_ERROR_TEMPLATE;
            this.useChunking = UserPreferencesManager.getInstance().getUserPreferences(
                    "UserPreferences").isUseChunkingDefault();
        }

        public Builder autoRemove(final boolean value) {
            this.autoRemove = value;
            return this;
        }

        public Builder listenerHost(final String value) {
            this.listenerHost = value;
            return this;
        }

        public Builder useDeviceIp(final boolean value) {
            this.useDeviceIp = value;
            return this;
        }
        
        /**
         * Negative ports are ignored and the previous value is kept; zero is accepted.
         */
        public Builder listenerPort(final int value) {
            if (value >= 0) {
                this.listenerPort = value;
            }
            return this;
        }
        
        public Builder errorTemplateName(final String value) {
            this.errorTemplateName = value;
            return this;
        }
        
        public Builder useChunking(final boolean value) {
            this.useChunking = value;
            return this;
        }

        public Builder listenerSslPolicy(final String value) {
            this.listenerSslPolicy = value;
            return this;
        }

        /**
         * Three cases. With the device IP, the host is dropped and no IP is set. When isValidHost
         * passes, or the value is not a host or address at all (including null), the raw value
         * moves to listenerIp and the host is cleared. Otherwise the name is looked up; a failure
         * is rethrown with the localized CM_UNKNOWN_HOST message, and a literal address that
         * resolves to itself leaves only the IP.
         */
        public HttpListenerPolicy build() throws ValidationException, UnknownHostException {
            if (useDeviceIp) {
                this.listenerHost = null;
            } else if (AddressValidator.isValidHost(this.listenerHost) || !(AddressValidator.isHostOrAddress(this.listenerHost))) {
                this.listenerIp = this.listenerHost;
                this.listenerHost = null;
            } else {
                final InetAddress byName;
                try {
                    byName = InetAddress.getByName(this.listenerHost);
                } catch (UnknownHostException e) {
                    throw new UnknownHostException(ResourceBundleWrapper.LOGGING.getString("CM_UNKNOWN_HOST", listenerHost));
                }
                this.listenerIp = byName.getHostAddress();
                if (listenerHost.equals(this.listenerIp)) {
                    this.listenerHost = null;
                }
            }
            return new HttpListenerPolicy(this);
        }
    }
}

/*
 * Holds the shared settings that decide how requests are forwarded to a remote HTTP or HTTPS
 * server: authentication mode and schemes, TLS, proxying, dynamic routing, timeouts and connection
 * limits. The constructor applies the defaults through the setters, and `doValidate` and
 * `checkEnableAllowed` reject settings that don't fit together before the policy is used. At
 * request time, `getRemoteURL` takes the configured host and port, or one taken from the request
 * when dynamic routing is on, builds the target URL and caches it per policy when no header values
 * are involved. `getDisplayParameterMap` turns the same settings into localized label/value pairs
 * for display, with the secret key masked.
 */
package com.ralreza.server.listener.http;

import com.ralreza.annotation.DependencyType;
import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ObjectType;
import com.ralreza.server.MultiFieldValidationException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.listener.AbstractTcpRemotePolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProxyPolicy;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.security.ProtectedString;
import com.ralreza.server.security.SslInitiationPolicy;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.util.validation.constraints.EnumValue;
import com.wordnik.swagger.annotations.ApiModelProperty;
import com.wordnik.swagger.annotations.ApiParam;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.annotation.XmlElement;

/**
 * Provides common configuration for all HTTP remote policies.
 */
@ObjectType(displayKey = "HTTPRP_TYPE")
public abstract class AbstractHttpRemotePolicy extends AbstractTcpRemotePolicy
{
  // ~ Static fields/initializers
  // ----------------------------------------------------------------------------------------------------

  /**
   * Limit for the number of URLs to cache for re-use. If this limit is
   * reached, the URL cache will be cleared.
   */
  private static final int URL_CACHE_LIMIT = 1000;

  /**
   * Default value for {@link #setRemoteServerPort(String)}.
   */
  public static final String DEFAULT_REMOTE_SERVER_PORT = "80";

  /**
   * HTTPS counterpart of the default remote port; the constructor does not apply it, because it
   * always starts with SSL off and port 80.
   */
  public static final String DEFAULT_SSL_PORT = "443";

  /**
   * Default value for {@link #setUseBasicAuthentication(boolean)}.
   */
  public static final boolean DEFAULT_USE_BASIC_AUTH = false;

  /**
   * Default value for {@link #setRemoteServerSSLEnabled(boolean)}.
   */
  public static final boolean DEFAULT_REMOTE_SERVER_ENABLE_SSL = false;

  /**
   * Default value for {@link #setAuthMode(AuthMode)}.
   */
  public static final AuthMode DEFAULT_AUTH_MODE = AuthMode.NONE;

  /**
   * Default value for {@link #isProcessResponse()}.
   */
  public static final boolean DEFAULT_PROCESS_RESPONSE = false;

  /**
   * Default value for {@link #isUseChunking()}.
   */
  public static final boolean DEFAULT_USE_CHUNKING = false;

  /**
   * Default value for {@link #getConnectTimeout()}.
   */
  public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(10);

  /**
   * Default value for {@link #getReadTimeout()}.
   */
  public static final int DEFAULT_READ_TIMEOUT_MILLIS = (int) TimeUnit.MINUTES.toMillis(10);

  /**
   * Error code paired with `ERR_NO_USER`; `doValidate` uses the same code both for a STATIC mode
   * without a user policy and for a CREDENTIALS mode without a username or password.
   */
  public static final int ERROR_CODE_NO_USER = 102;
  /**
   * The localized message is read once, when the class loads, so a later change to the logging
   * bundle does not reach this constant.
   */
  public static final String ERR_NO_USER = ResourceBundleWrapper.LOGGING.getString(
    "HTTPRP_NO_USER");

  /**
   * Error code reported by `doValidate` when Basic or Digest is switched on while the auth mode is
   * still NONE.
   */
  public static final int ERROR_CODE_NO_AUTH_MODE = 103;
  public static final String ERR_NO_AUTH_MODE =
    ResourceBundleWrapper.LOGGING.getString("HTTPRP_NO_AUTH_MODE");

  // ~ Enums
  // ------------------------------------------------------------------------------------------------------------

  /**
   * Authentication approaches for sending credentials to the remote server.
   */
  public enum AuthMode
  {
    /**
     * No authentication will be attempted.
     */
    NONE,
    /**
     * A static user from a user policy will be used.
     */
    STATIC,
    /**
     * Authentication will be determined dynamically using the 'Authenticate
     * As' attribute.
     */
    DYNAMIC,
    /**
     * Authentication headers will be propagated from the client to the
     * remote server.
     */
    PROPAGATE,
    /**
     * A static credential pair (username and password) will be used.
     */
    CREDENTIALS;
  }

  /**
   * Whether the remote server is configured to use the HTTP 1.1 specification of chunking
   * or the standard HTTP 1.0 specification.
   */
  private boolean _useChunking;

  /**
   * Name of the SSL initiation policy used for connections to the remote server.
   */
  private String _sslInitiationPolicy;

  /**
   * <code>true</code> if generated remote URLs may be cached for re-use.
   */
  private boolean _useCache = true;

  /**
   * true if the proxied http client should follow http redirect responses.
   */
  private boolean _followRedirects;


  // ~ Instance fields
  // ----------------------------------------------------------------------------------------

  /**
   * identifies the mode of authentication used by this configuration, if
   * applicable. See {@link #getAuthMode()}.
   */
  private AuthMode _authMode;

  /**
   * <code>true</code> if client authentication will be provided in the form
   * of a BASIC HTTP authentication header.
   */
  private boolean _useBasicAuth;

  /**
   * <code>true</code> if client authentication will be provided in the form
   * of a DIGEST HTTP authentication header.
   */
  private boolean _useDigestAuth;

  /**
   * <code>true</code> if the proxied http client should AWS V4Sign the http request
   */
  private boolean _useAwsSignature;

  /**
   * The user policy configured for determining the credentials to use for
   * HTTP authentication to the remote server when {@link #getAuthMode()} is
   * {@link AuthMode#STATIC}.
   */
  private String _httpAuthenticationUserPolicy;

  /**
   * <code>true</code> if HTTP communication to the remote server will use a
   * secured socket.
   */
  private boolean _isRemoteServerSSLEnabled;

  /**
   * <code>true</code> if the proxied http client should use a proxy server.
   */
  private boolean _useProxy;

  /**
   * The default Proxy Policy to apply when {@link #isUseProxy()} is true.
   */
  private String _proxyPolicy;

  /**
   * <code>true</code> if the response received from the remote server should
   * be processed (including any configured response policies) before being
   * sent back to the client.
   */
  private boolean _processResponse;

  /**
   * If true, perform dynamic backend endpoint routing.  If false, send requests
   * to a statically configured server.
   */
  private boolean _dynamicEndpointRouting;

  /**
   * If {@link #_dynamicEndpointRouting} is true, and the routing mode is {@link RoutingMode#Attribute}
   * then the attribute configured in {@link #_routingAttribute} is used to
   * determine the host and port.
   */
  private String _routingAttribute;

  /**
   * If {@link #_dynamicEndpointRouting} is true then routing mode determines if a
   * route host and port will be extracted from the HTTP host header or some configured {@link #_routingAttribute}.
   */
  private RoutingMode _routingMode;

  /**
   * When false, `getOverrideProxyClientUserAgentString` ignores `_proxyClientUserAgent` and
   * reports the system default instead.
   */
  private boolean _proxyClientUserAgentOverride;

  /**
   * Has an effect only while `_proxyClientUserAgentOverride` is true.
   */
  private boolean _proxyClientUserAgent;

  /**
   * When false, the display map shows the limit as unlimited, whatever `_connectionLimit` holds.
   */
  private boolean _limitConnections;
  /**
   * No range check is made here; any int is stored, including zero and negative values.
   */
  private int _connectionLimit;

  /**
   * The number of milliseconds to wait for a connection to the remote server
   * to be established.
   */
  private int _connectTimeoutMillis;

  /**
   * The number of milliseconds to wait for a response from the remote server.
   */
  private int _readTimeoutMillis;

  /**
   * The number of milliseconds to wait for the DNS hostname resolution
   * of the remote server host.
   */
  private int _dnsTimeoutMillis;

  // access key used for AWS authentication
  private String _accessKey;

  // secret key used for AWS authentication
  private String _secretKey;

  /**
   * The user name to be used when authenticating with a basic or nltm credentials.
   */
  private String _username;

  /**
   * Kept wrapped in a `ProtectedString` rather than as a plain string; `getPassword` unwraps it on
   * each call and returns null until a password has been set.
   */
  private ProtectedString _password;

  /**
   * Whether to use the host header or a message attribute to route backend messages.
   */
  public enum RoutingMode
  {
    /**
     * Routing decisions should be based on the host header in the message.
     */
    HostHeader,

    /**
     * Routing decisions should be based on the value of a message attribute.
     */
    Attribute
  }

  // ~ Constructors
  // ---------------------------------------------------------------------------------------------------

  /**
   * Creates a new AbstractHttpRemotePolicy object.
   */
  public AbstractHttpRemotePolicy()
  {
    // The superclass must be built before the setters below run, since the port setter and
    // `setMarkedToBeSaved` belong to it.
    super();
    // Only the two timeout setters throw `ValidationException`, and only for negative values; both
    // defaults are positive, so the catch is not reached by these values.
    try
    {
      setRemoteServerPort(DEFAULT_REMOTE_SERVER_PORT);
      setUseBasicAuthentication(DEFAULT_USE_BASIC_AUTH);
      setRemoteServerSSLEnabled(DEFAULT_REMOTE_SERVER_ENABLE_SSL);
      // An empty name stands for no SSL initiation policy. With SSL off by default, the display
      // map also shows it as empty.
      setSSLInitiationPolicy("");
      setAuthMode(DEFAULT_AUTH_MODE);
      setProcessResponse(DEFAULT_PROCESS_RESPONSE);
      setUseChunking(DEFAULT_USE_CHUNKING);
      setConnectTimeout(DEFAULT_CONNECT_TIMEOUT_MILLIS);
      setReadTimeout(DEFAULT_READ_TIMEOUT_MILLIS);
      // Assigned directly rather than through `setProxyPolicy`; the effect is the same, and
      // `getProxyPolicy` returns an empty string, not null, until one is set.
      _proxyPolicy = "";
    }
    catch (ValidationException e)
    {
      // A failure is only printed. The object stays in use with whatever defaults were applied
      // before the failing call.
      e.printStackTrace();
    }
  }

  // ~ Methods
  // ------------------------------------------------------------------------------------------------------------

  /**
   * Returns the value of processResponse.
   *
   * @see #_processResponse
   */
  @Override
  @ApiModelProperty
  @XmlElement
  public boolean isProcessResponse()
  {
    // When true, response policies run on the remote server's reply before it returns to the
    // client; the display map shows this as an on/off value of 1 or 0.
    return _processResponse;
  }

  /**
   * Sets the value of processResponse.
   *
   * @param processResponse The processResponse to set.
   * @see #_processResponse
   */
  public void setProcessResponse(boolean processResponse)
  {
    _processResponse = processResponse;
  }

  /**
   * Reflected in the protocol audit string as a 1 or 0 next to the protocol name.
   */
  @ApiModelProperty
  @XmlElement
  public boolean isUseChunking()
  {
    return _useChunking;
  }

  public void setUseChunking(boolean isUseChunking)
  {
    this._useChunking = isUseChunking;
  }

  /**
   * Legacy setter: switches the auth mode to {@link AuthMode#PROPAGATE} when enabled.
   */
  @Deprecated
  public void setPropagateBasicAuthentication(boolean propagateBasicAuthentication)
  {
    // Only a true value changes the mode. Passing false leaves the current auth mode as it is
    // instead of resetting it to NONE.
    if (propagateBasicAuthentication)
    {
      _authMode = AuthMode.PROPAGATE;
    }
    // The policy is marked for saving even when nothing changed, so configuration read through
    // this setter is written back in the current `authMode` form.
    setMarkedToBeSaved(true);
  }

  /**
   * Legacy setter: switches the auth mode to {@link AuthMode#STATIC} when enabled.
   */
  @Deprecated
  public void setSpecifyBasicAuthentication(boolean specifyBasicAuthentication)
  {
    // As with the propagate setter, false is ignored. When both setters are called with true, the
    // one called last decides the mode.
    if (specifyBasicAuthentication)
    {
      _authMode = AuthMode.STATIC;
    }

    setMarkedToBeSaved(true);
  }

  /**
   * Returns the mode of remote authentication configured by this policy.
   *
   * @see AuthMode
   */
  @ApiParam(defaultValue = "NONE")
  @ApiModelProperty
  @XmlElement(name = "remoteAuthentication")
  @EnumValue(value = AuthMode.class)
  public AuthMode getAuthMode()
  {
    // Null only if `setAuthMode(null)` was called; the constructor starts it at NONE.
    return _authMode;
  }

  public void setAuthMode(final AuthMode authMode)
  {
    _authMode = authMode;
  }

  /**
   * Determine whether Basic credentials will be added to outgoing requests.
   */
  @ApiModelProperty
  @XmlElement(name = "useBasicAuth")
  public boolean isUseBasicAuthentication()
  {
    // This flag and the Digest flag are independent of the auth mode. `doValidate` requires a mode
    // other than NONE when either one is set.
    return _useBasicAuth;
  }

  public void setUseBasicAuthentication(boolean useBasicAuth)
  {
    _useBasicAuth = useBasicAuth;
  }

  /**
   * Not given a default in the constructor, so it starts false; the display map adds 2 to the
   * auth-scheme number when it is set.
   */
  public boolean isUseDigestAuthentication()
  {
    return _useDigestAuth;
  }

  public void setUseDigestAuthentication(final boolean useDigestAuth)
  {
    _useDigestAuth = useDigestAuth;
  }

  /**
   * When set, it takes over the auth-scheme number in the display map: the value is 4, no matter
   * what the Basic and Digest flags hold.
   */
  public boolean isUseAwsSignature()
  {
    return _useAwsSignature;
  }

  public void setUseAwsSignature(final boolean useAwsSignature)
  {
    _useAwsSignature = useAwsSignature;
  }

  /**
   * The strong dependency on the user policy is tied to `isUserAuthenticationActive`, so the
   * reference counts only while STATIC mode is in use with a policy name.
   */
  @ApiModelProperty
  @XmlElement
  @DependsOn(type = UserPolicy.class, dependencyType = DependencyType.STRONG, methodName = "isUserAuthenticationActive")
  public String getHttpAuthenticationUserPolicy()
  {
    return _httpAuthenticationUserPolicy;
  }

  /**
   * Return true if a user is used for authenticating with the remote server.
   * A user is used when {@link #getAuthMode()} is {@link AuthMode#STATIC} and an
   * HTTP authentication user policy is configured.
   */
  public boolean isUserAuthenticationActive()
  {
    // Both conditions are needed. A policy name left over from an earlier STATIC setup is not in
    // use once the mode changes, and STATIC mode with an empty name has no user to draw from.
    return getAuthMode()==AuthMode.STATIC && !StringUtils.isEmpty(getHttpAuthenticationUserPolicy());
  }

  public void setHttpAuthenticationUserPolicy(String userPolicy)
  {
    _httpAuthenticationUserPolicy = userPolicy;
  }

  /**
   * In FIPS mode, `checkEnableAllowed` refuses to enable the policy while this is false. The same
   * flag picks "http" or "https" for URLs and audit text.
   */
  public void setRemoteServerSSLEnabled(boolean isRemoteServerSSLEnabled)
  {
    _isRemoteServerSSLEnabled = isRemoteServerSSLEnabled;
  }

  @ApiModelProperty
  @XmlElement(name = "enableSSL")
  public boolean isRemoteServerSSLEnabled()
  {
    return _isRemoteServerSSLEnabled;
  }

  /**
   * Gets the ssl initiation policy of this remote policy.
   */
  @ApiModelProperty
  @XmlElement
  @DependsOn(type = SslInitiationPolicy.class, dependencyType = DependencyType.STRONG, methodName = "isRemoteServerSSLEnabled")
  public String getSSLInitiationPolicy()
  {
    return _sslInitiationPolicy;
  }

  /**
   * Sets the ssl initiation policy of this remote policy.
   *
   * @param policy The new policy name.
   */
  public void setSSLInitiationPolicy(String policy)
  {
    _sslInitiationPolicy = policy;
  }

  /**
   * Returns the value of connectTimeout, in milliseconds.
   *
   * @see #_connectTimeoutMillis
   */
  @ApiModelProperty
  @XmlElement(name = "tcpConnectionTimeout")
  public int getConnectTimeout()
  {
    return _connectTimeoutMillis;
  }

  /**
   * Sets the value of connectTimeout, in milliseconds.
   *
   * @param connectTimeout The connectTimeout to set.
   * @throws com.ralreza.server.ValidationException
   *          if the specified timeout value is negative.
   * @see #_connectTimeoutMillis
   */
  public void setConnectTimeout(int connectTimeout) throws ValidationException
  {
    // Zero is accepted. The display map shows it as the default connect timeout, not as zero
    // seconds.
    if (connectTimeout >= 0)
    {
      _connectTimeoutMillis = connectTimeout;
    }
    else
    {
      // A negative value leaves the current timeout as it was.
      throw new ValidationException(ResourceBundleWrapper.LOGGING.getString(
        "HTTPRP_INVALID_CONNECT_TIMEOUT"));
    }
  }

  /**
   * Returns the value of readTimeout, in milliseconds.
   *
   * @see #_readTimeoutMillis
   */
  @ApiModelProperty
  @XmlElement(name = "tcpReadTimeout")
  public int getReadTimeout()
  {
    return _readTimeoutMillis;
  }

  /**
   * Sets the value of readTimeout, in milliseconds.
   *
   * @param readTimeout The readTimeout to set.
   * @throws com.ralreza.server.ValidationException
   *          if the specified timeout value is negative.
   * @see #_readTimeoutMillis
   */
  public void setReadTimeout(int readTimeout) throws ValidationException
  {
    // Zero is accepted, and the display map shows it as no read timeout. Only negative values are
    // refused.
    if (readTimeout >= 0)
    {
      _readTimeoutMillis = readTimeout;
    }
    else
    {
      throw new ValidationException(ResourceBundleWrapper.LOGGING.getString(
        "HTTPRP_INVALID_READ_TIMEOUT"));
    }
  }

  /**
   * Returns the value of dnsTimeout, in milliseconds.
   *
   * @see #_dnsTimeoutMillis
   */
  public int getDnsTimeout()
  {
    return _dnsTimeoutMillis;
  }

  /**
   * Sets the value of dnsTimeout, in milliseconds.
   *
   * @see #_dnsTimeoutMillis
   */
  public void setDnsTimeout(int dnsTimeout)
  {
    // Unlike the other two timeouts, nothing checks the range here. It starts at 0, which the
    // display map shows as an empty value.
    _dnsTimeoutMillis = dnsTimeout;
  }

  /**
   * Legacy setter: maps the host header flag onto the routing mode.
   */
  @Deprecated
  public void setUseHostHeader(boolean useHostHeader)
  {
    // False picks attribute-based routing but does not turn dynamic routing on or off. Whether
    // routing is dynamic stays as it was.
    RoutingMode rm = RoutingMode.Attribute;
    if (useHostHeader)
    {
      rm = RoutingMode.HostHeader;
      // Turns dynamic routing on whenever the host header is chosen. Without it, the HostHeader
      // mode would be set but `getRemoteURL` would never look at it.
      setDynamicEndpointRouting(true); // host header routing implies dynamic endpoint routing
    }
    setRoutingMode(rm);
    // Marks the policy for saving so the converted routing mode and flag are written back.
    setMarkedToBeSaved(true);
  }

  /**
   * Set the {@link RoutingMode} for dynamic endpoint routing.
   *
   * @param routingMode The new {@link RoutingMode} to use.
   */
  public void setRoutingMode(RoutingMode routingMode)
  {
    // `getRemoteURL` and `getDisplayParameterMap` call `equals` on this value whenever dynamic
    // routing is on, so it must be non-null while that flag is set.
    this._routingMode = routingMode;
  }

  /**
   * @return The current routing mode for dynamic endpoint routing.
   */
  public RoutingMode getRoutingMode()
  {
    return _routingMode;
  }

  /**
   * @return true, if the remote server is provided at run-time; if false, a {@link #getRemoteServerIp()} is
   * expected.
   */
  public boolean isDynamicEndpointRouting()
  {
    // When true, `getRemoteURL` still needs a configured remote server: it is used as the fallback
    // when the request gives no usable host or would route back into this listener.
    return _dynamicEndpointRouting;
  }

  /**
   * Enable or disable dynamic endpoint routing, depending on the given boolean.
   *
   * @param dynamicEndpointRouting the new value.
   */
  public void setDynamicEndpointRouting(boolean dynamicEndpointRouting)
  {
    _dynamicEndpointRouting = dynamicEndpointRouting;
  }

  public String getRoutingAttribute()
  {
    return _routingAttribute;
  }

  /**
   * Names the message attribute read by `getRemoteURL` in Attribute mode; its string form must be
   * `host` or `host:port`.
   */
  public void setRoutingAttribute(String routingAttribute)
  {
    this._routingAttribute = routingAttribute;
  }

  /**
   * Return true if the proxy client user agent setting of this policy overrides the system default.
   */
  public final boolean isProxyClientUserAgentOverride()
  {
    // Read together with `isProxyClientUserAgent`; on its own it does not say whether the header
    // is sent.
    return _proxyClientUserAgentOverride;
  }

  /**
   * Enable overriding the system default for whether the outbound proxy client is
   * provided a user agent header.
   *
   * @param proxyClientUserAgentOverride true to enable this override; false, otherwise.
   * @see #setProxyClientUserAgent
   */
  public final void setProxyClientUserAgentOverride(boolean proxyClientUserAgentOverride)
  {
    _proxyClientUserAgentOverride = proxyClientUserAgentOverride;
  }

  /**
   * @return true, if the outbound proxy client will be provided a user agent header; otherwise false.
   */
  public final boolean isProxyClientUserAgent()
  {
    return _proxyClientUserAgent;
  }

  /**
   * Enable the outbound proxy client to be provided a user agent header.
   *
   * @param proxyClientUserAgent true to enable a user agent header is provided to the outbound proxy client; otherwise false.
   * @see #setProxyClientUserAgentOverride
   */
  public final void setProxyClientUserAgent(boolean proxyClientUserAgent)
  {
    _proxyClientUserAgent = proxyClientUserAgent;
  }

  /**
   * Sets whether requests to the remote server are forwarded through the configured proxy policy.
   *
   * @param useProxy Set to true if requests will be forwarded through a configured proxy policy.
   */
  public void setUseProxy(boolean useProxy)
  {
    _useProxy = useProxy;
  }

  public boolean isUseProxy()
  {
    return _useProxy;
  }

  /**
   * Set the optional proxy policy.
   *
   * @param proxyPolicy Set to the proxy policy to use.
   */
  public void setProxyPolicy(String proxyPolicy)
  {
    _proxyPolicy = proxyPolicy;
  }

  /**
   * @return The proxy policy to apply when {@link #isUseProxy()} is true. May be blank.
   */
  @ApiModelProperty
  @XmlElement
  @DependsOn(type = ProxyPolicy.class, dependencyType = DependencyType.STRONG, methodName = "isUseProxy")
  public String getProxyPolicy()
  {
    return _proxyPolicy;
  }

  public final boolean isLimitConnections()
  {
    return _limitConnections;
  }

  public final void setLimitConnections(final boolean limitConnections)
  {
    _limitConnections = limitConnections;
  }

  public final int getConnectionLimit()
  {
    return _connectionLimit;
  }

  public final void setConnectionLimit(final int connectionLimit)
  {
    _connectionLimit = connectionLimit;
  }

  /**
   * Calling this method will cause this remote policy to bypass the URL cache.
   *
   * @see com.ralreza.server.listener.http.AbstractHttpRemotePolicy#_useCache
   */
  public void disableCache()
  {
    // There is no matching enable method, so once called, this policy builds a fresh URL on every
    // `getRemoteURL` call from then on.
    _useCache = false;
  }

  /**
   * @return the value of followRedirects.
   * @see #_followRedirects
   */
  public final boolean isFollowRedirects()
  {
    return _followRedirects;
  }

  /**
   * Sets the value of followRedirects.
   *
   * @param followRedirects The followRedirects to set.
   * @see #_followRedirects
   */
  public final void setFollowRedirects(boolean followRedirects)
  {
    // Not used by the URL building here.
    _followRedirects = followRedirects;
  }

  /**
   * Returns the access key for AWS authentication.
   */
  public String getAccessKey()
  {
    // The access key appears as is in the display map; the secret key does not.
    return _accessKey;
  }

  /**
   * @param accessKey the access key for AWS authentication.
   */
  public void setAccessKey(String accessKey)
  {
    this._accessKey = accessKey;
  }

  /**
   * Returns the secret key for AWS authentication.
   */
  public String getSecretKey()
  {
    return _secretKey;
  }

  /**
   * @param secretKey the secret key for AWS authentication.
   */
  public void setSecretKey(String secretKey)
  {
    // Stored as a plain string; only the display map masks it.
    this._secretKey = secretKey;
  }

  /**
   * Get the username for this policy.
   */
  public String getUsername()
  {
    return _username;
  }

  /**
   * Set the username for this policy.
   *
   * @param username the username to set.
   */
  public void setUsername(final String username)
  {
    // Checked for null by `doValidate` only when the auth mode is CREDENTIALS, and shown in the
    // display map in that mode instead of the user policy name.
    this._username = username;
  }

  /**
   * Get the password for this policy.
   */
  public String getPassword()
  {
    // Returns null when no password has been set, which `doValidate` counts as missing credentials
    // in CREDENTIALS mode.
    return _password == null ? null : _password.getValue();
  }

  /**
   * Set the password for this policy.
   *
   * @param password the password to set.
   */
  public void setPassword(final String password)
  {
    // A new wrapper is made on each call, replacing the one before.
    this._password = new ProtectedString(password);
  }

  /**
   * The superclass checks run first, so their errors come before the FIPS check.
   */
  @Override
  public void checkEnableAllowed() throws ValidationException
  {
    // make sure this is configured for SSL in FIPS mode
    super.checkEnableAllowed();

    // The FIPS restriction is checked only when the policy is being enabled, not in `doValidate`,
    // so an SSL-off policy can still be saved while disabled.
    if (FipsManager.getInstance().isFipsMode())
    {
      if (!isRemoteServerSSLEnabled())
      {
        throw new ValidationException(ResourceBundleWrapper.LOGGING.getString(
          "HTTPRP_FIPS_RESTRICTED"));
      }
    }
  }

  @Override
  public void doValidate(String affectedAttribute) throws MultiFieldValidationException
  {
    // Collects every failed rule so that all of them are reported in one exception instead of
    // stopping at the first.
    MultiFieldValidationException mfe = new MultiFieldValidationException();

    // Runs the superclass validation first; if it throws, none of the HTTP-specific rules below
    // are checked or reported.
    super.doValidate(affectedAttribute);

    final AuthMode mode = getAuthMode();

    // Basic or Digest needs some source of credentials. For example, Basic on with mode NONE gives
    // error 103, while Basic on with mode STATIC passes this rule.
    if ((isUseBasicAuthentication() || isUseDigestAuthentication()) && mode == AuthMode.NONE)
    {
      mfe.addError(ERROR_CODE_NO_AUTH_MODE, ERR_NO_AUTH_MODE);
    }

    // Only null is refused here. An empty name passes validation, although
    // `isUserAuthenticationActive` treats an empty name as no user.
    if (mode == AuthMode.STATIC && getHttpAuthenticationUserPolicy()==null)
    {
      mfe.addError(ERROR_CODE_NO_USER, ERR_NO_USER);
    }

    // Either part missing is enough to fail. A username with no password set yields the same error
    // as no username at all.
    if (mode == AuthMode.CREDENTIALS && (getUsername() == null || getPassword() == null))
    {
      mfe.addError(ERROR_CODE_NO_USER, ResourceBundleWrapper.LOGGING.getString(
        "HTTPRP_NO_CREDENTIALS"));
    }

    // Thrown only if at least one rule failed; otherwise the method returns normally.
    if (mfe.getErrCount() > 0)
    {
      throw mfe;
    }
  }

  /**
   * Gives yes or no when this policy overrides the user-agent setting, and the localized "system
   * default" text otherwise.
   */
  private final String getOverrideProxyClientUserAgentString()
  {
    if (_proxyClientUserAgentOverride)
    {
      return LogUtils.yesNo(_proxyClientUserAgent);
    }
    return ResourceBundleWrapper.LOGGING.getString("HTTPRP_PROXY_CLIENT_USER_AGENT_USE_SYSTEM_DEFAULT");
  }

  private String getRemoteProtocolAuditString()
  {
    // The second argument is the chunking flag as 1 or 0. For example, SSL on with chunking off
    // formats `HTTPRP_TS_PROTO` with ("https", 0).
    final String remoteProtocol = isRemoteServerSSLEnabled() ? "https" : "http";

    return ResourceBundleWrapper.LOGGING.getString(
      "HTTPRP_TS_PROTO", remoteProtocol, isUseChunking() ? 1 : 0);
  }

  /**
   * Gets the protocol used by this remote policy.
   *
   * @return the protocol used by this remote policy which is HTTP or HTTPS, never null.
   */
  @Override
  public String getRemoteProtocolString()
  {
    // Derived only from the SSL flag, so it always matches the scheme `getRemoteURL` uses to build
    // URLs.
    return isRemoteServerSSLEnabled() ? "https" : "http";
  }

  /**
   * Builds the URL for the given request path from the remote server configured in this policy, or
   * from the host header or routing attribute when dynamic endpoint routing is enabled. URLs are
   * cached per policy when possible.
   *
   * @param uriStr Request Uri/Path
   * @param status an active process state object
   * @return A Url containing the IP and Port of the remote server, never null.
   */
  public URL getRemoteURL(final String uriStr, ProcessState status) throws MalformedURLException
  {
    // Determine if the generated URL may be cached
    boolean hasHeaderValues = true;

    // The configured server is needed even under dynamic routing, as the default target and as the
    // fallback after a loop-back is found; without it the call fails with a NullPointerException.
    String remoteIp = getNormalizedRemoteServerIp();
    Objects.requireNonNull(remoteIp, ResourceBundleWrapper.LOGGING.getString(
        "HTTPRP_ERROR_NO_REMOTE_SERVER_CONFIGURED", remoteIp));

    // Starts from the configured port; a host value without a port keeps this port. For example, a
    // Host header of "example.com" with port 8080 configured targets example.com:8080.
    int remotePort = getRemoteServerPort();

    // `status` is used on every call (`getHeaderValues` below), so it must not be null even when
    // dynamic routing is off.
    if (isDynamicEndpointRouting())
    {
      String remoteHostPort = "";
      HttpServletRequest originalRequest = status.getRequest();
      // In host-header mode, the process state's original URI is preferred over the request's Host
      // header. The header is read only when that URI is empty and a servlet request is present.
      if (getRoutingMode().equals(RoutingMode.HostHeader))
      {
        if (!StringUtils.isEmpty((status.getOriginalUri())))
        {
          remoteHostPort = status.getOriginalUri();
        }
        else if (originalRequest != null)
        {
          remoteHostPort = originalRequest.getHeader("Host");
        }
      }
      else
      {
        // In attribute mode, a missing attribute leaves the host empty, so the configured server
        // is used and the URL may be cached.
        Object attr = status.getAttributeValue(getRoutingAttribute());
        if (attr != null)
        {
          remoteHostPort = attr.toString();
        }
      }

      // An empty or missing host value skips the whole dynamic branch, leaving the configured
      // server and port in place.
      if (!StringUtils.isEmpty(remoteHostPort))
      {
        // host or host:port in hostnamePort
        String hostnamePort = remoteHostPort.trim();
        // the host or ip used for dynamic endpoint routing
        int portIndex = hostnamePort.indexOf(":");
        // A colon at index 0, as in ":8080", fails this test, so the whole string is used as the
        // host and the configured port is kept.
        if (portIndex > 0)
        {
          remoteIp = hostnamePort.substring(0, portIndex);
          // The text after the colon must be a whole number: "api:8443" gives port 8443, while
          // "api:x" makes `Integer.parseInt` throw NumberFormatException out of this method.
          remotePort = Integer.parseInt(hostnamePort.substring(portIndex + 1));
        }
        else
        {
          remoteIp = hostnamePort;
        }
        // dynamically routed URLs are not cached
        hasHeaderValues = false;

        //don't create a url connection if this is going to loop back in to itself.
        // Compare the local address of the original request with this dynamic remote host and port.
        if (originalRequest != null)
        {
          // The routing target is compared with the address and port of the listener that received
          // the request, since forwarding to that same endpoint would send the request back into
          // this server.
          final String localAddress = originalRequest.getLocalAddr();
          final int localPort = originalRequest.getLocalPort();

          if (remoteIp.equals(localAddress) && remotePort == localPort)
          {
            // The routing target matches the originating listener port
            SYSTEM_LOG.warning("HTTPRP_LOOP_BACK_DETECTED",
              new Object[]{localAddress, Integer.toString(localPort), uriStr});
            // Falls back to the configured server instead of failing the request, and logs the
            // loop-back warning above.
            remoteIp = getNormalizedRemoteServerIp();
            remotePort = getRemoteServerPort();
            hasHeaderValues = true;  // the configured fallback route may be cached again
          }
        }
      }
    }

    // The lookup below runs only for routes that may be cached. `policyURLs` stays null otherwise,
    // and that null also blocks the store further down.
    URL remoteURL = null;
    Map hvMap = status.getHeaderValues();
    Map policyURLs = null;
    if (hasHeaderValues && _useCache)
    {
      // Reads the cache only when there are no header values to substitute, so the cache key
      // `uriStr` is then the exact URI that gets stored.
      if (hvMap == null || hvMap.isEmpty())
      {
        // The cache map is shared per policy reference name through `CommunicationManager`, so all
        // requests through this policy share it.
        policyURLs = CommunicationManager.getInstance().getPolicyUrls(getReferenceName());
        remoteURL = (URL) policyURLs.get(uriStr);
      }
    }
    if (remoteURL == null)
    {
      String uri = uriStr;
      // Header values are substituted into the URI; such URLs are not cached
      if (hvMap != null && !hvMap.isEmpty())
      {
        // Header values are substituted into the query, so the result is specific to this request
        // and is not stored in the shared cache.
        hasHeaderValues = false;  // avoid caching if header values
        uri = HttpUtil.replaceQueryParams(uriStr, hvMap);
      }

      // Omit the port from the URL when it is the protocol's default port
      final String protocol = isRemoteServerSSLEnabled() ? "https" : "http";
      if (AddressValidator.isDefaultPort(protocol, remotePort))
      {
        remotePort = -1;
      }

      // Throws MalformedURLException if the parts do not form a valid URL; nothing is cached in
      // that case.
      remoteURL = new URL(protocol, remoteIp, remotePort, uri);

      // Stores only URLs built from the configured, non-substituted route while caching is on;
      // `policyURLs` is non-null only when the cache lookup above ran.
      if (hasHeaderValues && _useCache && policyURLs != null)
      {
        // keep the cache from growing without bound
        if (policyURLs.size() > URL_CACHE_LIMIT)
        {
          // The whole map is cleared rather than trimmed. Clearing happens when it already holds
          // 1001 entries, so right after this store it holds one.
          policyURLs.clear();
        }
        policyURLs.put(uri, remoteURL);
      }
    }
    return remoteURL;
  }

  @Override
  public String getDescription()
  {
    // Always returns null here; no description text is produced for this policy type.
    return null;
  }

  @Override
  public Map<String,String> getDisplayParameterMap()
  {
    // Adds to the superclass's map, so the entries below are added on top of the general TCP ones;
    // any with the same label replace them.
    final Map<String,String> displayParameterMap = super.getDisplayParameterMap();

    displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("HTTP_PROTOCOL"),
      getRemoteProtocolAuditString());
    // Shows the configured server even when dynamic routing is on, as the address used when no
    // dynamic target applies.
    final String remoteServerNameAndPort = getRemoteServerIp() + ":" + getRemoteServerPortStr();
    displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("HTTP_REMOTE_ADDRESS_OR_HOST_NAME"),
      remoteServerNameAndPort);
    displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("HTTPRP_PROXY_POLICY"),
      getProxyPolicy());
    // The number chosen here selects the text for `HTTPRP_TS_AUTH_TYPE`: 0 none, 1 Basic, 2
    // Digest, 3 both (1 + 2), and 4 when AWS signing is on, which replaces the Basic and Digest
    // values.
    int httpAuthenticationScheme = 0;
    if (isUseAwsSignature())
    {
      httpAuthenticationScheme = 4;
    }
    else
    {
      if(isUseBasicAuthentication())
      {
        httpAuthenticationScheme += 1;
      }
      if(isUseDigestAuthentication())
      {
        httpAuthenticationScheme += 2;
      }
    }

    displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("HTTP_REMOTE_HTTP_AUTH_TYPE"),
      ResourceBundleWrapper.LOGGING.getString("HTTPRP_TS_AUTH_TYPE", httpAuthenticationScheme));

    final AuthMode authMode = getAuthMode();
    // The value shown next to the mode depends on the mode: the username for CREDENTIALS,
    // otherwise the user policy name, which may be null.
    final String httpAuthentication =  authMode == AuthMode.CREDENTIALS
      ? getUsername()
      : getHttpAuthenticationUserPolicy();
    // The message key is built from the enum constant's name, for example
    // `HTTPRP_TS_RBASA_PROPAGATE`, so each AuthMode needs its own entry in the logging bundle.
    displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("HTTP_REMOTE_HTTP_AUTH"),
      ResourceBundleWrapper.LOGGING.getString("HTTPRP_TS_RBASA_" + authMode, httpAuthentication));
    displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("HTTP_REMOTE_ACCESS_KEY_ID"),
      getAccessKey());
    // The secret key is never read here. A fixed mask is shown whether or not a key is set.
    displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("HTTP_REMOTE_SECRET_KEY"),
      "********");

    // A single space, not an empty string, fills the routing detail argument when dynamic routing
    // is off.
    String routing = " ";
    if (isDynamicEndpointRouting())
    {
      // Host-header routing has no extra detail. Attribute routing shows the configured attribute
      // name.
      routing = getRoutingMode().equals(RoutingMode.HostHeader) ?
        ResourceBundleWrapper.LOGGING.getString("HTTPRP_HOST_HEADER") :
        ResourceBundleWrapper.LOGGING.getString("HTTPRP_ATTRIBUTE", getRoutingAttribute());
    }

    final String[] dynamicRoutingInfo = {LogUtils.yesNo(isDynamicEndpointRouting()), routing};
    displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("HTTPRP_DYNAMIC_ENDPOINT_ROUTING"),
      ResourceBundleWrapper.LOGGING.getString("HTTPRP_ROUTING_MODE", dynamicRoutingInfo));

    String sslInit = getSSLInitiationPolicy();
    // The SSL initiation policy name is hidden while SSL is off, since it only matters for secure
    // connections.
    if (!isRemoteServerSSLEnabled()) sslInit = "";
    displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("HTTP_SSL_INITIATION_POLICY"),
      sslInit);

    String connectionTimeout;
    // The message keys for zero differ on purpose: zero connect timeout is shown as the default,
    // while zero read timeout (below) is shown as no timeout.
    if (getConnectTimeout()==0)
    {
      connectionTimeout = ResourceBundleWrapper.LOGGING.getString("HTTPRP_TIMEOUT_DEFAULT");
    }
    else
    {
      // `toSeconds` drops fractions, so 1500 ms is shown as 1 second; the 10000 ms default shows
      // as 10.
      connectionTimeout = ResourceBundleWrapper.LOGGING.getString("HTTPRP_TIMEOUT_SECONDS",
        TimeUnit.MILLISECONDS.toSeconds(getConnectTimeout()));
    }
    displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("HTTP_TCP_CONNECT_TIMEOUT"),
      connectionTimeout);

    String readTimeout;
    if (getReadTimeout()==0)
    {
      readTimeout = ResourceBundleWrapper.LOGGING.getString("HTTPRP_TIMEOUT_NONE");
    }
    else
    {
      // The 600000 ms default read timeout shows as 600 seconds.
      readTimeout = ResourceBundleWrapper.LOGGING.getString("HTTPRP_TIMEOUT_SECONDS",
        TimeUnit.MILLISECONDS.toSeconds(getReadTimeout()));
    }
    displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("HTTP_READ_TIMEOUT"),
      readTimeout);

    String dnsTimeout;
    if (getDnsTimeout()==0)
    {
      // An unset DNS timeout gives an empty entry, not a "none" or "default" text.
      dnsTimeout = "";
    }
    else
    {
      dnsTimeout = ResourceBundleWrapper.LOGGING.getString("HTTPRP_TIMEOUT_SECONDS",
        TimeUnit.MILLISECONDS.toSeconds(getDnsTimeout()));
    }
    displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("HTTP_DNS_TIMEOUT"),
      dnsTimeout);

    displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("HTTP_TCP_LIMIT_CONNECTIONS"),
      LogUtils.yesNo(isLimitConnections()));
    // The limit number is shown only while limiting is on; otherwise the unlimited text is shown
    // even if a limit value is stored.
    displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("HTTP_TCP_CONNECTION_LIMIT"),
      isLimitConnections() ? Integer.toString(getConnectionLimit()) : ResourceBundleWrapper.LOGGING.getString("HTTP_TCP_UNLIMITED"));
    // Both branches use the same key; only the 1 or 0 argument differs.
    if (isProcessResponse())
    {
      displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("HTTP_PROCESS_RESPONSE"),
        ResourceBundleWrapper.LOGGING.getString("HTTPRP_TS_OFF_ON", 1));
    }
    else  {
      displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("HTTP_PROCESS_RESPONSE"),
        ResourceBundleWrapper.LOGGING.getString("HTTPRP_TS_OFF_ON", 0));
    }

    displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("HTTP_ENABLED"),
            LogUtils.yesNo(getEnabled()));

    displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("HTTPRP_USE_PROXY"),
      LogUtils.yesNo(isUseProxy()));

    // Reports the user-agent choice as yes, no, or the system default, so this field and the
    // override flag show as one entry.
    displayParameterMap.put(ResourceBundleWrapper.LOGGING.getString("HTTPRP_PROXY_CLIENT_USER_AGENT"),
      getOverrideProxyClientUserAgentString());

    return displayParameterMap;
  }
}

/*
 * Serves one HTTP listener endpoint as a servlet and acts as the protocol-side callback for a
 * request-processing engine. init reads the servlet parameters, resolves the listener policy,
 * virtual directory, project, cache, redirect and SSL settings, and picks the engine from a fixed
 * registry. service then creates a fresh ProcessState for each request and hands it to that
 * engine, which calls back here for state setup, IP and host checks, authentication, short-circuit
 * answers (CONNECT tunnels, WSDL/XSD and SAML metadata), unmarshalling, marshalling, sending,
 * caching, quarantine and cleanup. Authentication tries cookie, form, Basic, Digest and Kerberos
 * in that order on the shared state, then the SSL client certificate, then ACL and XACML checks.
 * Fields are assigned only in the constructor and init; all per-request data lives in the
 * ProcessState.
 */
package com.ralreza.server.listener.http;

import com.ralreza.auth.Credential;
import com.ralreza.auth.CertificateCredential;
import com.ralreza.auth.CookieCredential;
import com.ralreza.auth.DigestAuthCredential;
import com.ralreza.auth.LoginCredentials;
import com.ralreza.auth.UsernameCredential;
import com.ralreza.auth.login.LoginManager;
import com.ralreza.license.Feature;
import com.ralreza.license.LicenseManager;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.SystemManager;
import com.ralreza.server.ValidationException;
import com.ralreza.server.gateway.CachePolicy;
import com.ralreza.server.gateway.GatewayManager;
import com.ralreza.server.gateway.ResponseCache;
import com.ralreza.server.gateway.VirtualDirectory;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.idp.IdpPolicyProcessor;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.AbstractListener;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.AclManager;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ListenerDefaults;
import com.ralreza.server.listener.ListenerException;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.server.listener.RequestReceiver;
import com.ralreza.server.listener.RequestProcessor;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.listener.http.filter.CodecPool;
import com.ralreza.server.listener.http.filter.RequestHandler;
import com.ralreza.server.listener.http.filter.RequestContext;
import com.ralreza.server.listener.http.filter.RequestManagerException;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.PolicyLogConfig;
import com.ralreza.server.management.AbstractApiPolicy;
import com.ralreza.server.management.ApiPolicy;
import com.ralreza.server.monitoring.MonitoringManager;
import com.ralreza.server.monitoring.MonitoringRequestHandler;
import com.ralreza.server.monitoring.ga.GAHit;
import com.ralreza.server.monitoring.ga.GAPolicy;
import com.ralreza.server.monitoring.ga.GoogleAnalyticsSender;
import com.ralreza.server.portalapi.PortalApiEngine;
import com.ralreza.server.portalapi.PortalApiManager;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.DebugProcessContext;
import com.ralreza.server.process.DocIdentificationManager;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.WrongParentTypeException;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSStsProjectNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.process.webservice.WebServiceManager;
import com.ralreza.server.process.webservice.sts.StsXmlPolicy;
import com.ralreza.server.process.wsdl.WsdlInfoException;
import com.ralreza.server.quarantine.QuarantineException;
import com.ralreza.server.quarantine.QuarantineManager;
import com.ralreza.server.restapi.RestApiEngine;
import com.ralreza.server.restapi.RestApiManager;
import com.ralreza.server.security.CertificateUtils;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SslTerminationPolicy;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.LoginException;
import com.ralreza.server.security.saml2.SamlMetadata;
import com.ralreza.server.security.saml.metadata.StsSamlMetadata;
import com.ralreza.server.security.xacml.XacmlManager;
import com.ralreza.server.waf.WafManager;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.CookieUtils;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.MultiMap;
import com.ralreza.util.SocketUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.collections.CollectionUtils;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpTunnel;
import org.mortbay.jetty.servlet.ServletHttpRequest;
import org.mortbay.util.InetAddrPort;
import org.mortbay.util.StringUtil;

/**
 * Implements RequestReceiver so the selected engine can drive each request through the callbacks
 * below, while HttpServlet supplies the container entry points init, service and destroy.
 */
public class HttpProxyReceiver extends HttpServlet
    implements RequestReceiver
{
  private static final long serialVersionUID = 1L;

/*
 * Constants
 */
  private static final TypedLogger LOG =
      LoggingManager.getInstance().getSystemLogger();

  /**
   * Lower-cased once so copyRequestHeaders can compare each lower-cased header name against it,
   * whatever case the client used for Authorization.
   */
  private static final String HEADER_AUTH_LOWER = "Authorization".toLowerCase();

  /**
   * Maximum nonce age given to the shared digest context in the constructor.
   */
  private static final long DIGEST_MAX_NONCE_AGE = 10000L;

  /**
   * Request attribute under which Basic and Digest authentication store the username of a failed
   * login; handleAuthError reports it to the identity provider, and checkAuthentication passes it
   * to the ACL checks, using an empty string when no failure stored one.
   */
  public static final String UNAUTHORIZED_USER_PROPERTY =
      "com.ralreza.http.unauthuser";

  /**
   * Loopback address that handleConnect connects its tunnel socket to; the tunnel socket is
   * connected here, not to the requested host.
   */
  private static final String LOCALHOST = "127.0.0.1";
  /**
   * Authentication method codes 0 to 6, recorded in AuthMethodRecord and passed as the
   * identity-provider type in failure reports; AUTH_NONE means no method has been recorded yet.
   */
  public static final int AUTH_NONE = 0;
  public static final int AUTH_COOKIE = AUTH_NONE + 1;
  public static final int AUTH_FORM = AUTH_NONE + 2;
  public static final int AUTH_BASIC = AUTH_NONE + 3;
  public static final int AUTH_DIGEST = AUTH_NONE + 4;
  public static final int AUTH_KERBEROS = AUTH_NONE + 5;
  public static final int AUTH_SSL = AUTH_NONE + 6;

  /*
   * Members
   */
  private String[] _localParts;

  /**
   * Static map from the servlet's proxy.engine init parameter to the engine that runs each
   * request. It is filled once when the class is first used; init looks the parameter up here, so
   * an absent parameter selects the default RequestProcessor, and HashMap.get yields null for any
   * name not registered.
   */
  private static final class EngineRegistry
  {
    private static final String defaultEngineName = null;
    private static final Map<String, RequestProcessor> engines =
        new HashMap<String, RequestProcessor>();
    static
    {
      // mapping null to the RequestProcessor means that when the parameter is not
      // set, this processor will be used instead.
      engines.put(defaultEngineName, RequestProcessor.getInstance());
      engines.put("idpEngine", IdpPolicyProcessor.getInstance());
      engines.put("restApiEngine", RestApiEngine.getEngine());
      engines.put("portalApiEngine", PortalApiEngine.getEngine());
      engines.put("monitoringEngine", MonitoringRequestHandler.getInstance());
    }
  }

  /**
   * Lifetime of the generated analytics client-id cookie; updateGoogleAnalytics converts 730 days
   * to 63,072,000 seconds for setMaxAge.
   */
  private static final int COOKIE_EXPIRATION_DAYS = 730;

  /**
   * Shared pool of codec filters; a filter taken from it as a fallback must be released back, as
   * marshall and quarantineRequest do in finally blocks and cleanup does for the request filter.
   */
  private final CodecPool _codecPool;

  /**
   * One digest context for the whole servlet, shared by every request: getDigestAuthUser validates
   * nonces against it and addAuthHeader issues challenges from it, both with the state's received
   * time as the age value.
   */
  private final DigestAuth _digestContext;

  /**
   * Local mount path from local.path; also the source of the digest domain, of the wildcard parts,
   * and the path given to the context ACL check.
   */
  private String _localContextPath;

  /**
   * Remote path from remote.path; becomes the state's context path when a remote policy is used,
   * with wildcards filled from the request URI when both paths contain '*'.
   */
  private String _remoteContextPath;

  /**
   * The name of the ACL to use for doing URL-based authorization.
   */
  private String _contextAclName;

  /**
   * The name of the XACML policy to use for access checks.
   */
  private String _xacmlPolicyName;

  /**
   * SOAP version of the virtual directory, set only for WSDL and web-service projects and copied
   * into each ProcessState by initProcessState.
   */
  private String _soapVersion;

  /**
   * True only when the SSL termination policy both authenticates clients and maps them to users;
   * sslAuth then logs the certificate holder in.
   */
  private boolean _mapSSLDNToUser;

  /**
   * When set, sslAuth logs in with the certificate subject common name alone instead of the whole
   * certificate.
   */
  private boolean _useUserAttrOnly;

  /**
   * ACL policy from the SSL termination policy, used both for the certificate login and for the
   * access check that follows it in sslAuth.
   */
  private String _mapSSLDNAcl;

  /**
   * Name of the remote policy looked up for each request; read from remote.policyname only when
   * use.remote is true.
   */
  private String _defaultRemotePolicyName;

  /**
   * Error template from error.template, or the listener policy's template when that parameter is
   * blank; initProcessState copies it into every state.
   */
  private String _errorTemplateName;

  /**
   * Redirect policy name taken from the virtual directory; drives the error redirect in
   * sendToClient and the redirect after authentication.
   */
  private String _redirectPolicy;

  /**
   * API policy name from api.policy. When non-empty the request target becomes the API policy's
   * dummy node, Basic authentication may go through AccessManager, document queries are skipped
   * and cleanup logs the API session out.
   */
  private String _apiPolicy;

  /**
   * Singleton used to resolve listener, remote and redirect policies by name.
   */
  private final CommunicationManager _commManager;

  /**
   * Virtual directory served: the API policy's directory, replaced by the virtual.dir node when
   * that parameter is present. When neither is set it stays null and checkAuthentication does
   * nothing.
   */
  private VirtualDirectory _virtualDirectory;

  /**
   * Virtual directory node used as the request target id when no API policy is set.
   */
  private Node _requestFilterNode;

  /**
   * Id of the owning project, stored as each state's request id and used to look the project up
   * for WAF policies and logging configuration; null without a virtual.dir node.
   */
  private Integer _projectNodeId;

  /**
   * True for WSDL and web-service projects; copied into each state so shortCircuit can answer wsdl
   * and xsd queries.
   */
  private boolean _processAsWsdl;

  private boolean _processOpenApi;

  /**
   * Project protection flags, copied into each state by initProcessState.
   */
  private boolean _protectVirtualResource;

  private boolean _protectRootResource;

  /**
   * Listener policy resolved in init; init throws ServletException when it is missing, so the
   * request methods use it without null checks.
   */
  private HttpListenerPolicy _policy;

  /**
   * Built only when trailing.filter is set; matches the request in initProcessState and handles
   * the unmatched case in shortCircuit.
   */
  private UriPatternFilter _pathFilter;

  private boolean _useRemotePolicy;

  /**
   * From proxy.mode; marshall adds a Via header to freshly marshalled responses when set, and
   * isProxyMode reports it.
   */
  private boolean _proxyMode;

  /**
   * From discard.response; sendToClient clears the body of every response outside the error phase
   * when set.
   */
  private boolean _discardResponse;

  private String _digestAuthDomain;

  /**
   * The proxy engine handling this request.
   */
  private RequestProcessor _proxyEngine;

  /**
   * The holder of the parent HTTP proxy listener, created in init().
   */
  private HttpProxyHolder _httpProxyPolicy;

  /**
   * The name of the cache policy to reply with. Will be null if the response should not be cached.
   * */
  private String _cachePolicy;

  /*
   * Constructors
   */

  /**
   * Constructs a new "HttpProxyReceiver".
   */
  public HttpProxyReceiver()
  {
    // Defaults for the flags that init later overwrites from servlet parameters.
    _proxyMode = false;
    _discardResponse = false;
    _useRemotePolicy = false;

    _codecPool = CodecPool.getInstance();
    _commManager = CommunicationManager.getInstance();

    // set up if a Digest authentication is needed
    _digestContext = new DigestAuth();
    // The digest context is configured once here; request code only validates nonces and issues
    // challenges with it.
    _digestContext.setMaxNonceAge(DIGEST_MAX_NONCE_AGE);
    _digestContext.setStale(true);
  }

  /**
   * Fills a new ProcessState from the servlet request and the settings gathered in init. The
   * target id is the API policy's dummy node when api.policy is set, otherwise the virtual
   * directory node or null. With a remote policy, a missing policy only logs a warning and leaves
   * the remote policy and context path unset. The request headers are copied and the optional path
   * filter runs only after every other field is set.
   */
  @Override
  public void initProcessState(ProcessState state)
    throws AbortException
  {
    HttpServletRequest request = state.getRequest();
    state.setListenerPolicy(_policy);
    state.setCharset(_errorTemplateName);

    Integer targetId;
    if (StringUtils.isEmpty(_apiPolicy)) {
      targetId = (_requestFilterNode == null ? null : _requestFilterNode.getId());
    }
    else {
      targetId = this.getApiPolicy().getDummyNodeId();
    }
    state.setTargetId(targetId);

    state.setRequestId(_projectNodeId);
    if (_virtualDirectory instanceof FSVirtualDirectoryNode) {
      state.setVirtualDirectoryNode((FSVirtualDirectoryNode) _virtualDirectory);
    }
    state.setDeferred(_processAsWsdl);
    state.setClosed(_processOpenApi);
    state.setRecoverable(_protectVirtualResource);
    state.setSessionless(_protectRootResource);
    // Client IP as resolved by HttpUtil; log compares it with the socket address to report a
    // client-IP header override.
    state.setClientHost(HttpUtil.getClientIp(request));
    state.setContentLanguage(_soapVersion);
    String requestUri = request.getRequestURI();
    state.setRequestUri(requestUri);
    state.setContentType(request.getContentType());
    // The Content-Encoding request header is kept in this slot; disableChunking treats a non-null
    // value as modified content and then leaves Content-Length unset.
    state.setSessionId(request.getHeader("Content-Encoding"));
    state.setAction(request.getQueryString());
    state.setHttpMethod(request.getMethod());

    if (_useRemotePolicy) {
      try {
        AbstractRemotePolicy remotePolicy = _commManager.getPolicyOfType(
            _defaultRemotePolicyName,
            AbstractRemotePolicy.class);
        state.setRemotePolicy(remotePolicy);
        // _localParts exists only when both paths contain '*', so only then is the remote path's
        // wildcard filled from the actual request URI.
        if (_localParts != null) {
          state.setContextPath(HttpAuthHelper.expandWildcards(_localParts, _remoteContextPath,
              requestUri));
        }
        else {
          state.setContextPath(_remoteContextPath);
        }
      }
      catch (PolicyNotFoundException ex) {
        // A missing remote policy is not fatal here; processing continues without one.
        LOG.warning("PXSRV_POL_NOT_EXIST", _defaultRemotePolicyName);
      }
    }
    copyRequestHeaders(request, state);
    if (_pathFilter != null) {
      _pathFilter.matchRequest(state, request);
    }
  }

  /**
   * Checks the resolved client IP, which may come from a client-IP header rather than the socket,
   * against the listener's IP ACL and the virtual directory.
   */
  @Override
  public boolean isIpAllowed(ProcessState state)
  {
    String id = HttpUtil.getClientIp(state.getRequest());
    return AclManager.isIpAllowed(id, _policy.getIpAclPolicy(),
        _virtualDirectory);
  }

  /**
   * Prefers the state's original URI and falls back to the Host header only when that is empty and
   * a request exists; no host ACL policy name is passed.
   */
  @Override
  public boolean isHostAllowed(ProcessState state)
  {
    HttpServletRequest request = state.getRequest();
    String hostname = state.getOriginalUri();
    if (StringUtils.isEmpty(hostname) && request != null) {
      hostname = request.getHeader("Host");
    }
    return AclManager.isHostAllowed(hostname, null, _virtualDirectory);
  }

  /**
   * Does nothing without a virtual directory. Otherwise takes the authentication settings from the
   * listener policy or from the directory, as the directory's isUseListenerAuth flag decides, and
   * runs the full check with them.
   */
  @Override
  public void checkAuthentication(ProcessState state, DataFunnel funnel)
    throws ConstraintException, AbortException, LowMemoryException
  {
    if (_virtualDirectory != null) {
      if (_virtualDirectory.isUseListenerAuth()) {
        checkAuthentication(state,
            funnel,
            _policy.isUseCookieAuthentication(),
            _policy.isUseFormPostAuthentication(),
            _policy.getUsernameParameter(),
            _policy.getPasswordParameter(),
            _policy.isUseBasicAuthentication(),
            _policy.isUseDigestAuthentication(),
            _policy.isUseKerberosAuthentication(),
            _policy.isRequirePasswordAuthentication());
      }
      else {
        checkAuthentication(state,
            funnel,
            _virtualDirectory.isUseCookieAuth(),
            _virtualDirectory.isUseFormAuth(),
            _virtualDirectory.getUsernameParameter(),
            _virtualDirectory.getPasswordParameter(),
            _virtualDirectory.isUseBasicAuth(),
            _virtualDirectory.isUseDigestAuth(),
            _virtualDirectory.isUseKerberosAuth(),
            _virtualDirectory.isRequireAuth());
      }
    }
  }

  /**
   * Makes the same listener-or-directory choice as checkAuthentication, packed as AuthParams: the
   * listener policy when the directory defers to the listener, the directory otherwise. State and
   * funnel are set in both cases.
   */
  public static AuthParams getAuthParams(ProcessState state, DataFunnel funnel,
      VirtualDirectory virtualDir, HttpListenerPolicy listenerPolicy)
  {
    AuthParams.Builder b = new AuthParams.Builder()
        .setState(state).setFunnel(funnel);
    AuthParams params;
    if (virtualDir.isUseListenerAuth()) {
      params = b.setPolicy(listenerPolicy).build();
    }
    else {
      params = b.setDirectory(virtualDir).build();
    }
    return params;
  }

  /**
   * Runs each enabled scheme in a fixed order (cookie, form, Basic, Digest, Kerberos), then the
   * SSL client certificate, then the listener ACL, context ACL and XACML checks. A later scheme
   * may replace the user or the error left by an earlier one, and authMethod ends as the last
   * enabled scheme. Abort and constraint failures are held until the redirect step has run, then
   * rethrown, constraint first.
   */
  private final void checkAuthentication(ProcessState state, DataFunnel funnel,
      boolean useCookieAuthentication,
      boolean useFormPostAuthentication,
      String usernameParameter,
      String passwordParameter,
      boolean useBasicAuthentication,
      boolean useDigestAuthentication,
      boolean useKerberosAuthentication,
      boolean requirePasswordAuthentication)
    throws ConstraintException, AbortException, LowMemoryException
  {
    ConstraintException ce = null;
    AbortException ae = null;
    HttpServletRequest request = state.getRequest();

    LoginManager loginMgr = LoginManager.getInstance();
    LoginException errorException = null;
    int authMethod = AUTH_NONE;
    AuthMethodRecord amr = new AuthMethodRecord();
    // The listener's ACL takes precedence when the policy needs one; otherwise the context ACL
    // from init governs every credential login below.
    String aclName = (_policy.needsAcl() ? _policy.getAclPolicyName() : _contextAclName);

    try {
      if (useCookieAuthentication) {
        Cookie[] cookies = request.getCookies();
        // authMethod records the cookie scheme even when no cookies were sent; the login itself
        // runs only when cookies are present.
        authMethod = AUTH_COOKIE;
        if (cookies != null && cookies.length > 0) {
          CookieCredential credential = new CookieCredential("forum", cookies,
              state.getClientHost(), state.getRequestPath());
          if (LOG.isFineEnabled()) {
            LOG.fine("HTPR_AUTHENTICATING_COOKIES", aclName);
          }
          credential.setAclPolicy(aclName);
          errorException = cookieAuth(state, loginMgr, amr, credential);
        }
      }

      if (useFormPostAuthentication) {
        String username = request.getParameter(usernameParameter);
        String password = request.getParameter(passwordParameter);
        authMethod = AUTH_FORM;
        // do not do anything if there is no username or password.
        if (!StringUtils.isEmpty(username) && !StringUtils.isEmpty(password)) {
          // If needed, strip the domain prefix from the username

          username = HttpAuthHelper.stripDomain(username);
          LoginCredentials lc = new LoginCredentials("forum", username, password,
              state.getClientHost(), state.getRequestPath());
          errorException = formPostAuth(state, loginMgr, errorException, amr, aclName, username,
              lc);
        }
      }

      // When any header scheme is enabled and an Authorization header is present, the state is
      // flagged for the post-authentication redirect and AUTH_BASIC is recorded provisionally;
      // getDigestAuthUser replaces it with AUTH_DIGEST when the header parses as Digest.
      if (!state.isSslRequired() && (useBasicAuthentication
                                     || useDigestAuthentication
                                     || useKerberosAuthentication)
          && (request.getHeader("Authorization") != null)) {
        state.setSslRequired(true);
        amr.setMethod(AUTH_BASIC);
      }

      // Basic failures never set errorException, because getBasicAuthUser only logs them; the
      // failed username reaches handleAuthError through the request attribute instead.
      if (useBasicAuthentication) {
        authMethod = AUTH_BASIC;
        AccessUser user = getBasicAuthUser(state, aclName, request, amr);
        if (user != null) {
          this.setAuthenticatedUser(state, user);
        }
      }

      if (useDigestAuthentication) {
        authMethod = AUTH_DIGEST;
        errorException = digestAuth(state, request, errorException, amr, aclName);
      }

      if (useKerberosAuthentication) {
        authMethod = AUTH_KERBEROS;
        errorException = kerberosAuth(state, request, errorException, amr, aclName);
      }

      // Reports a failure only when password authentication is required and no scheme left a user
      // on the state.
      handleAuthError(state, useBasicAuthentication, requirePasswordAuthentication,
          request, errorException, authMethod, amr);

      // Runs after the password schemes, so a mapped certificate user replaces any user they set
      // once the conflicting-credentials check passes.
      setupSSLClientAuth(state, request);

      String username = (String) request.getAttribute(UNAUTHORIZED_USER_PROPERTY);
      if (username == null) {
        username = "";
      }
      // Two separate ACL checks, the listener policy's ACL with its reference name, then the
      // context.acl ACL with the local path, each given the failed username or an empty string.
      _proxyEngine.checkAccessDetailed(state, _policy.getAclPolicyName(),
          0, _policy.getReferenceName(), username);
      _proxyEngine.checkAccessDetailed(state, _contextAclName, 1,
          _localContextPath, username);
      XacmlManager.checkAccess(_xacmlPolicyName, state);
    }
    catch (AbortException abe) {
      ae = abe;
    }
    catch (ConstraintException cet) {
      ce = cet;
    }

    // The redirect runs when a credential was submitted or an error occurred. keepAlive is true
    // only without exceptions and when a user was set or the SSL step marked the state keep-alive:
    // a successful form login gives true, a rejected ACL check gives false.
    if (state.isSslRequired() || ce != null || ae != null) {
      boolean keepAlive = ((state.getAccessUser() != null) || state.isKeepAlive()) && ae == null
                          && ce == null;
      HttpAuthHelper.redirectIfNeeded(_redirectPolicy, keepAlive, state, funnel);
    }

    // Rethrown only after the redirect step, so that step runs for failed requests too.
    if (ce != null) {
      throw ce;
    }
    if (ae != null) {
      throw ae;
    }
  }

  /**
   * Applies only to SSL-enabled listeners, and only when the container put a client certificate in
   * the com.ralreza.ssl.client.certificate request attribute.
   */
  private void setupSSLClientAuth(ProcessState state, HttpServletRequest request)
    throws ConstraintException, LowMemoryException, AbortException
  {
    if (_policy.isListenerSSLEnabled()) {
      X509Certificate certificate = (X509Certificate) request
          .getAttribute("com.ralreza.ssl.client.certificate");
      if (certificate != null) {
        sslAuth(certificate, state);
      }
    }
  }

  /**
   * The reported type starts as AUTH_BASIC when Basic is enabled, else the last tried scheme, and
   * is replaced by any method recorded in amr. Example: Basic and Digest enabled and the header
   * parses as Digest, so amr holds AUTH_DIGEST and 4 is reported. The username is null when no
   * Basic or Digest failure stored one.
   */
  private void handleAuthError(ProcessState state, boolean basic, boolean password,
      HttpServletRequest request, LoginException errorException, int authMethod,
      AuthMethodRecord amr)
    throws ConstraintException, LowMemoryException
  {
    if (password) {
      if (state.getAccessUser() == null) {
        String username = (String) request.getAttribute(UNAUTHORIZED_USER_PROPERTY);
        int idpType = basic ? AUTH_BASIC : authMethod;
        if (amr.getMethod() != AUTH_NONE) {
          idpType = amr.getMethod();
        }
        HttpAuthHelper.reportIdpAuthFailure(username, idpType, state, errorException);
      }
    }
  }

  /**
   * Kerberos success marks the state persistent, where form, Basic and Digest mark it
   * authenticated through setAuthenticatedUser. A LoginException replaces any earlier error;
   * otherwise the incoming error is passed through.
   */
  private LoginException kerberosAuth(ProcessState state, HttpServletRequest request,
      LoginException errorException,
      AuthMethodRecord amr, String aclName)
    throws ConstraintException, LowMemoryException
  {
    AccessUser user = null;
    try {
      user = HttpAuthHelper.authenticateKerberos(state, aclName, request, amr);
    }
    catch (LoginException le) {
      errorException = le;
    }
    if (user != null) {
      HttpAuthHelper.rejectConflictingCredentials(user, state);
      state.setAccessUser(user);
      state.setPersistent(true);
    }
    return errorException;
  }

  /**
   * Returns the incoming error unless the digest login threw a LoginException; nonce failures are
   * handled inside getDigestAuthUser and do not reach here.
   */
  private LoginException digestAuth(ProcessState state, HttpServletRequest request,
      LoginException errorException,
      AuthMethodRecord amr, String aclName)
    throws ConstraintException, LowMemoryException
  {
    AccessUser user = null;
    try {
      user = getDigestAuthUser(state, aclName, request, amr);
    }
    catch (LoginException le) {
      errorException = le;
    }
    if (user != null) {
      this.setAuthenticatedUser(state, user);
    }
    return errorException;
  }

  /**
   * Flags the state for the post-authentication redirect and records AUTH_FORM before the login,
   * so both hold even when the login fails. A thrown LoginException is logged as a warning and
   * returned; a plain null user is logged at fine level only.
   */
  private LoginException formPostAuth(ProcessState state, LoginManager loginMgr,
      LoginException errorException, AuthMethodRecord amr, String aclName,
      String username, LoginCredentials lc)
    throws ConstraintException, LowMemoryException
  {
    boolean errorLogged = false;
    if (LOG.isFineEnabled()) {
      LOG.fine("HTPR_AUTHENTICATING_FORM_POST_CREDENTIALS", aclName);
    }
    state.setSslRequired(true);
    amr.setMethod(AUTH_FORM);
    AccessUser user = null;
    lc.setAclPolicy(aclName);
    try {
      user = loginMgr.login(lc, state);
    }
    catch (LoginException le) {
      LOG.warning("HTPR_FORM_AUTH_FAILED", username, le);
      errorLogged = true;
      errorException = le;
    }
    finally {
      if (user == null) {
        if (!errorLogged) {
          LOG.fine("HTPR_FORM_AUTH_FAILED", username);
        }
      }
      else {
        if (LOG.isFineEnabled()) {
          LOG.fine("HTPR_FORM_AUTH_SUCCEEDED", username);
        }
        this.setAuthenticatedUser(state, user);
      }
    }
    return errorException;
  }

  /**
   * On success the user is stored directly, without the conflicting-credentials check the other
   * schemes run, and the multipart flag is set. Since cookies are tried first, AUTH_COOKIE goes
   * into amr only if the redirect flag was already set before checkAuthentication began.
   */
  private LoginException cookieAuth(ProcessState state, LoginManager loginMgr, AuthMethodRecord amr,
      CookieCredential credential)
    throws ConstraintException, LowMemoryException
  {

    LoginException le = null;
    AccessUser user = null;
    try {
      user = loginMgr.login(credential, state);
    }
    catch (LoginException ex) {
      le = ex;
    }
    if (user != null) {
      state.setAccessUser(user);
      state.setMultipart(true);
    }
    if (state.isSslRequired()) {
      amr.setMethod(AUTH_COOKIE);
    }
    return le;
  }

  /**
   * Shared by form, Basic and Digest: rejects a user that conflicts with credentials already on
   * the state, then stores it and marks the state authenticated.
   */
  private void setAuthenticatedUser(ProcessState state, AccessUser user)
    throws ConstraintException, LowMemoryException
  {
    HttpAuthHelper.rejectConflictingCredentials(user, state);
    state.setAccessUser(user);
    state.setAuthenticated(true);
  }

  /**
   * Always stores the certificate and flags the redirect. With mapping enabled it logs in by
   * common name or by certificate, reports an SSL failure when no user results, and runs the SSL
   * ACL check whether or not the login succeeded. Without mapping, the certificate alone marks the
   * state keep-alive.
   */
  private void sslAuth(X509Certificate certificate, ProcessState state)
    throws ConstraintException, LowMemoryException, AbortException
  {

    AccessUser accessUser = null;
    state.setSslRequired(true);
    state.setCertificate(certificate);

    if (_mapSSLDNToUser) {
      LoginManager loginMgr = LoginManager.getInstance();
      LoginException errorException = null;
      Credential loginCred;
      if (_useUserAttrOnly) {
        String subjectCommonName = CertificateUtils.getSubjectCommonName(certificate);
        loginCred = new UsernameCredential("forum", subjectCommonName);
      }
      else {
        loginCred = new CertificateCredential("forum", certificate, state.getClientHost(),
            state.getRequestPath());
      }
      loginCred.setAclPolicy(_mapSSLDNAcl);
      try {
        accessUser = loginMgr.login(loginCred, state);
      }
      catch (LoginException le) {
        errorException = le;
      }
      if (accessUser == null) {
        HttpAuthHelper.reportIdpAuthFailure(null, AUTH_SSL, state, errorException);
      }
      else {
        HttpAuthHelper.rejectConflictingCredentials(accessUser, state);
        state.setAccessUser(accessUser);
        state.setKeepAlive(true);
      }
      _proxyEngine.checkAccessDetailed(state, _mapSSLDNAcl, 2,
          _policy.getListenerSSLPolicyName(), "");
    }
    else {
      state.setKeepAlive(true);
    }
  }

  /**
   * Returns null both when no Basic credentials parse and when login fails; failures are logged,
   * never thrown, and store the username in the request attribute. With an API policy, admin
   * policies log in through AccessManager under their domain policy, while other API policies log
   * in through LoginManager and then open an AccessManager session, which cleanup logs out.
   */
  private AccessUser getBasicAuthUser(ProcessState state, String aclName, HttpServletRequest request,
      AuthMethodRecord amr)
    throws ConstraintException, LowMemoryException
  {
    String[] userPass = HttpAuthHelper.parseBasicCredentials(request, amr);
    AccessUser user = null;
    if (userPass != null) {
      String username = userPass[0];

      // Strip the domain prefix if present

      username = HttpAuthHelper.stripDomain(username);
      String passwordVal = userPass[1];
      LoginManager loginMgr = LoginManager.getInstance();
      LoginCredentials lc = new LoginCredentials("forum", username, passwordVal,
          state.getClientHost(), state.getRequestPath());
      AccessManager accessMgr = AccessManager.getInstance();
      boolean errorLogged = false;
      lc.setAclPolicy(aclName);
      ApiPolicy apiPolicy = null;
      try {
        if (!StringUtils.isEmpty(_apiPolicy)) {
          apiPolicy = this.getApiPolicy();
        }
        // An admin API policy logs in through AccessManager against its domain policy. The user is
        // then read back from the credentials.
        if ((apiPolicy != null) && apiPolicy.isAdmin()) {
          // use the domain policy to govern access
          String domainPolicyName = apiPolicy.getDomainPolicy();
          lc.setDomainPolicy(accessMgr.getDomainPolicy(domainPolicyName));
          if (LOG.isFineEnabled()) {
            LOG.fine("HTPR_AUTHENTICATING_BASIC_AUTH_DOMAIN", domainPolicyName);
          }
          accessMgr.login(lc, null, apiPolicy.getConnectionInterface(),
              HttpUtil.getClientIp(request), request.getRemotePort());
          user = lc.getUser();
        }
        else {
          if (LOG.isFineEnabled()) {
            LOG.fine("HTPR_AUTHENTICATING_BASIC_AUTH", aclName);
          }
          user = loginMgr.login(lc, state);
          if ((apiPolicy != null) && (user != null)) {
            // when using api policies, the session is created here
            accessMgr.createSession(user, null,
                apiPolicy.getConnectionInterface(),
                HttpUtil.getClientIp(request), request.getRemotePort());
          }
        }
      }
      catch (LoginException ex) {
        LOG.warning("HTPR_BASIC_AUTH_FAILED_WITH_ERROR", username, ex);
        errorLogged = true;
      }
      finally {
        if (user != null) {
          if (LOG.isFineEnabled()) {
            LOG.fine("HTPR_BASIC_AUTH_SUCCEEDED", username);
          }
        }
        else {
          if (!errorLogged) {
            LOG.fine("HTPR_BASIC_AUTH_FAILED", username);
          }
          request.setAttribute(UNAUTHORIZED_USER_PROPERTY, username);
        }
      }
    }
    return user;
  }

  /**
   * Chooses the manager by comparing the configured engine with the REST and portal API engine
   * singletons, so _proxyEngine must be set first; init reads proxy.engine before api.policy for
   * this reason. Any other engine throws IllegalStateException.
   */
  private final ApiPolicy getApiPolicy()
  {
    final AbstractApiPolicy found;

    if (DeepObjects.deepEquals(_proxyEngine, RestApiEngine.getEngine())) {
      found = RestApiManager.getInstance().getRestApiPolicy(_apiPolicy);
    }
    else if (DeepObjects.deepEquals(_proxyEngine, PortalApiEngine.getEngine())) {
      found = PortalApiManager.getInstance().getPortalApiPolicy(_apiPolicy);
    }
    else {
      throw new IllegalStateException("Unrecognized API proxy engine: " + _proxyEngine);
    }

    return found;
  }

  /**
   * Only a header that parses as a valid Digest credential is processed; otherwise null is
   * returned and amr is untouched. An invalid nonce is logged, and a stale one marks the state
   * finished, which addAuthHeader reads as the stale flag of the next challenge. Any failure
   * stores the digest username in the request attribute, and a LoginException from the login
   * itself propagates to digestAuth.
   */
  private AccessUser getDigestAuthUser(ProcessState state, String aclName, HttpServletRequest request,
      AuthMethodRecord amr)
    throws LoginException, ConstraintException, LowMemoryException
  {
    AccessUser user = null;
    LoginManager loginMgr = LoginManager.getInstance();
    String header = request.getHeader("Authorization");
    DigestCredentials digest = new DigestCredentials(request.getMethod(), header);
    boolean errorLogged = false;

    if (digest.isValidDigest()) {
      amr.setMethod(AUTH_DIGEST);
      if (LOG.isFineEnabled()) {
        LOG.fine("HTPR_AUTHENTICATING_DIGEST_AUTH", aclName);
      }

      try {
        // getReceivedTime() is the age value for the nonce check. addAuthHeader passes the same value
        // to challenge(), so the check and the challenge agree.
        _digestContext.validateNonce(digest.getNonce(), state.getReceivedTime());
        DigestAuthCredential digestToValidate = new DigestAuthCredential("forum", digest);
        digestToValidate.setAclPolicy(aclName);
        user = loginMgr.login(digestToValidate, state);
      }
      catch (InvalidNonceException ine) {
        LOG.warning("HTPR_DIGEST_INVALID_NONCE", ine);
        errorLogged = true;
      }
      catch (StaleNonceException sne) {
        if (LOG.isFineEnabled()) {
          LOG.fine("HTPR_DIGEST_STALE_NONCE",
              new Object[]{Long.valueOf(sne.getAge()), Long.valueOf(sne.getMaxAge())});
        }
        errorLogged = true;
        state.markFinished();
      }
      finally {
        if (user != null) {
          if (LOG.isFineEnabled()) {
            LOG.fine("HTPR_DIGEST_AUTH_SUCCEEDED", digest.getUsername());
          }
        }
        else {
          if (!errorLogged && LOG.isFineEnabled()) {
            LOG.fine("HTPR_DIGEST_AUTH_FAILED", digest.getUsername());
          }
          request.setAttribute(UNAUTHORIZED_USER_PROPERTY, digest.getUsername());
        }
      }
    }
    return user;
  }

  /**
   * Answers requests that need no engine processing: CONNECT tunnels first, then wsdl and xsd
   * queries for WSDL projects whose directory allows WSDL access, then SAML metadata queries for
   * FS directories or STS projects. Both document branches require getLength to report no positive
   * length. A handled request is marshalled and sent here and true is returned; otherwise the path
   * filter, if any, handles the unmatched case.
   */
  @Override
  public boolean shortCircuit(ProcessState state)
    throws ConstraintException, AbortException, LowMemoryException
  {

    boolean isProcessed = false;
    byte[] body = null;
    DataFunnel funnel = new DataFunnel(null, null);
    FSProjectNode projectNode = state.getProjectNode();

    if (isHttpConnect(state)) {
      handleConnect(state);
      // A CONNECT reply carries an empty body.
      funnel.setBytes(new byte[0]);
      isProcessed = true;
    }
    else if (state.isDeferred() && (_virtualDirectory != null)
             && _virtualDirectory.isAccessWsdl() && (getLength(state) <= 0L)) {
      // The WSDL branch puts the body into the funnel here; the metadata branch below relies on
      // handleSamlMetadataRequest having filled the funnel itself.
      body = handleDocumentQuery(state, funnel, projectNode, true);
      isProcessed = body != null;
      funnel.setBytes(body);
    }
    else if ((getLength(state) <= 0L)
             && ((_virtualDirectory instanceof FSVirtualDirectoryNode) || (projectNode instanceof FSStsProjectNode))) {
      body = handleDocumentQuery(state, funnel, projectNode, false);
      isProcessed = body != null;
    }

    if (isProcessed) {
      finishProcessing(state, funnel);
    }
    else if (_pathFilter != null) {
      _pathFilter.applyUnmatched(state);
    }
    return isProcessed;
  }

  /**
   * A CONNECT is tunnelled only when the listener policy allows tunnels and the license has the
   * HTTP proxy policy feature; sendToClient calls this again to decide how to write the reply.
   */
  private boolean isHttpConnect(ProcessState state)
  {
    boolean result = false;
    LicenseManager lm = LicenseManagerFactory.getLicenseManagerInstance();
    if ("CONNECT".equalsIgnoreCase(state.getHttpMethod()) && _policy.isUseTunnel() &&
        lm.supportsFeature(Feature.HTTP_PROXY_POLICIES)) {
      result = true;
    }
    return result;
  }

  /**
   * Marking the state cached makes marshall reuse the request filter only for a complete state
   * whose filter needs a content length, and pass the content type through that filter. Elapsed
   * and last-access times are stamped before the response is sent.
   */
  public void finishProcessing(ProcessState state, DataFunnel funnel)
    throws AbortException, LowMemoryException
  {
    state.setCached(true);
    marshall(state, funnel);
    state.setElapsed(System.currentTimeMillis());
    state.setLastAccess(state.getElapsed());
    sendToClient(state, funnel);
  }

  /**
   * The content type is set only on success; any lookup failure becomes a server-fault
   * AbortException.
   */
  private byte[] handleWsdlRequest(ProcessState state, HttpServletRequest request)
    throws AbortException
  {
    byte[] body;
    try {
      state.setStartTime(System.currentTimeMillis());
      body = NamespaceManager.getInstance().getWsdlBytes(state.getRequestId(),
          state.getAccessUser(),
          request.getServerName(),
          request.getRequestURI(), state);
      state.setContentType("text/xml; charset=\"utf-8\"");
    }
    catch (WrongParentTypeException
        | UnboundNodeException
        | WsdlInfoException
        | PolicyNotFoundException e) {
      throw new AbortException(ErrorInfo.serverFaultOf(e), e);
    }
    return body;
  }

  /**
   * Only root requests (no path info, or '/') with a query string and no API policy qualify. The
   * query is lower-cased and matched by prefix: ?WSDL and ?xsd=a.xsd reach the WSDL branch when
   * isWsdl is true, ?metadata the SAML branch when it is false. Anything else returns null,
   * meaning not handled.
   */
  protected byte[] handleDocumentQuery(ProcessState state, DataFunnel funnel, FSProjectNode node,
      boolean isWsdl)
    throws AbortException
  {

    byte[] body = null;
    HttpServletRequest request = state.getRequest();
    String queryString = request.getQueryString();
    String pathInfo = request.getPathInfo();
    if ((pathInfo == null || "/".equals(pathInfo))
        && queryString != null && StringUtils.isEmpty(_apiPolicy)) {
      String query = queryString.toLowerCase();
      if (isWsdl && (query.startsWith("wsdl") || query.startsWith("xsd"))) {
        body = handleWsdlRequest(state, request);
      }
      else if (!isWsdl && query.startsWith("metadata")) {
        body = handleSamlMetadataRequest(state, funnel, request,
            node instanceof FSStsProjectNode ? (FSStsProjectNode) node : null);
      }
    }
    return body;
  }

  /**
   * Uses IdP metadata for an STS project and SP metadata for the virtual directory otherwise,
   * stores it in the funnel with an XML content type and runs the configured metadata process over
   * the funnel. When no metadata is produced the method returns null, so shortCircuit treats the
   * request as unhandled.
   */
  private byte[] handleSamlMetadataRequest(ProcessState state, DataFunnel funnel,
      HttpServletRequest request, FSStsProjectNode node)
    throws AbortException
  {
    byte[] data = null;
    try {
      if (node != null) {
        data = extractIdpMetadata(state, node, request);
      }
      else {
        data = extractSpMetadata(state, request);
      }
      state.setContentType("text/xml; charset=\"utf-8\"");
      funnel.setBytes(data);
      this.runMetadataProcess(state, funnel, node);
    }
    catch (UnboundNodeException
        | ConstraintException
        | ProcessException
        | com.ralreza.server.security.SecurityException
        | ParserConfigurationException
        | IOException
        | PolicyNotFoundException e) {
      throw new AbortException(ErrorInfo.serverFaultOf(e), e);
    }
    return data;
  }

  /**
   * Produces metadata only when the STS policy exists and declares at least one token type;
   * otherwise returns null.
   */
  private byte[] extractIdpMetadata(ProcessState state, FSStsProjectNode node,
      HttpServletRequest request)
    throws com.ralreza.server.security.SecurityException, ParserConfigurationException, IOException,
    UnboundNodeException, PolicyNotFoundException
  {
    String stsPolicyName = node.getWebServicePolicy();
    StsXmlPolicy policy = WebServiceManager.getInstance()
        .getStsXmlPolicy(stsPolicyName);
    byte[] data = null;
    if ((policy != null) && !CollectionUtils.isEmpty(policy.getTokenTypeSet())) {
      state.setStartTime(System.currentTimeMillis());
      data = StsSamlMetadata.generateMetadata(policy, request.getServerName());
    }
    return data;
  }

  /**
   * Generates metadata only when the directory has at least one identity reference for the request
   * host. The cast holds because a non-STS request reaches the metadata branch only when
   * _virtualDirectory is an FS directory node.
   */
  private byte[] extractSpMetadata(ProcessState state, HttpServletRequest request)
    throws UnboundNodeException, com.ralreza.server.security.SecurityException,
    ParserConfigurationException, IOException, PolicyNotFoundException
  {
    FSVirtualDirectoryNode vdNode = (FSVirtualDirectoryNode) _virtualDirectory;
    String host = request.getServerName();
    byte[] data = null;
    if (SamlMetadata.collectIdentityReferences(vdNode, host).size() > 0) {
      state.setStartTime(System.currentTimeMillis());
      data = SamlMetadata.generateMetadata(vdNode, host);
    }
    return data;
  }

  /**
   * Takes the process name and type from the STS policy or from the directory node and runs that
   * task list over the funnel, with the debug context matching the source; an empty name skips the
   * step.
   */
  private void runMetadataProcess(ProcessState state, DataFunnel funnel, FSStsProjectNode node)
    throws ConstraintException, ProcessException
  {
    String processName;
    ProcessType processType;

    boolean isSts = (node != null);
    if (isSts) {
      String webServicePolicyName = node.getWebServicePolicy();
      StsXmlPolicy policy = WebServiceManager.getInstance()
          .getStsXmlPolicy(webServicePolicyName);
      processName = policy.getSamlMetadataProcess();
      processType = policy.getSamlMetadataProcessType();
    }
    else {
      FSVirtualDirectoryNode vdNode = (FSVirtualDirectoryNode) _virtualDirectory;
      processName = vdNode.getSamlMetadataProcessName();
      processType = vdNode.getSamlMetadataProcessType();
    }
    if (!StringUtils.isEmpty(processName)) {
      DocIdentificationManager.runTaskList(processName, processType, funnel,
          state,
          isSts ? DebugProcessContext.STS : DebugProcessContext.PROJECT_RESPONSE);
    }
  }

  /**
   * Jetty 5 keeps the HTTP request of a servlet request behind a package-private accessor.
   */
  private static HttpRequest getHttpRequest(HttpServletRequest servletRequest)
    throws AbortException
  {
    try {
      Method accessor = ServletHttpRequest.class.getDeclaredMethod("getHttpRequest");
      accessor.setAccessible(true);
      return (HttpRequest) accessor.invoke(ServletHttpRequest.unwrap(servletRequest));
    }
    catch (ReflectiveOperationException e) {
      throw new AbortException(e);
    }
  }

  /**
   * The CONNECT target is first checked for an open port; an unreachable target or any parse error
   * aborts, since sendConnectError always throws. The tunnel socket is then registered with the
   * target URI, connected to a fixed local port, wrapped in an HttpTunnel with the listener's or
   * the default idle timeout, and attached to the Jetty connection. The success message goes into
   * the mapped path, which becomes the reason phrase and tells sendToClient not to write a body.
   */
  private void handleConnect(ProcessState state)
    throws AbortException
  {
    HttpRequest request = getHttpRequest(state.getRequest());
    String uri = request.getURI().toString();
    boolean isOpen = false;
    if (LOG.isFineEnabled()) {
      LOG.fine("FSRV_CONNECT_URI", uri);
    }
    try {
      InetAddrPort inetPort = new InetAddrPort(uri);
      isOpen = SocketUtil.isPortOpen(inetPort.getInetAddress().getHostAddress(), inetPort.getPort());
    }
    catch (Exception e) {
      // ignored; the port is treated as closed
    }
    if (!isOpen) {
      sendConnectError("FSRV_CONNECT_FAILED", uri, null, state);
    }
    state.setStartTime(System.currentTimeMillis());

    try {
      int port = 9443;

      Socket socket = new Socket();
      String successMessage = ResourceBundleWrapper.LOGGING.getString(
          "FSRV_CONNECTION_ESTABLISHED");

      socket.bind(null);
      SocketUtil.cacheTunnel(socket, uri);
      socket.connect(new InetSocketAddress(LOCALHOST, port));

      if (LOG.isFineEnabled()) {
        int sourcePort = socket.getLocalPort();
        LOG.fine("FSRV_CONNECT_PORTS",
            new Object[]{Integer.toString(sourcePort), Integer.toString(port)});
      }

      // idle timeout
      int idleTimeout = _policy.isOverrideIdleTimeout() ? _policy
          .getIdleTimeoutMillis() : ListenerDefaults.getIdleTimeout();
      HttpTunnel tunnel = new HttpTunnel(socket, null, null);
      tunnel.setTimeoutMs(idleTimeout);
      request.getHttpConnection().setHttpTunnel(tunnel);
      state.setMappedPath(successMessage);
    }
    catch (Exception e) {
      sendConnectError("FSRV_CONNECT_TUNNEL_FAILED", uri, e, state);
    }
  }

  /**
   * Logs with or without the cause, puts the localized message in the mapped path as the reason
   * phrase, and always ends by throwing a server-fault AbortException.
   */
  private static void sendConnectError(String key, Object p1, Exception e,
      ProcessState state)
    throws AbortException
  {
    String errorMessage = ResourceBundleWrapper.LOGGING.getString(key, p1);
    if (e == null) {
      LOG.warning(key, p1);
    }
    else {
      LOG.warning(key, p1, e);
    }
    state.setMappedPath(errorMessage);
    throw new AbortException(ErrorInfo.serverFault(errorMessage));
  }

  /**
   * Resets the response, discarding any buffered status, headers and body, then sets only an
   * FSStealth header and closes the output stream. Stream errors are logged, not thrown.
   */
  @Override
  public void closeWithStealth(ProcessState state)
  {

    HttpServletResponse response = state.getResponse();
    if (LOG.isFinerEnabled()) {
      LOG.finer("Being stealthy ...");
    }
    response.reset();
    try {
      OutputStream out = response.getOutputStream();
      response.addIntHeader("FSStealth", 0);
      if (out != null) {
        out.close();
      }
    }
    catch (IOException io) {
      LOG.warning("FSRV_STEALTH_ERR", io);
    }
  }

  /**
   * The HTTP status is carried in state.getHttpStatus() and the reason phrase in
   * state.getMappedPath(). redirectOnError stores 303 there and handleConnect stores its messages
   * there. With no mapped path, the container's default phrase is used.
   */
  private void setResponseCode(HttpServletResponse response, ProcessState state)
  {
    int httpStatus = state.getHttpStatus();
    String mappedPath = state.getMappedPath();
    if (StringUtils.isEmpty(mappedPath)) {
      response.setStatus(httpStatus);
    }
    else {
      response.setStatus(httpStatus, mappedPath);
    }
  }

  /**
   * Copies every value of every request header into an encoded MultiMap in arrival order.
   * Authorization values are matched without regard to case and saved as the state's route key;
   * with several, the last one wins. Finest logging masks them.
   */
  private void copyRequestHeaders(HttpServletRequest request, ProcessState state)
  {
    boolean isFinestEnabled = LOG.isFinestEnabled();

    MultiMap hdrValues = new MultiMap();
    hdrValues.setEncoded(true);

    String headerName, authValue;
    Enumeration<?> headerEnum = request.getHeaderNames();

    while (headerEnum.hasMoreElements()) {
      headerName = (String) headerEnum.nextElement();
      String lowered = headerName.toLowerCase();
      Enumeration<?> vals = request.getHeaders(headerName);
      while (vals.hasMoreElements()) {
        authValue = (String) vals.nextElement();
        boolean isAuthHeader = HEADER_AUTH_LOWER.equals(lowered);
        // if it is an authorization header, save the header value
        if (isAuthHeader) {
          state.setRouteKey(authValue);
          if (LOG.isFineEnabled()) {
            LOG.finest("PXSRV_AUTH_CRED_SAVED");
          }
        }
        hdrValues.add(headerName, authValue);
        if (isFinestEnabled) {
          // credentials are not written to the log
          LOG.finest("client request header stored - " + headerName + ": "
                     + (isAuthHeader ? "****" : authValue));
        }
      }
    }
    state.setRequestHeaders(hdrValues);
  }

  /**
   * Writes the finished response once; a response already committed is left untouched. The error
   * redirect must set status 303 and the Location value before headers and status are written, and
   * Content-Length must be set before the body is written out. Afterwards the written length is
   * stored in the state's timestamp and the response is cached when a policy applies, with cache
   * failures only logged.
   */
  @Override
  public void sendToClient(ProcessState state, DataFunnel funnel)
    throws AbortException
  {
    HttpServletRequest request = state.getRequest();
    HttpServletResponse response = state.getResponse();
    if (response.isCommitted()) {
      return;
    }
    try {
      ErrorInfo errs = state.getErrorState();
      // Only errors without their own error status are redirected, and only when the directory
      // names a redirect policy.
      if ((errs != null) && !errs.isErrorStatus()
          && !StringUtils.isEmpty(_redirectPolicy)) {
        RedirectPolicy policy = _commManager.getRedirectPolicy(
            _redirectPolicy);
        redirectOnError(policy, state, funnel, request);
      }

      updateGoogleAnalytics(state);

      addResponseHeaders(response, state);
      setResponseCode(response, state);

      // The query-string slot carries the redirect URI built by redirectOnError.
      String redirectLocation = state.getQueryString();
      if (!StringUtils.isEmpty(redirectLocation)) {
        response.setHeader("Location", redirectLocation);
      }

      if (_discardResponse && !state.isErrorPhase()) {
        funnel.clear();
      }

      if (!_policy.isUseChunking()) {
        disableChunking(response, state, funnel);
      }

      int httpStatus = state.getHttpStatus();
      ProcessState.ProcessAs orientation = state.getProcessAs();
      // For a 401 challenge to an HTTP/1.1 client that sent Expect: 100-continue, the unread
      // request body is read to end of stream in one-kilobyte chunks and discarded.
      if ((httpStatus == 401)
          && (orientation == ProcessState.ProcessAs.REQUEST)) {
        String protocol = request.getProtocol();
        if ("100-continue".equalsIgnoreCase(
            request.getHeader("Expect"))
            && "HTTP/1.1".equals(protocol)) {
          InputStream in = request.getInputStream();
          byte[] buffer = new byte[(int) BinaryDataUnit.KILOBYTES.toBytes(1)];
          while (in.read(buffer) != -1) {
            // this is to flush the stream of pending data
          }
        }
      }

      if (isHttpConnect(state)) {
        // if the tunnel is connected already, it will be false
        if (StringUtils.isEmpty(state.getMappedPath())) {
          funnel.writeOut();
          state.setTimestamp(funnel.getLength());
        }
        else {
          state.setTimestamp(0L);
        }
      }
      else {
        funnel.writeOut();
        state.setTimestamp(funnel.getLength());
      }

      CachePolicy policy = getCachePolicy(state);
      if (policy != null) {
        try {
          cacheResponse(policy, state, funnel);
        }
        catch (Exception e) {
          LOG.warning("HTPR_FAILED_TO_CACHE_RESPONSE", policy.getDisplayString(), e);
        }
      }
    }
    catch (DataFunnelExportException
        | IOException e) {
      throw new AbortException(ErrorInfo.serverFaultOf(e), e);
    }
  }

  /**
   * The directory's analytics settings are used when enabled there; the project's apply only when
   * the directory is absent or disables analytics. A hit is sent only with a policy reference. The
   * client id is the policy's constant client, else the GA_COOKIE value, with a new random UUID
   * cookie issued for 730 days when the client sent none. Validation failures are logged.
   */
  public void updateGoogleAnalytics(ProcessState state)
  {
    boolean isEnabled = false;
    String policyReference = null;
    FSProjectNode projectNode;
    FSVirtualDirectoryNode virtualDirectory = state.getVirtualDirectoryNode();
    if (virtualDirectory != null) {
      isEnabled = virtualDirectory.isGAEnabled();
      policyReference = virtualDirectory.getGAPolicyReferenceName();
    }
    projectNode = state.getProjectNode();
    if (!isEnabled && (projectNode != null)) {
      isEnabled = projectNode.isGAEnabled();
      policyReference = projectNode.getGAPolicyReferenceName();
    }
    if (isEnabled && (policyReference != null)) {
      GAPolicy policy = MonitoringManager.getInstance().getGAPolicy(
          policyReference);
      String constantClient = policy.getConstantClient();
      String clientId;
      if (StringUtils.isEmpty(constantClient)) {
        Cookie cookie = CookieUtils.findCookie(state.getRequest().getCookies(), "GA_COOKIE");
        if (cookie == null) {
          // create if missing
          cookie = new Cookie("GA_COOKIE", UUID.randomUUID().toString());
          cookie.setMaxAge((int) TimeUnit.DAYS.toSeconds(COOKIE_EXPIRATION_DAYS));
          state.getResponse().addCookie(cookie);
        }
        clientId = cookie.getValue();
      }
      else {
        clientId = constantClient;
      }
      try {
        GoogleAnalyticsSender.sendAsync(
            new GAHit(DocIdentificationManager.getContext(),
                policy, state, clientId));
      }
      catch (ValidationException e) {
        LOG.warning("GAP_SEND_FAILED_ONLY_HTTP", e);
      }
    }
  }

  /**
   * Requires the cache license feature. The response is stored when isCachedResponseStale returns
   * true. I/O and low-memory errors are reported to the cache and rethrown, and the catch around
   * this call in sendToClient logs them.
   */
  private void cacheResponse(CachePolicy policy, ProcessState state, DataFunnel funnel)
    throws DataFunnelExportException
  {
    LicenseManager licenseMgr = LicenseManagerFactory.getLicenseManagerInstance();
    if (licenseMgr.supportsFeature(Feature.CACHE)) {
      ResponseCache cache = ResponseCache.getInstance();
      try {
        boolean isCacheable = ResponseCache.isCachedResponseStale(state, policy, null);
        if (isCacheable) {
          cache.storeResponse(state, funnel, policy);
        }
      }
      catch (IOException | LowMemoryException e) {
        cache.handleNfsError(policy, e);
        throw new DataFunnelExportException(e);
      }
    }
  }

  /**
   * A cache policy object in the state overrides the configured _cachePolicy; if the state holds
   * the key with a value of another type, null is returned with no fallback.
   */
  private CachePolicy getCachePolicy(ProcessState state)
  {
    CachePolicy policy = null;
    if (state.hasState(ProcessStateKey.CACHE_POLICY)) {
      Object policyObj = state.getStateValue(ProcessStateKey.CACHE_POLICY);
      if (policyObj instanceof CachePolicy) {
        policy = (CachePolicy) policyObj;
      }
    }
    else if (!StringUtils.isEmpty(_cachePolicy)) {
      policy = GatewayManager.getInstance().getCachePolicy(_cachePolicy);
    }
    return policy;
  }

  /**
   * Sets Content-Length from the funnel size only when the body is non-empty, no response header
   * already gives one, and the content is not re-encoded: a stored Content-Encoding value or any
   * MIME unit or content leaves it unset.
   */
  private void disableChunking(HttpServletResponse response, ProcessState state,
      DataFunnel funnel)
    throws DataFunnelExportException
  {
    MultiMap responseHeaders = state.getResponseHeaders();
    boolean isHeaderSet = ((responseHeaders != null) && responseHeaders.contains("Content-Length"));
    boolean isContentModified = (state.getSessionId() != null)
                                || (funnel.getMimeUnit() != null)
                                || (funnel.getMimeContent() != null);
    long size = funnel.getSize();
    if ((size > 0) && !isHeaderSet && !isContentModified) {
      response.setHeader("Content-Length", String.valueOf(size));
    }
  }

  /**
   * Uses the response headers, or the request headers when none were set. The first value of each
   * name replaces any container value through setHeader and later values are added, so a header
   * with values a and b is sent twice. Null values are skipped, and state cookies are added last.
   */
  private void addResponseHeaders(HttpServletResponse response, ProcessState state)
  {
    MultiMap headers = state.getResponseHeaders();
    if (headers == null) {
      headers = state.getRequestHeaders();
    }
    Set<String> set = new HashSet<String>();

    if (headers != null) {
      Iterator<?> iter = headers.flatIterator();
      String[] cur;
      while (iter.hasNext()) {
        cur = (String[]) iter.next();
        if (cur[1] != null) {
          if (set.contains(cur[0])) {
            response.addHeader(cur[0], cur[1]);
          }
          else {
            response.setHeader(cur[0], cur[1]);
            set.add(cur[0]);
          }
        }
      }
    }

    @SuppressWarnings("unchecked")
    List<Cookie> cookies = state.getCookies();
    if (cookies != null) {
      for (Cookie cookie : cookies) {
        response.addCookie(cookie);
      }
    }
  }

  /**
   * Reads the servlet parameters once; a null config returns before anything is set. The engine
   * must be chosen before api.policy is resolved, because getApiPolicy compares it with the API
   * engines, and a virtual.dir node replaces the API policy's directory. A missing listener
   * policy, a missing SSL termination policy on an SSL listener, or a JVM without MD5 or
   * ISO-8859-1 fails with ServletException.
   */
  @Override
  public void init(ServletConfig config)
    throws ServletException
  {

    if (config == null) {
      return;
    }
    super.init(config);

    String name = config.getInitParameter("policy.name");
    _useRemotePolicy = Boolean.parseBoolean(config.getInitParameter("use.remote"));
    _proxyMode = Boolean.parseBoolean(config.getInitParameter("proxy.mode"));
    String engineName = config.getInitParameter("proxy.engine");
    _proxyEngine = EngineRegistry.engines.get(engineName);
    _discardResponse = Boolean.parseBoolean(config.getInitParameter("discard.response"));

    try {
      _policy = _commManager.requirePolicyOfType(name, HttpListenerPolicy.class);
      if (_useRemotePolicy) {
        _defaultRemotePolicyName = config.getInitParameter("remote.policyname");
      }
    }
    catch (PolicyNotFoundException ex) {
      LOG.warning("PXSRV_POL_NOT_EXIST", name);
      String msg = ResourceBundleWrapper.LOGGING.getString("PXSRV_POL_NOT_EXIST", name);
      throw new ServletException(msg);
    }

    String vd = config.getInitParameter("virtual.dir");

    FSVirtualDirectoryNode vdNode = null;
    NamespaceManager nsm = NamespaceManager.getInstance();
    if (vd != null) {
      // virtual.dir holds a numeric node id.
      vdNode = (FSVirtualDirectoryNode) nsm.getNodeById(new Integer(vd));
    }

    _apiPolicy = config.getInitParameter("api.policy");
    if (!StringUtils.isEmpty(_apiPolicy)) {
      _virtualDirectory = this.getApiPolicy().getVirtualDirectory();
    }

    if (vdNode != null) {
      _processAsWsdl = false;
      _processOpenApi = false;
      FSProjectNode project;
      try {
        project = nsm.getProjectOf(vdNode);
        NodeType type = project.getType();
        _projectNodeId = (project.getId());
        _requestFilterNode = vdNode;
        _protectVirtualResource = (project.isProtectVirtualResource());
        _protectRootResource = (project.isProtectRootResource());

        _virtualDirectory = vdNode;

        // WSDL and web-service projects enable the WSDL short-circuit and record the SOAP version;
        // OpenAPI projects set their own flag instead.
        if ((type == NodeType.FS_WSDL_PROJECT_NODE) || (type == NodeType.FS_WEB_SERVICE_PROJECT_NODE)) {
          _processAsWsdl = true;
          _soapVersion = vdNode.getSoapVersion();
        }
        else if (type == NodeType.OPENAPI_PROJECT_NODE) {
          _processOpenApi = true;
        }
        if (project.isCacheEnabled()) {
          _cachePolicy = project.getCachePolicyName();
        }
      }
      catch (UnboundNodeException ie) {
        // we're here because the project is null
      }

      // Redirect and XACML names come from the directory even when the project lookup failed.
      _redirectPolicy = vdNode.getRedirectPolicyName();
      _xacmlPolicyName = vdNode.getXacmlPolicyName();
    }

    _localContextPath = config.getInitParameter("local.path");
    _remoteContextPath = config.getInitParameter("remote.path");

    if (_localContextPath.contains("*") && _remoteContextPath.contains("*")) {
      _localParts = _localContextPath.split("\\*");
    }

    String filter = config.getInitParameter("trailing.filter");
    String transform = config.getInitParameter("trailing.transform");
    _contextAclName = config.getInitParameter("context.acl");
    _errorTemplateName = config.getInitParameter("error.template");

    if (StringUtils.isBlank(_errorTemplateName)) {
      _errorTemplateName = _policy.getErrorTemplateName();
    }

    if (!StringUtils.isEmpty(filter)) {
      _pathFilter = new UriPatternFilter(_useRemotePolicy, filter, transform);
    }

    if (_policy.isListenerSSLEnabled()) {
      String sslPolicyName = _policy.getListenerSSLPolicyName();
      SslTerminationPolicy sslPolicy = SecurityPolicyManager.getInstance().getSslTerminationPolicy(
          sslPolicyName);

      if (sslPolicy != null) {
        _mapSSLDNAcl = sslPolicy.getAclPolicy();
        _mapSSLDNToUser = sslPolicy.isAuthenticateClient() && sslPolicy.isMapUser();
        _useUserAttrOnly = sslPolicy.isUseUserAttrOnly();
      }
      else {
        throw new ServletException(ResourceBundleWrapper.LOGGING.getString("SSL_NULL_POLICY"));
      }
    }
    else {
      _mapSSLDNToUser = false;
    }

    try {
      MessageDigest.getInstance("MD5");
    }
    catch (NoSuchAlgorithmException nsae) {
      throw new ServletException("environment is missing MD5", nsae);
    }

    if (!Charset.isSupported(StringUtil.__ISO_8859_1)) {
      throw new ServletException("environment is missing ISO 8859-1");
    }

    if (_localContextPath.endsWith("*")) {
      _digestAuthDomain = _localContextPath.substring(0,
          _localContextPath.length() - 1);
    }
    else {
      _digestAuthDomain = _localContextPath;
    }

    // Holder for the parent listener, checked by destroy.
    _httpProxyPolicy = new HttpProxyHolder();
  }

  /**
   * Stops the parent listener when the holder reports it listening; a stop failure is printed and
   * destruction continues.
   */
  @Override
  public void destroy()
  {

    if (_httpProxyPolicy.isListening()) {
      HttpProxyListener listener = _httpProxyPolicy.getListener();
      try {
        listener.stop();
      }
      catch (ListenerException e) {
        e.printStackTrace();
      }
    }
    super.destroy();
  }

  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response)
  {

    // Each request gets a fresh ProcessState. The engine drives the rest by calling back into this
    // RequestReceiver.
    ProcessState state = new ProcessState();
    state.setRequest(request);
    state.setResponse(response);
    _proxyEngine.process(this, state);
  }

  /**
   * Logs only at fine level: the request summary, the handling project, and, when a client-IP
   * header replaced the socket address, both addresses with the header name.
   */
  @Override
  public void log(ProcessState state)
  {
    HttpServletRequest request = state.getRequest();
    if (LOG.isFineEnabled()) {
      String vdName = "";
      if (_virtualDirectory != null) {
        vdName = _virtualDirectory.getDisplayName();
      }
      LOG.fine("FSRV_RECEIVED_HTTP_REQUEST",
          HttpUtil.formatServletRequest(request, _policy.getReferenceName(),
              vdName, _localContextPath));

      FSProjectNode projectNode = state.getProjectNode();
      if (projectNode != null) {
        LOG.fine("FSRV_HANDLING_POLICY", ManagedObjectUtil
            .describeWithName(projectNode));
      }
      if (LOG.isFineEnabled()) {
        String clientHost = state.getClientHost();
        String remoteAddr = request.getRemoteAddr();
        if (!clientHost.equals(remoteAddr)) {
          String override = SystemManager.getInstance()
              .getSystemPolicy().getClientIpHeader();
          LOG.fine("HTPR_OVERRIDE_CLIENT_IP", new String[]{
              clientHost, override, remoteAddr});
        }
      }
    }
  }

  /**
   * Accepts every request; rejection happens in the IP, host and authentication checks.
   */
  @Override
  public boolean canProcess(ProcessState state)
  {
    return true;
  }

  /**
   * Decodes the request through the given filter, then applies the project's WAF policy to the
   * state when one is named. The project is looked up by id on each call.
   */
  @Override
  public void unmarshall(ProcessState state, DataFunnel data, RequestHandler filter,
      RequestContext rc)
    throws AbortException, ConstraintException
  {

    filter.process(rc, state, data);
    FSProjectNode projectNode = (FSProjectNode) NamespaceManager.getInstance().getNodeById(
        _projectNodeId, true);
    if (projectNode != null) {
      String wafPolicyName = projectNode.getWafPolicyName();
      if (!StringUtils.isEmpty(wafPolicyName)) {
        WafManager wafMgr = WafManager.getInstance();
        wafMgr.applyWafPolicy(wafPolicyName, state);
      }
    }
  }

  /**
   * For cached or short-circuit responses, reuses a complete state's request filter only if it
   * needs a content length, resetting it first; otherwise takes the request or response filter by
   * direction. Without one, a pooled simple filter is used and released in finally. After encoding
   * it adds headers, the session cookie, Via in proxy mode for non-cached responses, auth
   * challenges, the content type and WAF response cookies.
   */
  @Override
  public void marshall(ProcessState state, DataFunnel data)
    throws AbortException, LowMemoryException
  {
    RequestHandler filter = null;
    if (state.isCached()) {
      if (state.isComplete()) {
        RequestHandler prevFilter = state.getRequestFilter();
        if ((prevFilter != null) && prevFilter.requiresContentLength()) {
          filter = prevFilter;
          filter.reset();
        }
      }
    }
    else {
      ProcessState.ProcessAs orientation = state.getProcessAs();
      filter = (orientation == ProcessState.ProcessAs.REQUEST ? state.getRequestFilter() : state.getResponseFilter());
    }

    boolean secondaryFilterUsed = false;
    try {
      if (filter == null) {
        if (LOG.isFineEnabled()) {
          LOG.fine("HTPR_ENCODE_REVERTING");
        }
        filter = _codecPool.acquireSimpleFilter();
        secondaryFilterUsed = true;
      }
      HttpServletResponse response = state.getResponse();
      String contentType = state.getContentType();
      if (state.isCached()) {
        contentType = filter.transformValue(contentType);
      }
      response.setContentType(contentType);
      data.setOutput(response.getOutputStream());
      filter.decodeContent(state, data);
    }
    catch (IOException e) {
      ErrorInfo inf = ErrorInfo.encodeFailed(e.getMessage());
      throw new AbortException(inf, e);
    }
    catch (RequestManagerException e) {
      // On an encoding failure the secondary encoding is applied before aborting.
      HttpUtil.applySecondaryEncoding(state, data, secondaryFilterUsed, _codecPool, LOG);
      ErrorInfo inf = ErrorInfo.encodeFailed(e.getMessage());
      throw new AbortException(inf, e);
    }
    finally {
      if (secondaryFilterUsed) {
        _codecPool.release(filter);
      }
    }

    MultiMap headers = HttpUtil.prepareHeaders(state, this);

    HttpProcessor.addSessionCookie(state, isProxyMode(), false);

    if (_proxyMode && !state.isCached()) {
      HttpProcessor.addResponseVia(state);
    }
    addAuthHeader(state);

    String contentType = state.getContentType();
    if (contentType != null) {
      headers.replace("Content-Type", contentType);
    }

    FSProjectNode projectNode = (FSProjectNode) NamespaceManager.getInstance().getNodeById(
        _projectNodeId, true);
    if (projectNode != null) {
      String wafPolicyName = projectNode.getWafPolicyName();
      if (!StringUtils.isEmpty(wafPolicyName)) {
        WafManager wafMgr = WafManager.getInstance();
        wafMgr.applyResponseCookies(wafPolicyName, state);
      }
    }
  }

  /**
   * Adds challenges only to a 401 on the request side, one for each scheme enabled by the listener
   * or the directory, so _virtualDirectory must be set here. The digest challenge uses the
   * received time as its age, the same value validateNonce checked, and the finished flag set on a
   * stale nonce. Example: a stale nonce with Digest and Basic enabled yields a stale Digest
   * challenge plus a Basic challenge.
   */
  public void addAuthHeader(ProcessState state)
  {
    if ((state.getHttpStatus() == 401) && state.getProcessAs() == ProcessState.ProcessAs.REQUEST) {
      boolean digestAuth;
      boolean basicAuth;
      boolean kerberosAuth;
      String realm;

      if (_virtualDirectory.isUseListenerAuth()) {
        digestAuth = _policy.isUseDigestAuthentication();
        basicAuth = _policy.isUseBasicAuthentication();
        kerberosAuth = _policy.isUseKerberosAuthentication();
        realm = _policy.getPasswordAuthRealm();
      }
      else {
        digestAuth = _virtualDirectory.isUseDigestAuth();
        basicAuth = _virtualDirectory.isUseBasicAuth();
        kerberosAuth = _virtualDirectory.isUseKerberosAuth();
        realm = _virtualDirectory.getPasswordAuthRealm();
      }

      if (digestAuth) {
        long age = state.getReceivedTime();
        boolean stale = state.isFinished();

        HttpAuthHelper.setWwwAuthenticate(state,
            _digestContext.challenge(realm, _digestAuthDomain, age, stale));

      }
      if (basicAuth) {
        HttpAuthHelper.setWwwAuthenticate(state, "Basic realm=" + '"' + realm
                                                 + '"');

      }
      if (kerberosAuth) {
        // after a received Kerberos attempt, offer Negotiate again only if no other scheme is offered
        if (state.getStateValue(ProcessStateKey.RECEIVED_KERBEROS_PROPERTY) == null
            || (!basicAuth && !digestAuth)) {
          HttpAuthHelper.setWwwAuthenticate(state, "Negotiate");
        }
      }
    }
  }

  // ////////////////////////////////////////////////////////
  // Protocol Based methods
  // ////////////////////////////////////////////////////////

  @Override
  public long getLength(ProcessState state)
  {
    // Length from the Content-Length header as parsed by HttpUtil; shortCircuit treats a
    // non-positive value as a request without a body.
    HttpServletRequest request = state.getRequest();

    return HttpUtil.parseLongOrDefault(request
        .getHeader("Content-Length"));
  }

  /**
   * Wraps the servlet request so filters can match against it.
   */
  @Override
  public RequestContext getMatchable(ProcessState state)
  {
    HttpServletRequest request = state.getRequest();
    return new ServletRequestAdapter(request);
  }

  @Override
  public boolean isProxyMode()
  {
    return _proxyMode;
  }

  /**
   * Quarantines only when the state has primary or secondary identity providers. When the body was
   * not kept, it is re-read through the request filter or a pooled one that is released
   * afterwards; if that fails, a localized failure message is quarantined as UTF-8 bytes instead.
   * Quarantine failures are logged.
   */
  @Override
  public void quarantineRequest(ProcessState state)
  {
    if (state.getIdentityProviders().isEmpty() && state.getSecondaryProviders().isEmpty()) {
      return;
    }
    HttpServletRequest request = state.getRequest();
    byte[] doc = state.getBodyBytes();
    if (doc == null) {
      RequestHandler filter = state.getRequestFilter();
      boolean isPooled = false;
      if (filter == null) {
        filter = _codecPool.acquireSimpleFilter();
        isPooled = true;
      }
      try {
        DataFunnel data = new DataFunnel(null, null);
        filter.process(new ServletRequestAdapter(request), state, data);
        doc = data.getBytes();
      }
      catch (DataFunnelExportException | ConstraintException | AbortException e) {
        doc = StringUtils.getUtf8Bytes(
            ResourceBundleWrapper.LOGGING.getString("FSRV_QUARANTINE_RECOVERY_FAILED",
                e.getMessage()));
      }
      finally {
        if (isPooled) {
          _codecPool.release(filter);
        }
      }
      state.setBodyBytes(doc);
    }
    try {
      QuarantineManager.getInstance().quarantine(state);
    }
    catch (QuarantineException e) {
      if (LOG.isWarningEnabled()) {
        LOG.warning("FSRV_QUARANTINE_FAILED", e);
      }
    }
  }

  /**
   * Returns the request filter to the pool and clears it from the state, logs out the current API
   * session when an API policy is set, and releases any pending cache fill in finally, even when
   * an earlier step throws.
   */
  @Override
  public void cleanup(ProcessState state)
  {
    try {
      if (state.getRequestFilter() != null) {
        _codecPool.release(state.getRequestFilter());
        state.setRequestFilter(null);
      }
      if (!StringUtils.isEmpty(_apiPolicy)) {
        AccessManager am = AccessManager.getInstance();
        am.logout(am.getCurrentSessionId());
      }
    }
    finally {
      ResponseCache.getInstance().releasePendingFill(state);
    }
  }

  @Override
  public boolean protocolHandlesDocId()
  {
    return false;
  }

  /**
   * Logging configuration comes from the project id set in init, which is null without a
   * virtual.dir node.
   */
  @Override
  public PolicyLogConfig getPolicyLogConfig()
  {
    return AbstractListener.buildPolicyLogConfig(_projectNodeId);
  }

  /**
   * When the policy redirects on error, sets status 303 and builds the target from the policy's
   * URI, host, process and parameter settings; the result is stored in the query-string slot,
   * which sendToClient sends as Location.
   */
  void redirectOnError(RedirectPolicy redirectPolicy, ProcessState state, DataFunnel funnel, HttpServletRequest request)
  {
    if (redirectPolicy.isRedirectOnError()) {
      state.setHttpStatus(303);
      String uri = new RedirectUriBuilder()
          .setState(state)
          .setFunnel(funnel)
          .setRequest(request)
          .setLocation(redirectPolicy.getOnErrorUri())
          .setUseHostHeader(redirectPolicy.isUseHostOnError())
          .setIdentifier(redirectPolicy.getProcessNameOnError())
          .setProcessType(redirectPolicy.getProcessTypeOnError())
          .setEncodeUrl(redirectPolicy.isIncludeOriginalUri())
          .setSessionParam(redirectPolicy.getUriParameterName())
          .build();
      state.setQueryString(uri);
    }
  }

  /**
   * Serves from the cache only with a licensed cache policy and a cached entry that passes the
   * lookup rules; any failure is reported to the cache and logged rather than thrown.
   */
  @Override
  public void useCache(ProcessState state, DataFunnel funnel)
  {
    CachePolicy cachePolicy = this.getCachePolicy(state);

    LicenseManager licenseMgr = LicenseManagerFactory.getLicenseManagerInstance();
    if ((cachePolicy != null) && licenseMgr.supportsFeature(Feature.CACHE)) {
      ResponseCache cache = ResponseCache.getInstance();
      try {
        if (cache.isCached(state, cachePolicy) && cache.passesLookupRules(state, cachePolicy)) {
          cache.serveFromCache(state, funnel, cachePolicy);
        }
      }
      catch (Exception e) {
        cache.handleNfsError(cachePolicy, e);
        LOG.warning("HTTP_FAILED_TO_USE_CACHED_RESPONSE", e);
      }
    }
  }

  @Override
  public void removeHeaders(ProcessState state)
  {
    HttpProcessor.logFilteredHeaders(state.getResponseHeaders(),
        state);
  }

  public VirtualDirectory getVirtualDirectory()
  {
    return _virtualDirectory;
  }
}

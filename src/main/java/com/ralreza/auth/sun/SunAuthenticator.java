package com.ralreza.auth.sun;

import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.http.HttpRemotePolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.iplanet.am.util.SystemProperties;
import com.iplanet.services.naming.WebtopNaming;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.iplanet.sso.SSOTokenManager;
import com.sun.identity.authentication.AuthContext;
import com.sun.identity.authentication.spi.AuthLoginException;
import com.sun.identity.common.HttpURLConnectionManager;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdUtils;
import com.sun.identity.policy.PolicyException;
import com.sun.identity.policy.client.PolicyEvaluator;
import com.sun.identity.policy.client.PolicyEvaluatorFactory;
import com.sun.identity.security.AMSecurityPropertiesException;
import com.sun.identity.security.AdminTokenAction;

import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Set;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.servlet.http.Cookie;

/**
 * Helper class that handles integration with the Sun IDM authentication API.  The
 * SunAuthenticator does most of its work in its {@link #initialize(SunAuthPolicy)}
 * method, which initializes the IDM libraries and tests the connection to the
 * server.
 *
 * <p>If the SunAuth connection is not properly configured or if the IDM server
 * is unreachable, then the authenticator will still be able to be used, but
 * authentication attempts will fail.  The error messages from failed
 * initialization attempts are obtained through the {@link #getErrorMessage()}
 * method.  If it returns {@code null}, then the initialization succeeded.
 */
public final class SunAuthenticator {

  //--------------------------------------------------------------------------------
  // Fields
  //--------------------------------------------------------------------------------

  private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();
  /**
   * Set only when initialize gets past the URL and property setup; the cookie and logout paths use
   * it.
   */
  private SSOTokenManager tokenManager;
  private SunAuthPolicy authPolicy;
  /**
   * Null means the last initialize succeeded or initialize has not run. When it is set,
   * authenticate and validateCookieToken fail without contacting the server.
   */
  private String errorMessage;


  //--------------------------------------------------------------------------------
  // Public API
  //--------------------------------------------------------------------------------

  /**
   * Initializes the Sun libraries and tests the connection to the Sun IDM server.
   * If there is an error during initialization, then no exception is thrown.  The
   * {@link #getErrorMessage()} method should be called. If it returns {@code null},
   * then the initialization succeeded.
   *
   * @param policy the SunAuthPolicy to initialize
   */
  public void initialize(SunAuthPolicy policy) {
    final CommunicationManager cm = CommunicationManager.getInstance();
    final String remotePolicyName = policy.getRemotePolicyName();
    HttpRemotePolicy httpPolicy = null;
    String context = policy.getContextRoot();
    // Context root followed by naming service, e.g. "/sso" and "/namingservice" give
    // "/sso/namingservice".
    String path = context + policy.getNamingService();
    // Cleared on each call, so an earlier failure does not outlive a successful re-initialization.
    errorMessage = null;
    authPolicy = policy;
	
    // Load the remote policy
    try {
      // A missing remote policy records the error without returning. httpPolicy stays null, so URL
      // and property setup are skipped, and the later steps are skipped because errorMessage is
      // set.
      httpPolicy = cm.getPolicyOfType(remotePolicyName, HttpRemotePolicy.class);
    } catch (PolicyNotFoundException e) {
      handleInitFailure(e);
    }

    if (httpPolicy != null) {
      // Parse out the URL
      String host = httpPolicy.getNormalizedRemoteServerIp();
      int port = httpPolicy.getRemoteServerPort();
      // SSL on the communication policy selects https; otherwise http is used.
      String scheme = httpPolicy.isRemoteServerSSLEnabled() ? "https" : "http";
      final URL url;
      try {
			  url = new URL(scheme, host, port, path);
      } catch (MalformedURLException e) {
        logger.warning("SUNAUTH_BAD_URL", e);
        errorMessage = ResourceBundleWrapper.LOGGING.getString("SUNAUTH_BAD_URL_EX", e.getMessage());
        // Returns before properties, token manager and login check; errorMessage is already set.
        return;
      }

      // Set up system properties
      configureSystemProperties(url, policy, httpPolicy);
    }

    // Get an SSO token manager
    if (errorMessage == null) {
      try {
        tokenManager = SSOTokenManager.getInstance();
      } catch (SSOException e) {
        logger.warning("SUNAUTH_TOKEN_MAN_FAIL", e);
        errorMessage = ResourceBundleWrapper.LOGGING.getString("SUNAUTH_TOKEN_MAN_FAIL_EX", e.getMessage());
      }
    }

    // Make sure we can log in
    if (errorMessage == null) {
      try {
        // Trial login against the configured realm. Only the exceptions matter; the requirements
        // and evaluator are not used.
        AuthContext lc = new AuthContext(authPolicy.getRealm());
        lc.login();
        Callback[] cbs = lc.getRequirements();
        PolicyEvaluator evaluator = getPolicyEvaluator(authPolicy.getPolicyService());
      } catch (AuthLoginException e) {
        // The specific exception types get their own messages before the general handler catches
        // the rest.
        handleRealmFailure(e);
      } catch (AMSecurityPropertiesException e) {
        handleAuthnFailure(e);
      } catch (Exception e) {
        handleInitFailure(e);
      }
    }
  }

  private void handleInitFailure(Exception e) {
    errorMessage = ResourceBundleWrapper.LOGGING.getString("SUNAUTH_INIT_FAIL_EX", e.getMessage());
    logger.warning("SUNAUTH_INIT_FAIL", e);
  }

  private void handleAuthnFailure(Exception e) {
    errorMessage = ResourceBundleWrapper.LOGGING.getString("SUNAUTH_AUTHN_FAIL");
    // With debug logging the stack trace is logged as a warning; otherwise only an info line is
    // written.
    if (TypedLogger.isDebugEnabled()) {
      logger.warning("SUNAUTH_AUTHN_FAIL", e);
    } else {
      logger.info("SUNAUTH_AUTHN_FAIL");
    }
  }

  private void handleRealmFailure(Exception e) {
    final String msg = e.getMessage();
    // Only messages starting with "Authentication Error!!" count as a realm failure. Null, empty
    // or other messages fall back to the generic init failure.
    if (!StringUtils.isEmpty((CharSequence) msg) && msg.startsWith("Authentication Error!!")) {
              errorMessage = ResourceBundleWrapper.LOGGING.getString("SUNAUTH_REALM_FAIL");
              if (TypedLogger.isDebugEnabled()) {
                logger.warning("SUNAUTH_REALM_FAIL", e);
              } else {
                logger.info("SUNAUTH_REALM_FAIL");
              }
            } else {
              handleInitFailure(e);
            }
  }

  /**
   * Configures the system properties the Sun IDM client libraries need to
   * communicate with the server, including the HTTP socket read timeout.
   * The read timeout is also written into the static {@code READTIMEOUT}
   * field of {@code HttpURLConnectionManager}, which is otherwise only read
   * during class initialization.
   *
   * @param url the IDM server URL
   * @param policy the SunAuth policy
   * @param httpPolicy the associated communication policy
   */
  private void configureSystemProperties(URL url, SunAuthPolicy policy, HttpRemotePolicy httpPolicy) {
    
    // Read timeout comes from the communication policy; cache timeout comes from the SunAuth
    // policy.
    int readTimeout = httpPolicy.getReadTimeout();
    long cacheTimeout = policy.getCacheTimeout();

    setSystemProperty("com.iplanet.am.server.host", url.getHost());
    setSystemProperty("com.iplanet.am.server.port", Integer.toString(url.getPort()));
    setSystemProperty("com.iplanet.am.server.protocol", url.getProtocol());
    setSystemProperty("com.iplanet.am.services.deploymentDescriptor", policy.getContextRoot());
    setSystemProperty("com.iplanet.am.naming.url", url.toString());
    setSystemProperty("com.sun.identity.agents.app.username", policy.getAmAdmin());
    setSystemProperty("com.iplanet.am.service.password", policy.getAmPassword());
    setSystemProperty("com.sun.identity.util.debug.provider", SunAuthDebugProvider.class.getName());
    setSystemProperty("opensso.protocol.handler.pkgs", "com.sun.identity.protocol");

    // Set the timeout that will be used for the socket read timeout
    setSystemProperty("com.sun.identity.url.readTimeout", Integer.toString(readTimeout));
    
    try {
      // Setting up the read timeout on the static field in the class
      Class clz = HttpURLConnectionManager.class;
      // Per the method doc, the class reads its timeout only during class initialization. Both
      // READTIMEOUT and args are therefore overwritten so later connections use the new value. Any
      // failure is only logged, and the earlier timeout stays in effect.
      Field fReadTimeout = clz.getDeclaredField( "READTIMEOUT" );
      Field fArgs = clz.getDeclaredField( "args" );
      fReadTimeout.setAccessible( true );
      fReadTimeout.setInt(null, readTimeout);
      fArgs.setAccessible( true );
      fArgs.set(null, new Object[]{readTimeout});
    } catch (Exception e) {
      logger.warning("SUNAUTH_SET_TIMEOUT_FAIL", e);
    }

    setSystemProperty("openam.naming.sitemonitor.disabled", "true");
    setSystemProperty("com.iplanet.am.sdk.remote.pollingTime", "0");
    setSystemProperty("com.iplanet.am.sdk.package", "com.iplanet.am.sdk.remote");
    setSystemProperty("com.sun.identity.agents.logging.level", "NONE");
    setSystemProperty("com.sun.identity.agents.server.log.file.name", "amRemotePolicyLog");
    // A zero or negative cache timeout leaves the polling interval property unset.
    if (cacheTimeout > 0) {
      setSystemProperty("com.sun.identity.agents.polling.interval", Long.toString(cacheTimeout));
    }
    setSystemProperty("com.sun.identity.agents.notification.enabled", "false");
    setSystemProperty("com.sun.identity.policy.client.cacheMode", "subtree");
    setSystemProperty("com.sun.identity.policy.client.clockSkew", "0");
    setSystemProperty("com.sun.identity.policy.client.resultsCacheSessionCap", "10000");
    setSystemProperty("com.sun.identity.policy.client.resultsCacheResourceCap", "20");
    setSystemProperty("com.sun.identity.policy.client.useRESTProtocol", "false");
    // One entry per HTTP method, joined by ':', e.g. service "svc" gives
    // "svc|GET|allow|deny:svc|POST|allow|deny".
    setSystemProperty("com.sun.identity.policy.client.booleanActionValues",
      policy.getPolicyService() + "|GET|allow|deny:" + policy.getPolicyService() + "|POST|allow|deny");
    setSystemProperty("com.sun.identity.policy.client.resourceComparators",
      "serviceType=" + policy.getPolicyService() +
      "|class=com.sun.identity.policy.plugins.URLResourceName|wildcard=*|delimiter=/|caseSensitive=true");
  }

  private static void setSystemProperty(String key, String value) {
    // Values go into the library's SystemProperties, not java.lang.System.
    SystemProperties.initializeProperties(key, value);
  }

  private static PolicyEvaluator getPolicyEvaluator(String policyService)
    throws PolicyException, SSOException 
  {
    return PolicyEvaluatorFactory.getInstance().getPolicyEvaluator(policyService);
  }

  /**
   * Clears static caches held by the Sun client libraries.
   */
  public void clearCachedState() {
    // Clear the static naming table cache
    try {
      // Each cache is cleared in its own try, so one failure does not stop the others; failures
      // are only logged.
      Field fRealms = WebtopNaming.class.getDeclaredField("namingServiceURL");
      fRealms.setAccessible(true);
      fRealms.set(null, null);
    } catch (Exception e) {
      logger.warning("SUNAUTH_SHUTDOWN_FAIL", e);
    }

    // Clear the static naming caches
    try {
      Field fRealms = WebtopNaming.class.getDeclaredField("namingTable");
      fRealms.setAccessible(true);
      fRealms.set(null, null);
    } catch (Exception e) {
      logger.warning("SUNAUTH_SHUTDOWN_FAIL", e);
    }

    // Reset the admin token
    try {
      AdminTokenAction.reset();
    } catch (Exception e) {
      logger.warning("SUNAUTH_SHUTDOWN_FAIL", e);
    }

    // Reset the policy evaluator cache
    try {
      PolicyEvaluatorFactory evalFac = PolicyEvaluatorFactory.getInstance();
      Field fEvaluator = PolicyEvaluatorFactory.class.getDeclaredField("evaluatorsCache");
      fEvaluator.setAccessible(true);
      Map evalCache = (Map)fEvaluator.get(evalFac);
      evalCache.clear();
    } catch (Exception e) {
      logger.warning("SUNAUTH_SHUTDOWN_FAIL", e);
    }

    // Reset the resource result cache map, reset the inner result cache
    try {

      Class resourceResultCache = Class.forName("com.sun.identity.policy.client.ResourceResultCache");
      // resourceResultCache is a static field holding the instance; resultCache is then read from
      // that instance.
      Field fResultCache = resourceResultCache.getDeclaredField("resourceResultCache");
      Field fResults = resourceResultCache.getDeclaredField("resultCache");
      fResultCache.setAccessible(true);
      fResults.setAccessible(true);

      // Reset the result cache
      Object instance = fResultCache.get(null);

      // If instance is null, then the cache is not initialized and there is nothing to clear.
      if (instance != null) {
        Map resultCache = (Map) fResults.get(instance);
        resultCache.clear();
      }
    } catch (Exception e) {
      logger.warning("SUNAUTH_SHUTDOWN_FAIL", e);
    }
  }

  /**
   * Gets an error message from a pre-registration initialization.  This
   * will return {@code null} if initialization succeeded or if
   * {@link #initialize(SunAuthPolicy)} has not been called yet.
   *
   * @return an error message from the last {@link #initialize(SunAuthPolicy)}.
   */
  public String getErrorMessage() {
    return errorMessage;
  }

  /**
   * Determines the access rights of the caller based on the two credentials.
   * If the user is found and has access then a non-{@code null} is returned.
   * This method needs a log message sink so that it can log login activity at the
   * appropriate log level.
   *
   * @param username the username to log with
   * @param password the password to log with
   * @param resource the resource to authorize access to
   * @param method the HTTP method to access the resource with
   * @param policy the SunAuthPolicy that authenticated the user
   * @param isExpedited {@code true} if this call is eligible to use expedited login; otherwise, {@code false}.
   * @return an Access User instance that holds this Sun authentication's data, or {@code null}
   */
  public AccessUser authenticate(
    String username,
    String password,
    String resource,
    String method,
    SunAuthPolicy policy,
    boolean isExpedited)
  {
    boolean success = true;
    Exception err = null;
    SSOToken session = null;
    SunAuthCookieContext user = null;

    // If we've got bad state, fail straight away
    if (errorMessage != null) {
      // Any initialization error makes the login fail without contacting the server, and null is
      // returned.
      success = false;
    }

    // Remove the leading slash from the resource
    else if (resource.startsWith("/")) {
      // Resources are passed on without a leading slash, e.g. "/forum/a" becomes "forum/a".
      resource = resource.substring(1);
    }

    // The sink depends on isExpedited, and all per-login messages below go through it.
    final TypedLogger msgSink = LogUtils.sinkFor(isExpedited);
    // Try logging in
    if (success) {
      msgSink.fine("SUNAUTH_USER_LOGIN", username);
      try {
        AuthContext lc = new AuthContext(authPolicy.getRealm());
        Callback[] cbs = null;

        // Get the requirements
        lc.login();
        // A login that asks for no requirements is treated as a failure.
        if (lc.hasMoreRequirements()) {
          cbs = lc.getRequirements();

          // Loop through the login requirements and pass them data
          for (Callback cb : cbs) {

            // Name
            if (cb instanceof NameCallback) {
              ((NameCallback) cb).setName(username);
            }

            // Password
            else if (cb instanceof PasswordCallback) {
              ((PasswordCallback) cb).setPassword(password.toCharArray());
            }

            // UNKNOWN Callback
            else {
              // Only name and password callbacks can be answered; any other type stops the login.
              msgSink.fine("SUNAUTH_BAD_CALLBACK", cb.getClass().toString());
              success = false;
              break;
            }
          }
        } else {
          success = false;
        }

        // Submit the requirements back
        if (success) {
          lc.submitRequirements(cbs);
          // Only Status.SUCCESS is accepted; any other status is logged and fails the login.
          if (lc.getStatus() == AuthContext.Status.SUCCESS) {
            success = true;
          } else {
            logger.fine("SUNAUTH_LOGIN_STATUS", lc.getStatus());
            success = false;
          }
        }

        // Get the SSOToken from the auth context
        if (success) {
          session = lc.getSSOToken();
        }
      }
      catch (Exception e) {
        // Any exception is kept and logged as a warning below, and the method then returns null.
        err = e;
      }
    }      


    // Handle errors
		if (err != null) {
      logger.warning("SUNAUTH_LOGIN_EXCEPTION", isExpedited, err);
    }
    else if (success) {
      // Authorize the user
      if (isAuthorized(session, resource, method, msgSink)) {
        // The user is built only if the evaluator allows this resource and method; a valid login
        // that is denied still returns null.
        user = new SunAuthCookieContext(username, password, policy);
        // The cookie carries the SSO token ID, so later requests can go through
        // authenticateWithCookie.
        Cookie cookie = createSessionCookie(session);
        user.setCookie(cookie);
        // Attribute copy failures are only logged; the user is still returned.
        copyUserAttributes(session, user, msgSink);
      }
    }

    return user;
  }

  /**
   * Copies the identity attributes of the session's user to the access user.
   *
   * @param session the Sun SSO token from the user session
   * @param user an access user with which to set session attributes
   * @param msgSink the destination for log messages
   */
  private static void copyUserAttributes(SSOToken session, AccessUser user, TypedLogger msgSink) {
    try {
      AMIdentity identity = IdUtils.getIdentity(session);
      Map userAttributes = identity.getAttributes();
      for (Object key : userAttributes.keySet()) {
        final String name = (String) key;
        Set values = (Set) userAttributes.get(key);
        // A single value is stored as itself and multiple values as an Object array; empty sets
        // are skipped.
        if (values.size() == 1)
          setSessionAttribute(user, name, values.iterator().next(), msgSink);
        else if (values.size() > 1) {
          setSessionAttribute(user, name, values.toArray(), msgSink);
        }
      }
    } catch (Exception ex) {
      msgSink.finer("SUNAUTH_LOGIN_EXCEPTION", ex);
    }
  }

  /**
     * Sets the named attribute in the session and optionally logs it.
     */
  private static void setSessionAttribute(AccessUser user, String name, Object value, TypedLogger msgSink) {
    user.setAttribute(name, value);
    // Guarded by the system logger's fine level, but written through msgSink at finest.
    if (logger.isFineEnabled()) msgSink.finest("SUNAUTH_ATTRIBUTE", new Object[] {name, value});
  }

  /**
   * Creates a new session cookie containing the given Sun token ID.
   *
   * @param session the SSO token to cookie-ize
   * @return a cookie to return to the caller holding the given SSO token
   */
  private Cookie createSessionCookie(SSOToken session) {
    String tokenId = session.getTokenID().toString();
    // The cookie holds the raw token ID. No max age is set, so it lasts only for the browser
    // session.
    return new Cookie("iPlanetDirectoryPro", tokenId);
  }

  /**
   * Determines the access rights of the caller based on an incoming cookie
   * that is supposed to correspond with a Sun session.
   *
   * @param cookie the cookie to try and find a Sun session in
   * @param resource the resource to authorize access to
   * @param method the HTTP method to access the resource with
   * @param policy the SunAuthPolicy that created the cookie and authenticated the user
   * @param msgSink the destination for log messages
   * @return an Access User instance that holds this Sun authentication's data, or {@code null}
   */
  public AccessUser authenticateWithCookie(Cookie cookie, String resource, String method, SunAuthPolicy policy, TypedLogger msgSink)
  {
    SunAuthCookieContext cxt = null;

    // Validate the token
    SSOToken session = validateCookieToken(cookie, resource, method, msgSink);

    // Built the context
    if (session != null) {
      // Cookie logins carry no credentials, so the context gets empty username and password.
      cxt = new SunAuthCookieContext("", "", policy);
      // The cookie value is replaced with the token ID of the validated session.
      cookie.setValue(session.getTokenID().toString());
      cxt.setCookie(cookie);
      copyUserAttributes(session, cxt, msgSink);
    }

    return cxt;
  }

  /**
   * Tries to create a Sun token from the incoming cookie and returns it if found.
   *
   * @param cookie the cookie to try and find a Sun session in
   * @param resource the resource to authorize access to
   * @param method the HTTP method to access the resource with
   * @param msgSink the destination for log messages
   * @return the requisite Sun token or {@code null} if the token was not found
   */
  public SSOToken validateCookieToken(Cookie cookie, String resource, String method, TypedLogger msgSink) {
    // When initialization failed, no token lookup happens and null is returned.
    String reqSession = cookie.getValue();
    Exception err = null;
    SSOToken session = null;

    // If we've got bad state, fail straight away
    if (errorMessage == null) {

      // Remove the leading slash from the resource
      if (resource.startsWith("/")) {
        resource = resource.substring(1);
      }

      try {
        // A token that cannot be resolved is logged at finer and leaves session null.
        session = tokenManager.createSSOToken(reqSession);
      } catch (UnsupportedOperationException e) {
        err = e;
      } catch (SSOException e) {
        err = e;
      }

      // Log errors
      if (err != null) {
        msgSink.finer("SUNAUTH_LOGIN_EXCEPTION", err);
      }
    }

    // A valid token that is not authorized for this resource and method is discarded, so callers
    // see null either way.
    if (session != null) {
      boolean auth = isAuthorized(session, resource, method, msgSink);
      if (!auth) {
        session = null;
      }
    }

    return session;
  }

  /**
   * Determines if the current user in the current session is authorized to
   * access the given resource with the given method.
   *
   * @param session the Sun session of the user to authorize
   * @param resource the resource to authorize access to
   * @param method the HTTP method to authorize access with
   * @param msgSink the destination for log messages
   *
   * @return whether or not the access was allowed
   */
  private boolean isAuthorized(SSOToken session, String resource, String method, TypedLogger msgSink) {
    // Authorize the user
    Exception err = null;
    boolean authorized = false;

    msgSink.fine("SUNAUTH_AUTH", resource);
    try {
      // Uses the policy service of the initialized policy, not of any policy passed to the calling
      // method.
      PolicyEvaluator evaluator = getPolicyEvaluator(authPolicy.getPolicyService());
      authorized = evaluator.isAllowed(session, resource, method);
    } catch (PolicyException e) {
      err = e;
    } catch (SSOException e) {
      err = e;
    }

    // Log errors if authorization failed
    if (err != null) {
      // Evaluation exceptions are logged at finer, while a plain denial is logged as a warning.
      msgSink.finer("SUNAUTH_AUTH_FAILED", err);
    } else if (!authorized) {
      msgSink.warning("SUNAUTH_AUTH_FAILED");
    }
    return authorized;
  }

  /**
   * Logs out the session identified by the given tokenId.
   *
   * @param tokenId the token to invalidate
   * @return {@code true} if the logout succeeded; otherwise, {@code false}
   */
  public boolean logout(String tokenId)
  {
    boolean success = false;
    Exception err = null;
    SSOToken session = null;

    try {
      // True only if both token resolution and logout complete; any failure is logged and false is
      // returned.
      session = tokenManager.createSSOToken(tokenId);
          AuthContext authContxt = new AuthContext(session);

          authContxt.logoutUsingTokenID();

      // Success!
      success = true;

    }
    catch (UnsupportedOperationException e) {
      err = e;
    } catch (SSOException e) {
      err = e;
    } catch (AuthLoginException e) {
      err = e; 
    }

    if (err != null) {
      logger.warning("SUNAUTH_LOGOUT_EXCEPTION", err.getMessage(), err);
    }

    return success;
  }
}

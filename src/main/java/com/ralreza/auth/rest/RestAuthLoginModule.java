/*
 * Authenticates several kinds of credential against a remote REST service that a policy describes,
 * and caches each user who succeeds. A cookie credential that carries the project's session cookie
 * goes to local cookie login. Any other credential goes to authenticateWithCache, which looks up a
 * key in the cache for that credential type and policy. On a miss, authenticateRemote builds a
 * separate ProcessState, puts the credential into GET header values or a POST form body, and sends
 * the request through RequestProcessor, running optional request and response task lists around
 * it. A success builds a RestCacheEntry from the reply's cookies and non-standard headers,
 * attaches it to the credential and caches it. The seven static maps are keyed by policy reference
 * name and shared by every instance; static helpers count, remove and invalidate them, and the
 * lifecycle hooks expire users from chosen maps.
 */
package com.ralreza.auth.rest;

import com.ralreza.auth.CertificateCredential;
import com.ralreza.auth.CookieCredential;
import com.ralreza.auth.DnCredential;
import com.ralreza.auth.EmailCredential;
import com.ralreza.auth.LoginCredentials;
import com.ralreza.auth.Credential;
import com.ralreza.auth.Sha1Credential;
import com.ralreza.auth.UsernameCredential;
import com.ralreza.auth.login.AbstractLoginModule;
import com.ralreza.auth.login.LoginCacheUtil;
import com.ralreza.auth.soap.SoapAuthenticator;
import com.ralreza.server.ValidationException;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.ListenerSettings;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.RequestProcessor;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DebugProcessContext;
import com.ralreza.server.process.DocIdentificationManager;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.LocalLoginModule;
import com.ralreza.server.security.access.LoginException;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.TimedCache;
import com.ralreza.util.ExpiringCache;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.MultiMap;
import com.ralreza.util.StringUtils;
import com.ralreza.util.UrlEncoder;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

@SuppressWarnings( { "rawtypes", "unchecked" })
public final class RestAuthLoginModule extends AbstractLoginModule<RestAuthPolicy> {

  // Capacity given to every ExpiringCache that getOrCreateCache builds.
  private static final int CACHE_SIZE = 2000;

  // There is one map per credential type, chosen by getCacheMapByType, and each maps a policy
  // reference name to that policy's user cache. Code locks on the map when changing or counting
  // it, and on the cache itself for get and put.
  private static final Map<String, TimedCache<String, AccessUser>> basicAuthCaches = new HashMap<String, TimedCache<String, AccessUser>>();
  // Besides cookie logins, this map also receives entries from other credential types whose remote
  // reply set a cookie, keyed by that cookie's value (see putInCache).
  private static final Map<String, TimedCache<String, AccessUser>> cookieCaches = new HashMap<String, TimedCache<String, AccessUser>>();
  private static final Map<String, TimedCache<String, AccessUser>> emailCaches = new HashMap<String, TimedCache<String, AccessUser>>();
  private static final Map<String, TimedCache<String, AccessUser>> usernameCaches = new HashMap<String, TimedCache<String, AccessUser>>();
  private static final Map<String, TimedCache<String, AccessUser>> sha1Caches = new HashMap<String, TimedCache<String, AccessUser>>();
  private static final Map<String, TimedCache<String, AccessUser>> certCaches = new HashMap<String, TimedCache<String, AccessUser>>();
  private static final Map<String, TimedCache<String, AccessUser>> dnCaches = new HashMap<String, TimedCache<String, AccessUser>>();

  public RestAuthLoginModule() {
    super(new RestAuthPolicyProvider(), "RestAuth-");
  }

  // Only a COOKIES_AUTH credential holding the project's session cookie takes the local path, and
  // its result is returned as is, without the REST policy or caches. A null project node, session
  // cookies turned off, or a missing cookie all fall through to the cached REST path.
  @Override
  public boolean authenticate(Credential credential, final RestAuthPolicy policy, final ProcessState state) throws LoginException {
    if (credential.getType() == Credential.Type.COOKIES_AUTH) {

      FSProjectNode projectNode = state.getProjectNode();
      if (projectNode != null && projectNode.isSessionCookies()) {

        String cookieName = projectNode.getSessionCookieName();
        Cookie c = findCookie((CookieCredential) credential, cookieName);
        if (c != null) {
          return LocalLoginModule.loginWithCookies(((CookieCredential) credential), state);
        }
      }
    }
    return authenticateWithCache(credential, policy, state);
  }

  @Override
  public String getName() {
    // The display name is read from the logging resource bundle.
    return ResourceBundleWrapper.LOGGING.getString("LOGIN_MODULE_REST");
  }

  // Returns false without any remote call when the policy is disabled or the credential type has
  // no cache map. On a hit, the cached entry is used only if checkPassword accepts the credential.
  // On a miss, the remote call runs and a success is cached. Both kinds of success end by sending
  // the entry's cookie to the client.
  private boolean authenticateWithCache(Credential credential, final RestAuthPolicy policy, final ProcessState state) throws LoginException {
    final TypedLogger log = LogUtils.sinkFor(isRemembered(credential));
    boolean ok = false;
    Map<String, TimedCache<String, AccessUser>> cacheMap = getCacheMap(credential);
    if (policy.isEnabled() && cacheMap != null) {
      // The policy timeout is in milliseconds and converts to whole seconds. For example, 1500 ms
      // gives 1, and anything under 1000 ms gives 0, which makes putInCache skip caching.
      int timeoutSec = (int) TimeUnit.MILLISECONDS.toSeconds(policy.getCacheTimeout());
      String cacheKey = getCredentialValueWithState(policy.getCookieName(), credential, state);

      final TimedCache<String, AccessUser> cache = getOrCreateCache(cacheMap, policy);
      RestCacheEntry cacheEntry;
      // The cache is locked only for this lookup, not during the remote call that follows a miss.
      synchronized (cache) {
        cacheEntry = (RestCacheEntry) cache.get(cacheKey);
      }
      if (cacheEntry == null) {
        ok = authenticateRemote(credential, policy, state);
        if (ok) {
          // authenticateRemote stores its RestCacheEntry on the credential through setUser, so it
          // is read back from there.
          cacheEntry = (RestCacheEntry) credential.getUser();
          putInCache(cache, cacheKey, cacheEntry, timeoutSec, credential);
        }
      } else {
        if (log.isFineEnabled()) {
          log.fine("REST_AUTH_FOUND_IN_CACHE", new String[] { cacheEntry.getUsername(), policy.getDisplayName() });
        }
        // A hit still has to pass checkPassword against the cached entry before it is attached to
        // the credential. A mismatch returns false and does not retry remotely.
        ok = checkPassword(cacheEntry, credential);
        if (ok) {
          credential.setUser(cacheEntry);
        } else {
          if (log.isFineEnabled()) {
            log.info("REST_AUTH_CACHED_USER_FAILED_AUTH", cacheKey);
          }
        }
      }
      if (ok) {
        // This runs after a cache hit and after a fresh remote success alike; the entry's cookie
        // is null when the remote reply set none.
        SoapAuthenticator.sendCookieToClient(cacheEntry.getCookie(), credential, state);
      }
    }
    return ok;
  }

  // Returns the policy's cache from the given map. If there is none, it creates an ExpiringCache
  // of CACHE_SIZE entries whose expiration is the policy timeout in seconds. That expiration is
  // fixed when the cache is created; later entries pass their own timeout through putWithExpiry.
  private static TimedCache<String, AccessUser> getOrCreateCache(Map<String, TimedCache<String, AccessUser>> cacheMap, RestAuthPolicy policy) {
    int timeoutSec = (int) TimeUnit.MILLISECONDS.toSeconds(policy.getCacheTimeout());
    final String referenceName = policy.getReferenceName();

    TimedCache<String, AccessUser> cache = cacheMap.get(referenceName);

    synchronized (cacheMap) {
      if (cache == null) {
        cache = new ExpiringCache<String, AccessUser>("rest", CACHE_SIZE, 2L);
        cache.setExpirationSeconds(timeoutSec);
        cacheMap.put(referenceName, cache);
      }
    }
    return cache;
  }

  // Lookup only: returns null when the type has no map or the policy has no cache yet, and never
  // creates one.
  public static TimedCache<String, AccessUser> getCache(RestAuthPolicy policy, Credential.Type credType) {
    TimedCache<String, AccessUser> cache = null;
    Map<String, TimedCache<String, AccessUser>> cacheMap = getCacheMapByType(credType);
    if (cacheMap != null) {
      cache = cacheMap.get(policy.getReferenceName());
    }
    return cache;
  }

  // Nothing is cached when the entry is null or timeoutSec is 0 or less. Cookie logins, and other
  // logins whose reply set no cookie, go into the given cache under cacheKey. Any other login that
  // received a cookie goes only into the policy's cookie cache, keyed by the cookie value. For
  // example, a basic-auth success whose reply set a session cookie is stored in cookieCaches under
  // that cookie's value, not in basicAuthCaches.
  private static void putInCache(TimedCache<String, AccessUser> cache, String cacheKey, RestCacheEntry cacheEntry, int timeoutSec, Credential credential) {
    if (cacheEntry != null && timeoutSec > 0) {
      try {
        Cookie cookie = cacheEntry.getCookie();

        boolean createUser = false;
        boolean createCookieUser = false;

        if (credential.getType() == Credential.Type.COOKIES_AUTH) {

          createUser = true;

        } else if (cookie == null) {

          // if we don't have a cookie, set the user in the basic cache
          createUser = true;
        } else {
          createCookieUser = true;
        }

        if (createUser) {
          synchronized (cache) {
            cache.putWithExpiry(cacheKey, cacheEntry, timeoutSec);
          }
        }
        if (createCookieUser) {
          // The policy comes from the entry, which authenticateRemote set through setPolicy.
          RestAuthPolicy policy = cacheEntry.getPolicy();
          TimedCache<String, AccessUser> cookieCache = getOrCreateCache(cookieCaches, policy);
          synchronized (cookieCache) {
            cookieCache.putWithExpiry(cookie.getValue(), cacheEntry, timeoutSec);
          }
        }
      } catch (LowMemoryException e) {
        // skip caching when memory is low
      }
    }
  }

  /**
   *
   * @param credential credential
   * @param policy policy
   * @param state state
   * @return whether authentication to the remote server succeeded.
   */
  boolean authenticateRemote(Credential credential, RestAuthPolicy policy, final ProcessState state) {
    boolean remoteSuccess = false;
    final TypedLogger log = LogUtils.sinkFor(isRemembered(credential));
    final String userName = getCredentialValue(policy.getCookieName(), credential);
    // A separate state carries the outgoing request, so the caller's state changes only when
    // request attributes are copied back at the end.
    ProcessState newState = new ProcessState();
    StringBuilder query = new StringBuilder();
    // The Authorization header is used only when the policy enables basic auth and the credential
    // is BASIC_AUTH. Otherwise the credential fields are sent as parameters.
    final boolean isBasic = policy.isUseBasicAuth() && credential.getType() == Credential.Type.BASIC_AUTH;
    final boolean isGet = !policy.isUsePost();
    try {
      // When the policy does not use POST, GET is set explicitly and the state is marked ready; a
      // POST state keeps its defaults.
      if (isGet) {
        newState.setHttpMethod("GET");
        newState.setReady(true);
      }
      // The incoming request's attributes are shared so that the task lists and the remote call
      // can read them.
      newState.setRequestAttributes(state.getRequestAttributes());

      addProxyHost(policy, state, newState);
      final MultiMap headers = new MultiMap();
      // The headers map is installed before addRequestHeader, so the Authorization header lands in
      // it.
      newState.setRequestHeaders(headers);
      if (isBasic) {
        LoginCredentials lc = (LoginCredentials) credential;
        newState.addRequestHeader("Authorization", HttpUtil.buildBasicAuth(lc.getUsername(), lc.getPassword()));
      }

      if (!isBasic) {
        // With POST, encoded pairs go into query. With GET, they become header values on newState,
        // which are later merged into the URI.
        RestAuthLoginModule.appendCredentialParams(newState, credential, policy, query);
      }
      byte[] bytes;
      // GET never sends a body. A POST with no parameters also sends an empty body and gets no
      // content type.
      if (isGet || query.length() == 0) {
        bytes = new byte[] {};
      } else {

        bytes = StringUtils.getUtf8Bytes(query.toString());
        newState.setContentTypeHeader("application/x-www-form-urlencoded");
      }
      final Map params = newState.getHeaderValues();
      final DataFunnel funnel = new DataFunnel(bytes, null);
      final String requestProcessName = policy.getRequestProcessName();

      String uri = policy.getRemotePath();

      if (!StringUtils.isEmpty((CharSequence) requestProcessName)) {
        // The optional request task list runs over the outgoing funnel and state before anything
        // is sent.
        DocIdentificationManager.runTaskList(requestProcessName, policy.getRequestProcessType(), funnel, newState, DebugProcessContext.REST_AUTH_REQUEST);
      }

      // A non-basic request with nothing to send fails without contacting the server: GET needs at
      // least one header value and POST needs a non-empty body. For example, an email credential
      // under a policy with an empty email parameter name adds nothing, so this returns false.
      // That early return also skips the response task list and the attribute copy-back.
      if (!isBasic) {
        if (isGet) {
          if (params == null || params.isEmpty()) {
            return false;
          }
        } else {
          if (bytes.length == 0) {
            return false;
          }
        }
      }
      if (params != null && !params.isEmpty()) {
        // The collected GET values are written into the query of the remote path.
        uri = HttpUtil.replaceQueryParams(uri, params);
      }
      ListenerSettings settings = new ListenerSettings.Builder()
              .setRemotePolicyName(policy.getRemotePolicyName()).setName(uri)
              .setFunnel(funnel)
              .setParameters(newState.getRequestHeaders())
              .setRequestState(newState)
              .build();
      ProcessState processedState = RequestProcessor.getInstance().processRequest(settings);
      // Success means only that the processed state is not in its error phase; the HTTP status is
      // used just for the failure log.
      remoteSuccess = !processedState.isErrorPhase();
      if (remoteSuccess) {
        // The entry starts with two empty strings. Response cookies are extracted into it first,
        // then credential-specific fields, then non-standard response headers as attributes.
        RestCacheEntry result = new RestCacheEntry("", "");
        SoapAuthenticator.extractCookies(state, processedState, result, policy.getCookieName(), false);
        populateCacheEntry(result, credential, policy);
        copyHeaders(processedState, result, log);
        result.setPolicy(policy);
        credential.setUser(result);
        processedState.setAccessUser(result);
      } else {
        if (log.isFineEnabled()) {
          log.fine("REST_AUTH_POLICY_ERROR", new Object[] {
              userName,
              policy.getDisplayName(),
              processedState.getHttpStatus()
          });
        }
      }
      // The response task list runs after success and after failure.
      final String responseProcessName = policy.getResponseProcessName();
      if (!StringUtils.isEmpty((CharSequence) responseProcessName)) {
        DocIdentificationManager.runTaskList(responseProcessName, policy.getResponseProcessType(), funnel, processedState, DebugProcessContext.REST_AUTH_RESPONSE);
      }

      // The processed request attributes replace the caller's, so changes made by the task lists
      // reach the caller.
      state.setRequestAttributes(processedState.getRequestAttributes());

    } catch (LowMemoryException lee) {
      logFailure(log, userName, policy, lee);
    } catch (CertificateEncodingException e) {
      logFailure(log, userName, policy, e);
    } catch (ProcessException e) {
      logFailure(log, userName, policy, e);
    } catch (AbortException e) {
      logFailure(log, userName, policy, e);
    } catch (PolicyNotFoundException e) {
      // A missing remote policy is logged at info level without the exception. Each other caught
      // exception is logged as a warning, and the method returns whatever remoteSuccess held when
      // it was thrown.
      log.info("REST_AUTH_POLICY_NOT_FOUND", new Object[] {
          userName,
          policy.getDisplayName(),
          policy.getRemotePolicyName()
      });

    } catch (ConstraintException e) {
      logFailure(log, userName, policy, e);
    }
    return remoteSuccess;

  }

  // Logs a warning with the user value, the policy display name and the exception.
  private static void logFailure(TypedLogger log, String userName, RestAuthPolicy policy, Exception e) {
    log.warning("REST_AUTH_FAILED", new Object[] {
        userName,
        policy.getDisplayName()
    }, e);
  }

  // An explicit host header in the policy takes precedence. Otherwise, if propagation is on, the
  // incoming request's Host header is copied. Empty values leave the original URI unset.
  private static void addProxyHost(RestAuthPolicy policy,
      final ProcessState state, ProcessState newState) {
    String proxyHost = policy.getHostHeader();
    if (!StringUtils.isEmpty((CharSequence) proxyHost)) {
      newState.setOriginalUri(proxyHost);
    } else if (policy.isPropagateHostHeader()) {
      HttpServletRequest req = state.getRequest();
      if (req != null) {
        final String hostHeader = req.getHeader("Host");
        if (!StringUtils.isEmpty((CharSequence) hostHeader)) {
          newState.setOriginalUri(hostHeader);
        }
      }
    }
  }

  // Each non-standard response header becomes a user attribute: a single value as a String,
  // several values as a String[] in order. For example, a header X-Role with values a and b gives
  // the attribute {"a","b"}, logged as "a,b".
  private static void copyHeaders(final ProcessState processedState, final AccessUser u, final TypedLogger log) {
    final MultiMap headers = processedState.getResponseHeaders();
    for (final String key : headers.keys()) {
      if (!HttpUtil.isStandardHeader(key)) {
        final List valuesList = headers.getValues(key);
        String sb = "";
        if (valuesList.size() > 1) {
          // mulitple values, so add as a string array
          final String[] values = new String[valuesList.size()];
          for (int i = 0; i < values.length; i++) {
            values[i] = (String) valuesList.get(i);
            if (LOGGER.isFineEnabled()) {
              sb = sb + values[i];
              if ((i + 1) < values.length) {
                sb = sb + ",";
              }
            }
          }
          u.setAttribute(key, values);
        } else {
          // single value, so add as string
          sb = (String) valuesList.get(0);
          u.setAttribute(key, sb);
        }
        if (log.isFineEnabled()) {
          log.fine("REST_AUTH_HEADER", new String[] {
              key,
              sb
          });
        }
      }
    }
  }

  private static Map<String, TimedCache<String, AccessUser>> getCacheMap(Credential credential) {
    return getCacheMapByType(credential.getType());
  }

  // Types other than these seven map to null, which makes authenticateWithCache return false and
  // the cache helpers do nothing.
  private static Map<String, TimedCache<String, AccessUser>> getCacheMapByType(Credential.Type type) {
    Map<String, TimedCache<String, AccessUser>> map;
    switch (type) {
      case BASIC_AUTH:
        map = basicAuthCaches;
        break;
      case COOKIES_AUTH:
        map = cookieCaches;
        break;
      case EMAIL_AUTH:
        map = emailCaches;
        break;
      case USERNAME_AUTH:
        map = usernameCaches;
        break;
      case SHA1_AUTH:
        map = sha1Caches;
        break;
      case CERT_AUTH:
        map = certCaches;
        break;
      case DN_AUTH:
        map = dnCaches;
        break;
      default:
        map = null;
    }
    return map;
  }

  // Copies identifying data from the credential into the new entry. A ValidationException from a
  // setter is ignored, so later setters in that case are skipped. For example, if setLoginName
  // rejects an email, setEmail never runs. A certificate is stored even when its DN was rejected.
  // A cookie credential's own cookie is used only when the reply supplied none.
  private static void populateCacheEntry(final RestCacheEntry u, final Credential credential, final RestAuthPolicy policy) {

    String cookieName = policy.getCookieName();
    String value;
    switch (credential.getType()) {
      case BASIC_AUTH: {
        final LoginCredentials lc = (LoginCredentials) credential;
        u.setLoginName(lc.getUsername());
        u.setLoginPassword(lc.getPassword());
      }
        break;
      case COOKIES_AUTH:
        CookieCredential cc = (CookieCredential) credential;

        if (u.getCookie() == null) {
          u.setCookie(SoapAuthenticator.findCookie(cc, cookieName));
        }
        break;
      case EMAIL_AUTH: {
        value = ((EmailCredential) credential).getEmail();
        try {
          u.setLoginName(value);
          u.setEmail(value);
        } catch (ValidationException e) {
        }
      }
        break;
      case USERNAME_AUTH:
        value = ((UsernameCredential) credential).getUsername();
        u.setLoginName(value);
        break;
      case SHA1_AUTH:
        value = ((Sha1Credential) credential).getUsername();
        u.setLoginName(value);
        break;
      case CERT_AUTH: {
        X509Certificate cert = ((CertificateCredential) credential).getCertificate();
        try {
          String subjectDn = cert.getSubjectDN().getName();
          u.setLoginName(subjectDn);
          u.setDnAlias(subjectDn);
        } catch (ValidationException e) {
        }
        u.setCertificate(cert);
      }
        break;
      case DN_AUTH:
        value = ((DnCredential) credential).getDn();
        try {
          u.setLoginName(value);
          u.setDnAlias(value);
        } catch (ValidationException e) {
        }
        break;
    }
  }

  // Logout expires the user from the basic, username and SHA-1 caches only.
  @Override
  public void onLogout(final String user) {
    expireUserCache(basicAuthCaches, user);
    expireUserCache(usernameCaches, user);
    expireUserCache(sha1Caches, user);
  }

  // Login expires the user from the DN and certificate caches.
  @Override
  public void onLogin(final String user) {
    expireUserCache(dnCaches, user);
    expireUserCache(certCaches, user);
  }

  // Session expiry affects only the cookie caches.
  @Override
  public void onSessionExpired(final String user) {
    expireUserCache(cookieCaches, user);
  }

  // A policy change expires the user from the email caches only.
  @Override
  public void onPolicyChanged(final String user) {
    expireUserCache(emailCaches, user);
  }

  /**
   *
   * @param policy
   * @return number of cached entries for the policy.
   */
  public static final int countCachedEntries(RestAuthPolicy policy) {
    // Adds the size of the policy's cache in each of the seven maps; a missing cache counts as 0.
    int result = 0;
    String policyRef = policy.getReferenceName();
    result += countEntry(basicAuthCaches, policyRef);
    result += countEntry(cookieCaches, policyRef);
    result += countEntry(emailCaches, policyRef);
    result += countEntry(usernameCaches, policyRef);
    result += countEntry(sha1Caches, policyRef);
    result += countEntry(certCaches, policyRef);
    result += countEntry(dnCaches, policyRef);
    return result;
  }

  private static final int countEntry(Map<String, TimedCache<String, AccessUser>> cacheMap, String policyRef) {
    int result = 0;
    synchronized (cacheMap) {
      TimedCache<String, AccessUser> cache = cacheMap.get(policyRef);
      if (cache != null) {
        result = cache.size();
      }
    }
    return result;
  }

  // Hands all seven maps to LoginCacheUtil.
  public static void registerCaches() {
    LoginCacheUtil.registerCacheMaps(basicAuthCaches, cookieCaches, emailCaches, usernameCaches, sha1Caches, certCaches, dnCaches);
  }

  // Drops the policy's cache from every map, locking each map separately rather than all together.
  public static void removeCaches(RestAuthPolicy policy) {
    synchronized (basicAuthCaches) {
      basicAuthCaches.remove(policy.getReferenceName());
    }
    synchronized (cookieCaches) {
      cookieCaches.remove(policy.getReferenceName());
    }
    synchronized (emailCaches) {
      emailCaches.remove(policy.getReferenceName());
    }
    synchronized (usernameCaches) {
      usernameCaches.remove(policy.getReferenceName());
    }
    synchronized (sha1Caches) {
      sha1Caches.remove(policy.getReferenceName());
    }
    synchronized (certCaches) {
      certCaches.remove(policy.getReferenceName());
    }
    synchronized (dnCaches) {
      dnCaches.remove(policy.getReferenceName());
    }
  }

  // Does nothing for a credential type that has no map.
  public static void removeCache(RestAuthPolicy policy, Credential.Type credentialType) {
    String referenceName = policy.getReferenceName();
    Map<String, TimedCache<String, AccessUser>> cacheMap = getCacheMapByType(credentialType);
    if (cacheMap != null) {
      synchronized (cacheMap) {
        cacheMap.remove(referenceName);
      }
    }
  }

  // Delegates removal of one key to LoginCacheUtil, passing the map for the credential type.
  public static void invalidateCacheEntry(RestAuthPolicy policy, Credential.Type credentialType, String cacheKey) {
    LoginCacheUtil.removeCacheEntry(cacheKey, policy.getReferenceName(), getCacheMapByType(credentialType));
  }

  // Fills the policy's configured parameter names from the credential. Basic sends username and
  // password. Cookie sends the name and value of the policy cookie, or nothing if it is absent.
  // Email, username and DN each send one value. SHA-1 sends the user and the digest. A certificate
  // sends its subject DN and its Base64 DER encoding.
  private static void appendCredentialParams(final ProcessState state, Credential credential, RestAuthPolicy policy, StringBuilder query) throws CertificateEncodingException {
    String value;
    switch (credential.getType()) {
      case BASIC_AUTH: {
        LoginCredentials loginCredentials = (LoginCredentials) credential;
        addParam(state, policy, query, policy.getUserNameParameter(), loginCredentials.getUsername());
        addParam(state, policy, query, policy.getPasswordParameter(), loginCredentials.getPassword());
      }
        break;
      case COOKIES_AUTH: {
        Cookie cookie = findCookie((CookieCredential) credential, policy.getCookieName());
        if (cookie != null) {
          addParam(state, policy, query, policy.getCookieNameParameter(), cookie.getName());
          addParam(state, policy, query, policy.getCookieValueParameter(), cookie.getValue());
        }
      }
        break;
      case EMAIL_AUTH: {
        value = ((EmailCredential) credential).getEmail();
        addParam(state, policy, query, policy.getEmailParameter(), value);
      }
        break;
      case USERNAME_AUTH:
        value = ((UsernameCredential) credential).getUsername();
        addParam(state, policy, query, policy.getUserNameParameter(), value);
        break;
      case SHA1_AUTH: {
        Sha1Credential sha1Credential = (Sha1Credential) credential;
        String userId = sha1Credential.getUsername();
        addParam(state, policy, query, policy.getUserNameParameter(), userId);
        addParam(state, policy, query, policy.getSha1Parameter(), sha1Credential.getSha1Digest());
      }
        break;
      case CERT_AUTH: {

        X509Certificate cert = ((CertificateCredential) credential).getCertificate();
        addParam(state, policy, query, policy.getDnParameter(), cert.getSubjectDN().getName());
        // getEncoded can throw CertificateEncodingException, which authenticateRemote catches and
        // logs.
        addParam(state, policy, query, policy.getCertParameter(), Base64Codec.encodeToString(cert.getEncoded()));
      }
        break;
      case DN_AUTH:
        value = ((DnCredential) credential).getDn();
        addParam(state, policy, query, policy.getDnParameter(), value);
        break;
    }
  }

  // A pair is skipped when its name or value is empty, so an unset parameter name leaves that
  // value out. For POST, the name and value are UTF-8 URL-encoded and joined with "&"; for
  // example, names u and p with values x and y give "u=x&p=y". For GET, the raw value is added as
  // a header value on the state.
  private static void addParam(final ProcessState state, RestAuthPolicy policy, StringBuilder query, final String name, final String value) {
    if (!StringUtils.isEmpty((CharSequence) name) && !StringUtils.isEmpty((CharSequence) value)) {
      if (policy.isUsePost()) {
        if (query.length() > 0) {
          query.append("&");
        }
        query.append(UrlEncoder.encodeUtf8(name)).append("=").append(UrlEncoder.encodeUtf8(value));
      } else {
        state.addHeaderValue(name, value);
      }
    }
  }

}

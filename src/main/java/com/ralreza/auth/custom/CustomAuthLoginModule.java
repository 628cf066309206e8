/*
 * Authenticates credentials by running a custom auth policy's request process and caches the users
 * it produces. A request enters through authenticateWithCookies, which passes cookie credentials
 * carrying the project's session cookie to LocalLoginModule and sends everything else to
 * authenticateWithCache. That method looks up a TimedCache per policy and credential type, kept in
 * static maps shared by every instance. On a miss, authenticateWithProcess writes the credential's
 * fields into ProcessState attributes, runs the process under a temporary user, then fills that
 * user from the credential. Each static map is locked on its own, and the eviction hooks and
 * counters address the maps by policy reference name.
 */
package com.ralreza.auth.custom;

import com.ralreza.auth.CertificateCredential;
import com.ralreza.auth.Credential;
import com.ralreza.auth.CookieCredential;
import com.ralreza.auth.DnCredential;
import com.ralreza.auth.EmailCredential;
import com.ralreza.auth.LoginCredentials;
import com.ralreza.auth.Sha1Credential;
import com.ralreza.auth.UsernameCredential;
import com.ralreza.auth.login.AbstractLoginModule;
import com.ralreza.auth.login.LoginCacheUtil;
import com.ralreza.auth.login.LoginPolicy;
import com.ralreza.auth.soap.SoapAuthenticator;
import com.ralreza.server.ValidationException;
import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DebugProcessContext;
import com.ralreza.server.process.DocIdentificationManager;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.ProcessTarget;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.LocalLoginModule;
import com.ralreza.server.security.access.LoginException;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.TimedCache;
import com.ralreza.util.ExpiringCache;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.Cookie;

/**
 * This login module authenticates a credential by running the request process of a custom auth
 * policy, and caches the resulting users per policy and credential type.
 */
public final class CustomAuthLoginModule
        extends AbstractLoginModule {

  /**
   * Maximum number of entries given to each per-policy ExpiringCache.
   */
  private static final int CACHE_SIZE = 2000;

  /**
   * Each map goes from a policy reference name to that policy's cache, keyed by credential value;
   * there is one map per cached credential type, and each map is also the lock for its own reads
   * and writes.
   */
  private static final Map<String, TimedCache<String, AccessUser>> basicAuthCaches = new HashMap<String, TimedCache<String, AccessUser>>();
  private static final Map<String, TimedCache<String, AccessUser>> cookieCaches = new HashMap<String, TimedCache<String, AccessUser>>();
  private static final Map<String, TimedCache<String, AccessUser>> emailCaches = new HashMap<String, TimedCache<String, AccessUser>>();
  private static final Map<String, TimedCache<String, AccessUser>> usernameCaches = new HashMap<String, TimedCache<String, AccessUser>>();
  private static final Map<String, TimedCache<String, AccessUser>> certCaches = new HashMap<String, TimedCache<String, AccessUser>>();
  private static final Map<String, TimedCache<String, AccessUser>> dnCaches = new HashMap<String, TimedCache<String, AccessUser>>();
  private static final Map<String, TimedCache<String, AccessUser>> sha1Caches = new HashMap<String, TimedCache<String, AccessUser>>();

  /**
   * Constructor.
   */
  public CustomAuthLoginModule() {
    // Hands this module's policy store and its name prefix to AbstractLoginModule.
    super(new CustomAuthPolicyStore(), "CustomAuth-");
  }


  /**
   * Copies identifying data from the credential onto a user whose process run has already
   * succeeded. Username, email and DN setters that reject their input are ignored, so the user
   * keeps whatever was set before the failure. A cookie is stored only when the user has none yet,
   * and credential types without a case here leave the user unchanged.
   */
  private static void populateUser(CustomAuthUser user, Credential creds, CustomAuthPolicy cap) {
    String cookieName = cap.getCookieName();
    switch (creds.getType()) {
      case BASIC_AUTH: {
        LoginCredentials lc = (LoginCredentials) creds;
        user.setUsername(lc.getUsername());
        user.setPassword(lc.getPassword());
        break;
      }
      case COOKIES_AUTH: {
        CookieCredential cc = (CookieCredential) creds;
        if (user.getCookie() == null) {
          user.setCookie(SoapAuthenticator.findCookie(cc, cookieName));
        }
        break;
      }
      case EMAIL_AUTH: {
        String email = ((EmailCredential) creds).getEmail();
        try {
          // The username is set before setEmail, so an address that fails validation still becomes
          // the username.
          user.setUsername(email);
          user.setEmail(email);
        } catch (ValidationException ex) {
        }
        break;
      }
      case USERNAME_AUTH: {
        user.setUsername(((UsernameCredential) creds).getUsername());
        break;
      }
      case SHA1_AUTH: {
        user.setUsername(((Sha1Credential) creds).getUsername());
        break;
      }
      case CERT_AUTH: {
        X509Certificate cert = ((CertificateCredential) creds).getCertificate();
        try {
          String dn = cert.getSubjectDN().getName();
          user.setUsername(dn);
          user.setDnAlias(dn);
        } catch (ValidationException ex) {
        }
        // Outside the try, so the certificate is stored even when the DN alias is rejected.
        user.setCertificate(cert);
        break;
      }
      case DN_AUTH: {
        String dn = ((DnCredential) creds).getDn();
        try {
          user.setUsername(dn);
          user.setDnAlias(dn);
        } catch (ValidationException ex) {
        }
        break;
      }
      default:
        break;
    }
  }

  /**
   * Returns the name of the login module. This will be used by the authentication module to access
   * localized page elements.
   *
   * @return The localized name of the login module
   */
  @Override
  public String getName() {
    return ResourceBundleWrapper.LOGGING.getString("LOGIN_MODULE_CUSTOM");
  }


  /**
   * Authenticates the credential against the given custom auth policy. This method may be subject
   * to caching.
   */
  @Override
  public boolean authenticate(Credential creds, LoginPolicy policy,
                              ProcessState state)
          throws LoginException {
    // The policy must be a CustomAuthPolicy; any other LoginPolicy fails the cast with a
    // ClassCastException.
    return authenticateWithCookies(creds, (CustomAuthPolicy) policy, state);
  }

  /**
   * Evicts the entry for the given value from the policy's cache for the credential type.
   */
  public static void evictEntry(CustomAuthPolicy cap, Credential.Type type, String value) {
    // Picks the map for the credential type, which is null for types that have no cache, and
    // passes it on with the policy's reference name.
    LoginCacheUtil.removeCacheEntry(value, cap.getReferenceName(), getCacheForType(type));
  }


  /**
   * Returns true only when a process target was found and ran without a ConstraintException,
   * CertificateEncodingException or ProcessException. On success the credential holds a new
   * CustomAuthUser with data from the credential and the policy's group. The state's previous
   * access user is put back in every case, including the early returns.
   */
  boolean authenticateWithProcess(Credential creds, CustomAuthPolicy cap, ProcessState state) {
    boolean success = false;
    // The logger is chosen from isRemembered for this credential, and every warning below goes to
    // it.
    TypedLogger sink = LogUtils.sinkFor(isRemembered(creds));
    // Identifies the credential only in the failure log.
    String id = getCredentialValue(cap.getCookieName(), creds);
    // the request process runs with an empty input and a temporary user
    byte[] emptyByteArray = {};
    // The temporary user starts with an empty name and password; populateUser later fills the name
    // for most credential types.
    CustomAuthUser tmpUser = new CustomAuthUser("", "");
    DataFunnel funnel = new DataFunnel(emptyByteArray, null);
    String procName = cap.getRequestProcessName();
    AccessUser oldUser = state.getAccessUser();
    try {
      // Request parameters are written to the state before the process name is checked, so they
      // remain set even when nothing runs.
      populateRequest(state, creds, cap);
      if (StringUtils.isEmpty((CharSequence) procName)) {
        sink.warning("CUSTOM_AUTH_NO_PROCESSING", ManagedObjectUtil.describeWithName(cap));
        return false;
      } else {
        // Resolves the configured name and type into a target; an empty target is treated the same
        // as a missing process name.
        ProcessTarget target = DocIdentificationManager.resolveTarget(procName, cap.getRequestProcessType(), DebugProcessContext.CUSTOM_AUTH);
        if (target.isEmpty()) {
          sink.warning("CUSTOM_AUTH_NO_PROCESSING", ManagedObjectUtil.describeWithName(cap));
          return false;
        }
        if (!StringUtils.isEmpty((CharSequence) procName)) {
          // The process runs with the temporary user as the state's access user; the finally block
          // restores the previous one.
          state.setAccessUser(tmpUser);
          DocIdentificationManager.runTarget(funnel, state, target, false);
        }
      }
      // the user was correctly authenticated, so populate it
      populateUser(tmpUser, creds, cap);
      // Group is looked up by the policy's reference name; checkAdminPermission,
      // checkRuntimePermission and isMember on the user depend on it.
      tmpUser.setGroupPolicy(CustomAuthManager.getInstance().getCustomAuthGroup(cap.getReferenceName()));
      creds.setUser(tmpUser);
      success = true;
    } catch (ConstraintException | CertificateEncodingException | ProcessException ex) {
      // A failure logs and leaves success false, so the credential gets no user from this run.
      logFailure(sink, id, cap, ex);
    } finally {
      state.setAccessUser(oldUser);
    }
    return success;
  }

  private static void logFailure(TypedLogger sink, String str, CustomAuthPolicy cap, Exception ex) {
    // Logs the credential value and the policy's display name together with the exception.
    sink.warning("CUSTOM_AUTH_FAILED", new Object[]{str, cap.getDisplayName()}, ex);
  }

  private static Map<String, TimedCache<String, AccessUser>> getCacheForCredential(Credential creds) {
    return getCacheForType(creds.getType());
  }

  /**
   * XML, digest, SSH public key and Kerberos credentials have no cache and get null.
   */
  private static Map<String, TimedCache<String, AccessUser>> getCacheForType(Credential.Type type) {
    Map<String, TimedCache<String, AccessUser>> caches;
    switch (type) {
      case BASIC_AUTH:
        caches = basicAuthCaches;
        break;
      case CERT_AUTH:
        caches = certCaches;
        break;
      case COOKIES_AUTH:
        caches = cookieCaches;
        break;
      case DN_AUTH:
        caches = dnCaches;
        break;
      case EMAIL_AUTH:
        caches = emailCaches;
        break;
      case SHA1_AUTH:
        caches = sha1Caches;
        break;
      case USERNAME_AUTH:
        caches = usernameCaches;
        break;
      default:
        caches = null;
    }
    return caches;
  }

  /**
   * If the credential carries the project's session cookie, the session login is used and the
   * {@link CustomAuthPolicy} isn't consulted at all; otherwise the policy authenticates the
   * credential.
   */
  public boolean authenticateWithCookies(Credential creds, CustomAuthPolicy cap, ProcessState state) {
    // Only a cookie credential, in a project that uses session cookies and that carries the
    // project's session cookie name, goes to LocalLoginModule; a cookie credential without it
    // falls through to the policy path.
    if (creds.getType() == Credential.Type.COOKIES_AUTH) {
      FSProjectNode proj = state.getProjectNode();
      if (proj != null && proj.isSessionCookies()) {
        String cookieName = proj.getSessionCookieName();
        Cookie found = findCookie((CookieCredential) creds, cookieName);
        if (found != null) {
          return LocalLoginModule.loginWithCookies((CookieCredential) creds, state);
        }
      }
    }
    return authenticateWithCache(creds, cap, state);
  }

  /**
   * Maps each credential type's fields onto state attributes whose names come from the policy. A
   * certificate is sent as its subject DN plus its DER encoding in Base64; getEncoded is the call
   * that can throw CertificateEncodingException. Types without a case add nothing.
   */
  private static void populateRequest(ProcessState state, Credential creds, CustomAuthPolicy cap)
          throws CertificateEncodingException {
    switch (creds.getType()) {
      case BASIC_AUTH: {
        LoginCredentials lc = (LoginCredentials) creds;
        addRequestParameter(state, cap.getUserNameParameter(), lc.getUsername());
        addRequestParameter(state, cap.getPasswordParameter(), lc.getPassword());
        break;
      }
      case COOKIES_AUTH: {
        Cookie cookie = findCookie((CookieCredential) creds, cap.getCookieName());
        // Without the policy's cookie, no cookie name or value parameter is set and the process
        // runs without them.
        if (cookie != null) {
          addRequestParameter(state, cap.getCookieNameParameter(), cookie.getName());
          addRequestParameter(state, cap.getCookieValueParameter(), cookie.getValue());
        }
        break;
      }
      case EMAIL_AUTH: {
        EmailCredential ec = (EmailCredential) creds;
        addRequestParameter(state, cap.getEmailParameter(), ec.getEmail());
        break;
      }
      case USERNAME_AUTH: {
        UsernameCredential uc = (UsernameCredential) creds;
        addRequestParameter(state, cap.getUserNameParameter(), uc.getUsername());
        break;
      }
      case SHA1_AUTH: {
        Sha1Credential sc = (Sha1Credential) creds;
        addRequestParameter(state, cap.getUserNameParameter(), sc.getUsername());
        addRequestParameter(state, cap.getSha1Parameter(), sc.getSha1Digest());
        break;
      }
      case CERT_AUTH: {
        CertificateCredential cc = (CertificateCredential) creds;
        X509Certificate cert = cc.getCertificate();
        addRequestParameter(state, cap.getDnParameter(), cert.getSubjectDN().getName());
        addRequestParameter(state, cap.getCertParameter(), Base64Codec.encodeToString(cert.getEncoded()));
        break;
      }
      case DN_AUTH: {
        DnCredential dc = (DnCredential) creds;
        addRequestParameter(state, cap.getDnParameter(), dc.getDn());
        break;
      }
    }
  }

  private static void addRequestParameter(ProcessState state, String key, String value) {
    // A policy that leaves a parameter name empty, or a credential with an empty value, adds no
    // attribute, so an empty string never replaces an existing attribute.
    if (!StringUtils.isEmpty((CharSequence) key) && !StringUtils.isEmpty((CharSequence) value)) {
      state.setAttribute(key, (Object) value);
    }
  }

  /**
   * Registers the caches for use.
   */
  public static void registerCaches() {
    // Registers all seven maps, each still holding its own per-policy caches.
    LoginCacheUtil.registerCacheMaps(basicAuthCaches, cookieCaches, emailCaches, usernameCaches, sha1Caches, certCaches, dnCaches);
  }

  /**
   * Removes all caches associated with the given policy.
   */
  public static void evictPolicy(CustomAuthPolicy cap) {
    // Each map is locked and cleared on its own, so the seven removals are not one atomic step.
    String refName = cap.getReferenceName();
    synchronized (basicAuthCaches) {
      basicAuthCaches.remove(refName);
    }
    synchronized (cookieCaches) {
      cookieCaches.remove(refName);
    }
    synchronized (emailCaches) {
      emailCaches.remove(refName);
    }
    synchronized (usernameCaches) {
      usernameCaches.remove(refName);
    }
    synchronized (sha1Caches) {
      sha1Caches.remove(refName);
    }
    synchronized (certCaches) {
      certCaches.remove(refName);
    }
    synchronized (dnCaches) {
      dnCaches.remove(refName);
    }
  }

  /**
   * Removes the policy's cache for the given credential type.
   */
  public static void removeCache(CustomAuthPolicy customAuth, Credential.Type type) {
    String id = customAuth.getReferenceName();
    Map<String, TimedCache<String, AccessUser>> cache = getCacheForType(type);
    // Types with no cache map have nothing to remove.
    if (cache != null) {
      synchronized (cache) {
        cache.remove(id);
      }
    }
  }

  /**
   * A disabled policy returns false without touching the cache or running the process. The cache
   * timeout, in milliseconds, is cut down to whole seconds: 90,500 ms gives 90 s, and anything
   * under 1,000 ms gives 0, which means results are never stored. On a hit, checkPassword alone
   * decides, and the process is not run again.
   */
  private boolean authenticateWithCache(Credential creds, CustomAuthPolicy cap, ProcessState state) {
    TypedLogger sink = LogUtils.sinkFor(isRemembered(creds));
    boolean success = false;
    Map<String, TimedCache<String, AccessUser>> cacheMap = getCacheForCredential(creds);
    if (cap.isEnabled()) {
      int cacheTime = (int) TimeUnit.MILLISECONDS.toSeconds(cap.getCacheTimeout());
      String policyId = cap.getReferenceName();
      String key = getCredentialValueWithState(cap.getCookieName(), creds, state);
      TimedCache<String, AccessUser> cache = cacheMap.get(policyId);
      // The per-policy cache is created lazily under the map's lock, so the first enabled
      // authentication for a policy and type builds it.
      synchronized (cacheMap) {
        if (cache == null) {
          cache = new ExpiringCache<String, AccessUser>("custom", CACHE_SIZE, 2L);
          // The expiry is set on the cache here and passed again with each put below.
          cache.setExpirationSeconds(cacheTime);
          cacheMap.put(policyId, cache);
        }
      }
      AccessUser au = null;
      synchronized (cache) {
        au = cache.get(key);
      }
      if (au == null) {
        success = authenticateWithProcess(creds, cap, state);
        // The credential's user is read even on failure, but it is cached only when the run
        // succeeded, a user exists and the timeout is at least one second.
        au = creds.getUser();
        if (success && au != null && cacheTime > 0) {
          synchronized (cache) {
            try {
              // If the cache reports low memory, the user is not stored but the successful result
              // stands.
              cache.putWithExpiry(key, au, cacheTime);
            } catch (LowMemoryException ignore) {
              // the user is simply not cached
            }
          }
        }
      } else {
        if (sink.isFineEnabled()) {
          sink.fine("CUSTOM_AUTH_FOUND_IN_CACHE", new String[]{au.getUsername(), cap.getDisplayName()});
        }
        // A cached user must still pass checkPassword against the new credential; a failure
        // attaches no user and does not fall back to running the process.
        success = checkPassword(au, creds);
        if (success) {
          creds.setUser(au);
        } else if (sink.isFineEnabled()) {
          sink.fine("CUSTOM_AUTH_CACHED_USER_FAILED_AUTH", key);
        }
      }
    }
    return success;
  }

  @Override
  public void onLogout(String userDn) {
    // On logout, entries for the given DN are expired from the basic-auth, username and SHA-1
    // caches.
    expireUserCache(basicAuthCaches, userDn);
    expireUserCache(usernameCaches, userDn);
    expireUserCache(sha1Caches, userDn);
  }

  @Override
  public void onLogin(String userDn) {
    // On login, entries for the given DN are expired from the DN and certificate caches.
    expireUserCache(dnCaches, userDn);
    expireUserCache(certCaches, userDn);
  }

  @Override
  public void onSessionExpired(String userDn) {
    // On session expiry, only the cookie caches are expired for the given DN.
    expireUserCache(cookieCaches, userDn);
  }

  @Override
  public void onPolicyChanged(String refName) {
    // Expires the email caches using the policy reference name as the value.
    expireUserCache(emailCaches, refName);
  }

  /**
   * Returns the policy's cache for the given credential type.
   *
   * @param refName the custom auth policy
   * @param type    the Credential.Type type
   * @return the cache, or null if there is none
   */
  public static TimedCache<String, AccessUser> getPolicyCache(CustomAuthPolicy refName, Credential.Type type) {
    // Null when the type has no cache map, or when the policy has no cache yet because none has
    // been created for it.
    TimedCache<String, AccessUser> cache = null;
    Map<String, TimedCache<String, AccessUser>> c = getCacheForType(type);
    if (c != null) {
      cache = c.get(refName.getReferenceName());
    }
    return cache;
  }


  /**
   * return the sum of every cache registered for the custom auth policy instance
   *
   * @param refName the custom auth policy instance
   * @return the sum of every cache registered for refName
   */
  public final static int countCacheEntries(CustomAuthPolicy refName) {
    // Each map is locked only while its own count is read, so the total can combine counts taken
    // at slightly different moments.
    int total = 0;
    String policyName = refName.getReferenceName();
    total += countEntries(basicAuthCaches, policyName);
    total += countEntries(cookieCaches, policyName);
    total += countEntries(emailCaches, policyName);
    total += countEntries(usernameCaches, policyName);
    total += countEntries(sha1Caches, policyName);
    total += countEntries(certCaches, policyName);
    total += countEntries(dnCaches, policyName);
    return total;
  }

  private final static int countEntries(Map<String, TimedCache<String, AccessUser>> caches, String refName) {
    int l = 0;
    synchronized (caches) {
      // A policy with no cache in this map adds zero.
      TimedCache<String, AccessUser> c = caches.get(refName);
      if (c != null) {
        l += c.size();
      }
    }
    return l;
  }

}

/*
 * Manages SiteMinder single sign-on policies as stored managed objects and keeps one live agent
 * per policy reference name. The agent authenticates basic credentials, session cookies and X.509
 * certificates, and authorizes later requests. Each authentication path first asks whether a
 * resource is protected, with the answer cached per policy in RESOURCE_CACHES. It then takes a
 * session from a timed cache or logs in through the agent, and caches a success in a per-realm
 * user or certificate cache or in a per-policy cookie cache. Adding, changing or removing a policy
 * drops its agent and caches, rewrites its host configuration file and re-decides whether the
 * login listener is registered. Logout leaves cached entries in place but gives them an empty
 * session definition, which later lookups treat as expired.
 */
package com.ralreza.auth.siteminder;

import static com.ralreza.util.resources.ResourceBundleWrapper.LOGGING;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.auth.CertificateCredential;
import com.ralreza.auth.CookieCredential;
import com.ralreza.auth.Credential;
import com.ralreza.auth.LoginCredentials;
import com.ralreza.auth.login.LoginListener;
import com.ralreza.auth.login.LoginModuleRegistry;
import com.ralreza.auth.sun.SunAuthManager;
import com.ralreza.license.Feature;
import com.ralreza.license.LicenseManager;
import com.ralreza.license.LicenseManagerFactory;
import com.ralreza.server.ConfigurationParameter;
import com.ralreza.server.DependencyException;
import com.ralreza.server.DependencyManager;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectEventType;
import com.ralreza.server.ManagerBase;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.XmlServer;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.management.ManagedBy;
import com.ralreza.server.security.CertificateUtils;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.AccessSessionUtil;
import com.ralreza.server.security.access.GroupPolicy;
import com.ralreza.server.security.access.LoginException;
import com.ralreza.util.TimedCache;
import com.ralreza.util.ExpiringCache;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.LruCache;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;

import netegrity.siteminder.javaagent.Attribute;
import netegrity.siteminder.javaagent.AttributeList;
import netegrity.siteminder.javaagent.RealmDef;
import netegrity.siteminder.javaagent.ResourceContextDef;
import netegrity.siteminder.javaagent.SessionDef;

/**
 * Agent factory.
 */
@ManagedOperation(enabled = false)
@ManagedBy(value = com.ralreza.auth.siteminder.SiteMinderPolicy.class)
public final class SiteMinderManager
    extends ManagerBase
{


  /** Directory name for policy type. */
  private static final String POLICY_TYPE = "siteminder-policies";

  /**
   * Directory name for the shared settings object, which is always stored under SHARED_NAME.
   */
  private static final String SETTINGS_TYPE = "settings";

  /** Empty policy array. */
  private static final SiteMinderPolicy[] NO_POLICIES = new SiteMinderPolicy[0];

  /** Policy types. */
  private static final String[] POLICY_TYPES = { POLICY_TYPE, SETTINGS_TYPE };

  /**
   * A single instance is handed to every logged-out session and cached entry, so changing its
   * fields would affect all of them at once.
   */
  private static final SessionDef EMPTY_SESSION = new SessionDef();

  /**
   * Parent of SITEMINDER_DIR, under the server base directory.
   */
  private static final File CONFIG_DIR = new File(XmlServer.getBaseDirectory(), "config");

  /** Prefix for automatically generated ACLs. */
  public static final String ACL_PREFIX = "SiteMinder-";

  /** Default SiteMinder policy directory. */
  public static final File SITEMINDER_DIR = new File(CONFIG_DIR, "siteminder");

  /** Name of session cookie. */
  public static final String SESSION_COOKIE_NAME = "SMSESSION";

  /**
   * The first refresh runs one minute after the first agent is created.
   */
  private static final long INITIAL_DELAY = TimeUnit.MINUTES.toMillis(1);
  /**
   * Reuses INITIAL_DELAY, so after the first run the refresh repeats every minute.
   */
  private static final long REFRESH_PERIOD = INITIAL_DELAY;

  /**
   * Count of consecutive agent failures with result -1 in authorizeSession that triggers an agent
   * restart.
   */
  private static final int MAX_FAILURES = 5;

  /** Name of shared settings. */
  public static final String SHARED_NAME = "shared";

  /** SiteMinder Host configuration file name. */
  public static final String HOST_CONFIG_FILE_NAME = "SmHost.conf";

  /**
   * A single instance, so the register and unregister calls in updateLoginRegistration act on the
   * same listener object.
   */
  private static final LoginListener<SiteMinderPolicy> LOGIN_LISTENER = new SiteMinderLoginListener();

  /**
   * Capacity given to each per-policy LruCache that lookupResource builds.
   */
  private static final int LRU_CACHE_SIZE = 100000;

  /**
   * Capacity of each per-policy cookie cache built in resolveCookieSession and createCookie.
   */
  private static final int COOKIE_CACHE_SIZE = 10000;
  /**
   * Protected-resource lookups keyed by policy reference name, then by resource string. This map
   * and the three below are guarded by synchronizing on the map itself, but the caches they hold
   * are used outside that lock. The user and certificate maps are keyed by realm oid rather than
   * by policy name, so a policy reaches them only through the realm oids of its cached resources.
   */
  private static final Map<String, LruCache<String, ProtectedResource>> RESOURCE_CACHES =
          new HashMap<String, LruCache<String, ProtectedResource>>();

  /*package*/ static final Map<String, TimedCache<String, CachedSessionEntry>> USER_CACHES =
          new HashMap<String, TimedCache<String, CachedSessionEntry>>();
  /*package*/ static final Map<String, TimedCache<String, CachedSessionEntry>> COOKIE_CACHES =
          new HashMap<String, TimedCache<String, CachedSessionEntry>>();
  /*package*/ static final Map<String, TimedCache<String, CachedSessionEntry>> CERT_CACHES =
          new HashMap<String, TimedCache<String, CachedSessionEntry>>();


  /** Singleton instance. */
  private static SiteMinderManager INSTANCE;

  /**
   * Live agents keyed by policy reference name. It is a Hashtable, and the code also synchronizes
   * on it to create agents and to schedule or cancel the refresh task.
   */
  private final Map<String, SiteMinderAgent> agents;
  /** Timer used for creating refresh task. */
  private final Timer timer;
  /**
   * Null while no refresh is scheduled. It is set and cleared only while holding the agents lock.
   */
  private TimerTask refreshTask;
  /**
   * Guards failureCount, lastRestartTime and restarting for the restart logic in authorizeSession.
   */
  private final Object stateLock;
  /**
   * Consecutive -1 failures since the last successful authorization or restart.
   */
  private int failureCount;
  /**
   * Time in milliseconds when the last restart attempt ended. It starts at 0, so the one-minute
   * check never blocks the first restart.
   */
  private long lastRestartTime;
  /**
   * True while one thread restarts the agent, so other threads that reach MAX_FAILURES do not
   * start a second restart.
   */
  private boolean restarting;

  /**
   * Construct the singleton manager.
   */
  private SiteMinderManager() {
    super("PSC_SITEMINDER_MANAGER_NAME", 3);
    agents = new Hashtable<String, SiteMinderAgent>();
    // A daemon timer, so the scheduled refresh does not keep the JVM running.
    timer = new Timer("SiteMinder", true);
    stateLock = new Object();
  }

  /**
   * Get a single SiteMinder policy.
   * @param name policy name
   * @return Policy
   */
  @ManagedOperation
  public SiteMinderPolicy getSiteMinderPolicy(String name) {
    return (SiteMinderPolicy) getObject(POLICY_TYPE, name);
  }

  /**
   * Add a new SiteMinder policy.
   * @param policy policy
   * @throws ManagerException If invalid agent config
   */
  @ManagedOperation
  public synchronized void addSiteMinderPolicy(SiteMinderPolicy policy)
      throws ManagerException
  {
    // Fails in FIPS mode as well as without a license; see isSiteMinderLicensed.
    if (!isSiteMinderLicensed()) {
      throw new ManagerException(LOGGING.getString("SITEMINDER_NOT_LICENSED"));
    }
    boolean useGlobalConfig = policy.isUseGlobalConfig();
    // Validation runs before addObject, so an invalid host configuration leaves nothing stored.
    SiteMinderSupport.validateSmHostConfig(policy, policy.getAgentVersion(), useGlobalConfig);
    addObject(POLICY_TYPE, policy);
    // Creates the generated group for the new policy before the host file and login registration
    // are updated.
    SiteMinderSupport.addPolicyGroup(policy);
    writeHostConfig(policy);
    // Clears any agent or caches left under the same name by an earlier policy, so the first
    // request builds everything from the new settings.
    removePolicyState(policy);
    // Registration is recomputed from the stored list, which now includes this policy.
    updateLoginRegistration(getSiteMinderPolicies());
  }

  /**
   * Modify a SiteMinder policy.
   * @param policy policy
   * @throws ManagerException If invalid agent config
   */
  @ManagedOperation
  public synchronized void modifySiteMinderPolicy(SiteMinderPolicy policy)
      throws ManagerException
  {
    if (!isSiteMinderLicensed()) {
      throw new ManagerException(LOGGING.getString("SITEMINDER_NOT_LICENSED"));
    }
    SiteMinderSupport.validateSmHostConfig(policy, policy.getAgentVersion(), policy.isUseGlobalConfig());
    // The group rename below runs only when this name differs from the one read after
    // modifyObjectQuietly.
    String oldName = policy.getReferenceName();
    // The quiet modify does not announce the change itself. The finally block below fires MODIFY
    // after the host file and state are updated, and it fires even if those steps throw.
    modifyObjectQuietly(POLICY_TYPE, policy);
    try {
      writeHostConfig(policy);
      // Removing the agent makes the next getOrCreateAgent build a new agent from the changed
      // settings.
      removePolicyState(policy);
      updateLoginRegistration(getSiteMinderPolicies());
    } finally {
      DependencyManager.getInstance().fireEvent(policy, ManagedObjectEventType.MODIFY);
    }
    String newName = policy.getReferenceName();
    // rename the groups generated for this policy
    if (!newName.equals(oldName)) {
      // The groups still carry the old name; they are linked to the new one first.
      AccessManager accessManager = AccessManager.getInstance();
      // Filtering by the old name finds the groups that still point at the previous policy name.
      for (GroupPolicy group : accessManager.getGroupPolicies(new SiteMinderGroupFilter(oldName))) {
        ((SiteMinderGroup) group).setSiteMinderPolicyName(newName);
        accessManager.modifyGroupPolicy(group);
      }
    }
    AccessSessionUtil.renameGroup(oldName, newName, new SiteMinderGroupFilter(newName), ACL_PREFIX);
  }

  /**
   * Remove a SiteMinder policy.
   * @param name policy name
   * @throws ManagerException If invalid agent config
   * @throws DependencyException if a dependency prevents removing a group
   */
  @ManagedOperation
  public synchronized void removeSiteMinderPolicy(String name)
      throws ManagerException, DependencyException
  {
    if (!isSiteMinderLicensed()) {
      throw new ManagerException(LOGGING.getString("SITEMINDER_NOT_LICENSED"));
    }
    // For an unknown name nothing is removed, but login registration is still recomputed below.
    SiteMinderPolicy policy = getSiteMinderPolicy(name);
    if (policy != null) {
      AccessManager accessMgr = AccessManager.getInstance();
      // Groups are removed before the policy itself. A DependencyException from removeGroupPolicy
      // therefore leaves the policy stored.
      GroupPolicy[] groups = accessMgr.getGroupPolicies(new SiteMinderGroupFilter(name));
      for (int i = 0; i < groups.length; i++) {
        accessMgr.removeGroupPolicy(groups[i].getReferenceName());
      }
      removeObject(POLICY_TYPE, name);
      // Deletes the per-policy host file and then drops the agent and caches, so nothing built
      // from the removed policy stays live.
      deleteHostConfig(policy);
      removePolicyState(policy);
    }
    updateLoginRegistration(getSiteMinderPolicies());
  }

  /**
   * Get all SiteMinder policies.
   * @return Policies
   */
  @ManagedOperation
  public SiteMinderPolicy[] getSiteMinderPolicies() {
    return listObjects(POLICY_TYPE, false, NO_POLICIES);
  }

  /**
   * Get all SiteMinder policy names.
   * @return Policy names
   */
  public String[] getPolicyNames() {
    return listNames(POLICY_TYPE, false);
  }

  private static void deleteHostConfig(SiteMinderPolicy policy) {
    // For a policy named "corp" this gives "corp-SmHost.conf" inside SITEMINDER_DIR. A missing
    // file is skipped.
    String fname = policy.getReferenceName() + "-" + HOST_CONFIG_FILE_NAME;
    File file = new File(SITEMINDER_DIR, fname);
    if (file.exists()) {
      file.delete();
    }
  }

  /**
   * Get a SiteMinder shared settings.
   * @return SiteMinder shared settings.
   */
  public SiteMinderPolicy getSharedPolicy() {
    // With nothing stored, a new shared policy from SiteMinderSupport is returned; it is not saved
    // here.
    SiteMinderPolicy policy = (SiteMinderPolicy) getObject(SETTINGS_TYPE, SHARED_NAME);
    if (policy == null) {
      policy = SiteMinderSupport.createSharedPolicy();
    }
    return policy;
  }

  /**
   * Modify or add settings.
   * @param policy  shared settings to add or modify
   * @throws ManagerException if invalid agent config parameters
   */
  public synchronized void setSharedPolicy(SiteMinderPolicy policy)
      throws ManagerException
  {
    if (!isSiteMinderLicensed()) {
      throw new ManagerException(LOGGING.getString("SITEMINDER_NOT_LICENSED"));
    }
    try {
      // Forces the fixed shared name whatever name the caller set, so only one settings object can
      // exist.
      policy.setReferenceName(SHARED_NAME);
      policy.setDisplayName(SHARED_NAME);
    } catch (ValidationException e) {
      throw new ManagerException(e.getMessage(), e);
    }
    // Version 4.0 agents skip the host configuration. Other versions parse getSmHostConfig into
    // the policy, and a parse error aborts the call before anything is stored.
    if (policy.getAgentVersion() != 4.0) {
      try {
        SiteMinderSupport.loadSmHostConfig(policy.getSmHostConfig(), policy);
      } catch (ValidationException e) {
        throw new ManagerException(e.getMessage(), e);
      }
    }
    // Adds the settings on the first call and modifies them afterwards.
    SiteMinderPolicy shared = (SiteMinderPolicy) getObject(SETTINGS_TYPE, SHARED_NAME);
    if (shared == null) {
      addObject(SETTINGS_TYPE, policy);
    } else {
      modifyObjectQuietly(SETTINGS_TYPE, policy);
    }
    try {
      writeHostConfig(policy);
      // Every policy's agent and caches are dropped, so each one builds a new agent under the
      // changed shared settings on its next request.
      SiteMinderPolicy[] policies = getSiteMinderPolicies();
      for (int i = 0; i < policies.length; i++ ) {
        removePolicyState(policies[i]);
      }
    } finally {
      DependencyManager.getInstance().fireEvent(policy, ManagedObjectEventType.MODIFY);
    }
  }

  /**
   * Get the group generated for a SiteMinder policy.
   * @param name policy name
   * @return group for the policy, or null if there is none
   */
  @ManagedOperation
  public SiteMinderGroup getSiteMinderGroup(String name) {
    // No matching group gives null, one gives that group, and more than one throws
    // IllegalArgumentException.
    GroupPolicy[] groups = AccessManager.getInstance().getGroupPolicies(
        new SiteMinderGroupFilter(name));
    SiteMinderGroup userpol = null;
    if (groups.length == 0) {
      userpol = null;
    } else if (groups.length == 1) {
      userpol = (SiteMinderGroup) groups[0];
    } else {
      throw new IllegalArgumentException("More than one group found");
    }
    return userpol;
  }

  /**
   * Authenticate SiteMinder basic credentials.
   * @param credential user's credential
   * @param policy current policy
   * @param state current process state
   * @return true if succeeded, false aborted.
   * @throws SiteMinderException if login failed
   */
  public boolean authenticateBasic(LoginCredentials credential, SiteMinderPolicy policy, ProcessState state)
      throws SiteMinderException
  {
    // Returns false without throwing when the policy is disabled, SiteMinder is unlicensed or the
    // resource is not protected. It throws SiteMinderException when SiteMinder rejects the login.
    boolean success = false;
    boolean admin = credential.isAdmin();
    TypedLogger log = LogUtils.sinkFor(admin);
    String username = credential.getUsername();
    if (policy.isEnable() && isSiteMinderLicensed()) {
      // get the protected resource
      SiteMinderAgent agent = getOrCreateAgent(policy);
      // Admin logins are checked against the policy's admin resource instead of the resource the
      // client asked for.
      String resource = (admin ? policy.getAdminResource() : credential.getResource());
      String addr = credential.getClientHost();
      ProtectedResource protres = lookupResource(policy, resource, addr, agent, state);
      if (protres.isProtected()) {
        // login resource
        ResourceContextDef protresCtx = protres.getResourceContext();
        RealmDef realmDef = protres.getRealmDef();
        // The resource cache is keyed only by the resource string, so a cached context may carry
        // another request's server policy name and action. Both are rebuilt here from the current
        // state.
        ResourceContextDef resctx = new ResourceContextDef(protresCtx.agent,
            SiteMinderSupport.resolveServerPolicyName(state), protresCtx.resource,
            SunAuthManager.getStateKey(state));
        String password = credential.getPassword();
        // The entry may come from the per-realm user cache instead of a new agent login.
        CachedSessionEntry session = resolveLoginSession(policy, agent,
                resctx, realmDef, username, password, addr, state, log);
        success = session.isSuccess();
        if (!success) {
          String reason = session.getFailureReason();
          throw new SiteMinderException(LOGGING.getString("SITEMINDER_AUTH_FAILED",
              new String[] { username, reason }));
        }
        // The user cache is keyed by username alone, so a cached session must also carry the same
        // password. For a fresh login the session was built with this password and the check
        // passes.
        success = session.getAuthSession().getPassword().equals(password);
        AuthSession authSess = session.getAuthSession();
        if (success && admin) {
          // Admin access also needs POST authorization on the admin resource from the client
          // address.
          success = authSess.isAuthorized(addr, resource, "POST");
        }
        if (success) {
          credential.setUser(authSess);
        }
      } else {
        if (log.isFineEnabled()) {
          log.fine("SITEMINDER_IS_PROTECTED_FAILED", new String[] { username, resource });
        }
      }
    }
    if (log.isFineEnabled()) {
      // Both outcomes are logged with the user and the policy's description, but only when fine
      // logging is on.
      Object[] params = new Object[] { username, ManagedObjectUtil.describeWithName(policy) };
      if (success) {
        log.fine("SITEMINDER_SUCCEEDED_TO_GET_VALID_USER", params);
      } else {
        log.fine("SITEMINDER_FAILED_TO_GET_VALID_USER", params);
      }
    }
    return success;
  }

  /**
   * Authenticate cookie credentials.
   * @param credential user credential
   * @param cookie cookie
   * @param policy policy
   * @param state process state
   * @return true if succeeded, false aborted.
   * @throws SiteMinderException failed to process cookie
   */
  public boolean authenticateCookie(CookieCredential credential, Cookie cookie,
                                    SiteMinderPolicy policy, ProcessState state)
      throws SiteMinderException
  {
    boolean success = false;
    boolean admin = credential.isAdmin();
    TypedLogger log = LogUtils.sinkFor(admin);
    if (policy.isEnable() && isSiteMinderLicensed()) {
      // get the protected resource
      SiteMinderAgent agent = getOrCreateAgent(policy);
      // Same admin switch as in authenticateBasic.
      String resource = (admin ? policy.getAdminResource() : credential.getResource());
      String addr = credential.getClientHost();
      ProtectedResource protres = lookupResource(policy, resource, addr, agent, state);
      if (protres.isProtected()) {
        // login resource
        ResourceContextDef protresCtx = protres.getResourceContext();
        RealmDef realmDef = protres.getRealmDef();
        // Rebuilt from the current state for the same reason as in authenticateBasic.
        ResourceContextDef resctx = new ResourceContextDef(protresCtx.agent,
                SiteMinderSupport.resolveServerPolicyName(state), protresCtx.resource,
                SunAuthManager.getStateKey(state));
        CachedSessionEntry entry = resolveCookieSession(policy, agent, resctx, realmDef,
                cookie, addr, state);
        AuthSession session = entry.getAuthSession();
        success = entry.isSuccess();
        if (!success) {
          // The cookie value goes through StringUtils.abbreviateEnds instead of into the message
          // whole.
          String value = cookie.getValue();
          String fail = entry.getFailureReason();
          throw new SiteMinderException(LOGGING.getString("SITEMINDER_COOKIE_AUTH_FAILED",
                  new String[] { StringUtils.abbreviateEnds(value), fail }));
        }
        // Only reached on success; a failed entry has already thrown.
        credential.setUser(session);
      } else {
        if (log.isFineEnabled()) {
          log.fine("SITEMINDER_IS_PROTECTED_FAILED", new String[] { "cookie", resource });
        }
      }
    }
    return success;
  }

  /**
   * Resolve a cookie credential to a session entry.
   * @param policy   authentication directive
   * @param agent    authentication agent
   * @param resctx   agent/resource context
   * @param realmDef   protected realm
   * @param cookie   cookie credential
   * @param addr     client address
   * @param state    process state
   * @return cached session entry
   * @throws SiteMinderException if authentication failed
   */
  private CachedSessionEntry resolveCookieSession(SiteMinderPolicy policy,
                                                  SiteMinderAgent agent,
                                                  ResourceContextDef resctx,
                                                  RealmDef realmDef,
                                                  Cookie cookie,
                                                  String addr,
                                                  ProcessState state)
      throws SiteMinderException
  {
    CachedSessionEntry entry = null;
    // The key is the cookie value as it arrived. The updated token set on the cookie below does
    // not change this key.
    String key = cookieKey(cookie);
    boolean cacheEnabled = policy.isCacheEnabled();
    TimedCache<String, CachedSessionEntry> cookieCache = null;
    if (cacheEnabled) {
      String name = policy.getReferenceName();
      // The per-policy cache is created under the map lock, so concurrent first requests share one
      // cache.
      synchronized (COOKIE_CACHES) {
        cookieCache = COOKIE_CACHES.get(name);
        if (cookieCache == null) {
          cookieCache = new ExpiringCache<String, CachedSessionEntry>(
              "smcookie", COOKIE_CACHE_SIZE, 2L);
          COOKIE_CACHES.put(name, cookieCache);
        }
      }
      entry = cookieCache.get(key);
      if (entry != null) {
        AuthSession session = entry.getAuthSession();
        // An entry whose session id is empty was logged out. It is evicted and treated as a miss.
        if (session != null &&  StringUtils.isEmpty((CharSequence) session.getSessionDef().id)) {
          entry = null;
          cookieCache.remove(key);
        }
      }
    }
    if (entry == null) {
      AttributeList outAttrs = new AttributeList();
      // Decoding fills outAttrs and returns a token, which replaces the cookie value below.
      String toke = agent.decodeSsoToken(cookie.getValue(), outAttrs);
      // Username, DN and session fields come from the decoded attributes; see buildAuthSession.
      AuthSession tmpSess = buildAuthSession(outAttrs, policy, addr);
      boolean isAuthenticated = false;
      SessionDef sessionDef = tmpSess.getSessionDef();
      // A decoded session without an id throws before any login or caching.
      if (StringUtils.isEmpty((CharSequence) sessionDef.id)) {
        throw new SiteMinderException(LOGGING.getString("SITEMINDER_SESSION_EXPIRED"));
      } else {
        // update cookie
        cookie.setValue(toke);
        tmpSess.setCookie(cookie);
        String model = "";
        // An empty string takes the password position of agent.login; the decoded session
        // definition is passed instead.
        isAuthenticated = agent.login(addr, resctx, realmDef, tmpSess.getUsername(),
                model, sessionDef, outAttrs);
      }
      // A login that SiteMinder accepted still fails when the accept attribute does not match the
      // policy pattern.
      if (isAuthenticated && hasRejectedAttribute(policy, outAttrs)) {
        isAuthenticated = false;
      }
      AuthSession authSess = null;
      if (isAuthenticated) {
        tmpSess.setSessionDef(sessionDef);
        tmpSess.setRealmOid(realmDef.oid);
        authSess = tmpSess;
        entry = new CachedSessionEntry(authSess, true, sessionDef, "");
        if (cacheEnabled) {
          // The cookie path passes the cache it already holds and no map. The user and certificate
          // paths pass their map together with a cache that may be null.
          SiteMinderSupport.cacheSession(key, null, cookieCache, entry, authSess,
                  realmDef, sessionDef, policy, systemLog);
        }
        if (sessionDef.reason != 0) {
          if (systemLog.isFineEnabled()) {
            systemLog.config("SITEMINDER_REASON", sessionDef.reason);
          }
        }
      } else {
        // Failures are not cached, so each failing cookie reaches the agent again.
        String reason = resolveFailureReason(policy, sessionDef, outAttrs, systemLog);
        entry = new CachedSessionEntry(null, false, sessionDef, reason);
      }
      // Runs on success and on failure; on failure authSess is null.
      SiteMinderSupport.processAttributes(authSess, policy, outAttrs, state,
              isAuthenticated, true, systemLog);
    } else {
      if (systemLog.isFineEnabled()) {
        SiteMinderSupport.logCacheHit(key, entry, policy);
      }
    }
    return entry;
  }

  
  /**
   * Get the key used to cache sessions.
   * @param cookie cookie used to authenticate
   * @return the cookie value
   */
  private static String cookieKey(Cookie cookie) {
    // The whole cookie value is the key; the cookie name plays no part.
    return cookie.getValue();
  }

  /**
   * Create a SiteMinder cookie for an authentication session.
   * @param session session to create cookie for.
   * @return cookie
   * @throws SiteMinderException if invalid authentication session
   */
  public Cookie createCookie(AuthSession session)
      throws SiteMinderException
  {
    // confirm valid session
    SiteMinderPolicy policy = session.getPolicy();
    // Uses the agent of the policy that created the session, building one if needed.
    SiteMinderAgent agent = getOrCreateAgent(policy);
    SessionDef sessionDef = session.getSessionDef();
    // A logged-out session, whose definition was replaced in logoutSession, cannot be turned into
    // a cookie.
    if (StringUtils.isEmpty((CharSequence) sessionDef.id)) {
      throw new SiteMinderException(LOGGING.getString("SITEMINDER_SESSION_EXPIRED"));
    }
    String username = session.getUsername();
    String model = "";
    // The empty model string is passed in the same position as in resolveCookieSession's login
    // call.
    String toke = agent.createSsoToken(sessionDef, username, model,
            session.getSessionToken());
    Cookie cookie = new Cookie(SESSION_COOKIE_NAME, toke);
    // cache cookie
    if (policy.isCacheEnabled()) {
      // When the session has a cached entry, the new cookie value is added as a second key to that
      // entry. A later authenticateCookie with this cookie is then a cache hit without an agent
      // call.
      CachedSessionEntry entry = SiteMinderSupport.lookupCachedSession(session);
      if (entry != null) {
        String name = policy.getReferenceName();
        String key = cookieKey(cookie);
        TimedCache<String, CachedSessionEntry> cookieCache;
        synchronized (COOKIE_CACHES) {
          cookieCache = COOKIE_CACHES.get(name);
          if (cookieCache == null) {
            cookieCache = new ExpiringCache<String, CachedSessionEntry>(
                    "smcookie", COOKIE_CACHE_SIZE, 2L);
            COOKIE_CACHES.put(name, cookieCache);
          }
        }
        SiteMinderSupport.cacheSession(key, null, cookieCache, entry, session,
                null, sessionDef, policy, systemLog);
      }
    }
    return cookie;
  }

  /**
   * Authenticate a X509 certificate.  The user's certificate, the
   * client address, and resource must be set in the credential.
   * @param credential  certificate credential
   * @param policy directive policy
   * @param state process state
   * @return true if authentication successful, false otherwise
   * @throws SiteMinderException if another error occurs
   */
  public boolean authenticateCertificate(CertificateCredential credential,
                                         SiteMinderPolicy policy, ProcessState state)
      throws SiteMinderException
  {
    boolean success = false;
    if (policy.isEnable() && isSiteMinderLicensed()) {
      SiteMinderAgent agent = getOrCreateAgent(policy);
      ProtectedResource protres = lookupResource(policy, credential.getResource(),
              credential.getClientHost(), agent, state);
      // The subject DN is used only in the failure and log messages of this method.
      String user = CertificateUtils.getSubjectDn(credential.getCertificate());
      if (protres.isProtected()) {
        // login resource
        ResourceContextDef protresCtx = protres.getResourceContext();
        RealmDef realmDef = protres.getRealmDef();
        ResourceContextDef resctx = new ResourceContextDef(protresCtx.agent,
            SiteMinderSupport.resolveServerPolicyName(state), protresCtx.resource,
            SunAuthManager.getStateKey(state));
        CachedSessionEntry session = resolveCertificateSession(policy, agent,
                resctx, realmDef, credential.getCertificate(), credential.getClientHost(),
                state);
        success = session.isSuccess();
        if (!success) {
          String reason = session.getFailureReason();
          throw new SiteMinderException(LOGGING.getString("SITEMINDER_AUTH_FAILED",
                  new String[] { user, reason }));
        }
        // Only reached on success; a failed entry has already thrown.
        credential.setUser(session.getAuthSession());
      } else {
        if (systemLog.isFineEnabled()) {
          systemLog.fine("SITEMINDER_IS_PROTECTED_FAILED", new String[] { user, protres.getResource() });
        }
      }
    }
    return success;
  }

  /**
   * Certificate sessions are cached per realm oid in CERT_CACHES and keyed by the certificate
   * subject. The cache is not created here: a null cache is a miss, and cacheSession receives the
   * map together with that null cache.
   */
  private CachedSessionEntry resolveCertificateSession(SiteMinderPolicy policy, SiteMinderAgent agent,
                                                       ResourceContextDef resctx, RealmDef realmDef,
                                                       X509Certificate certificate, String addr,
                                                       ProcessState state)
      throws SiteMinderException
  {
    CachedSessionEntry entry = null;
    TimedCache<String, CachedSessionEntry> cache = null;
    String user = SiteMinderSupport.getCertificateSubject(certificate);
    if (policy.isUserCacheEnabled()) {
      synchronized (CERT_CACHES) {
        cache = CERT_CACHES.get(realmDef.oid);
      }
      entry = findCachedSession(user, cache);
    }
    if (entry == null) {
      // A new definition that the agent fills during the certificate login.
      SessionDef sessionDef = new SessionDef();
      AttributeList resultAttrs = new AttributeList();
      boolean isAuthenticated = agent.loginWithCertificate(addr, resctx, realmDef, certificate,
              sessionDef, resultAttrs);
      if (isAuthenticated && hasRejectedAttribute(policy, resultAttrs)) {
        isAuthenticated = false;
      }
      AuthSession authSess = null;
      if (isAuthenticated) {
        // The user comes from the result attributes, because no username is supplied with a
        // certificate.
        authSess = buildAuthSession(resultAttrs, policy, addr);
        authSess.setSessionDef(sessionDef);
        authSess.setRealmOid(realmDef.oid);
        // The certificate is kept so logoutSession can find this entry in the certificate cache.
        authSess.setUserCertificate(certificate);
        entry = new CachedSessionEntry(authSess, true, sessionDef, "");
        if (policy.isUserCacheEnabled()) {
          SiteMinderSupport.cacheSession(user, CERT_CACHES, cache, entry, authSess,
                  realmDef, sessionDef, policy, systemLog);
        }
        if (sessionDef.reason != 0) {
          if (systemLog.isFineEnabled()) {
            systemLog.config("SITEMINDER_REASON", sessionDef.reason);
          }
        }
      } else {
        // See resolveFailureReason for how the message is chosen.
        String reason = resolveFailureReason(policy, sessionDef, resultAttrs, systemLog);
        entry = new CachedSessionEntry(null, false, sessionDef, reason);
      }
      SiteMinderSupport.processAttributes(authSess, policy, resultAttrs, state,
              isAuthenticated, true, systemLog);
    } else {
      if (systemLog.isFineEnabled()) {
        SiteMinderSupport.logCacheHit(user, entry, policy);
      }
    }
    return entry;
  }

  /**
   * Verify the access for a user to a resource.
   * @param user    authentication session
   * @param realm   client address
   * @param resource    resource
   * @param action  action
   * @param state process state
   * @param admin whether the access is administrative
   * @return true if access allowed, false otherwise
   * @throws SiteMinderException if an error occurs obtaining the resource or SSO token
   */
  boolean authorizeSession(AuthSession user, String realm, String resource, String action,
                           ProcessState state, boolean admin)
      throws SiteMinderException
  {
    // Returns false when the policy is disabled or SiteMinder is unlicensed. The realm argument is
    // passed to lookupResource where other methods pass the client address.
    boolean accept = false;
    TypedLogger log = LogUtils.sinkFor(admin);
    SiteMinderPolicy policy = user.getPolicy();
    if (policy.isEnable() && isSiteMinderLicensed()) {
      SiteMinderAgent agent = getOrCreateAgent(policy);
      // Unlike the authentication paths, this never checks isProtected before authorizing.
      ProtectedResource protres = lookupResource(policy, resource, realm, agent, state);
      ResourceContextDef protresCtx = protres.getResourceContext();
      RealmDef realmDef = protres.getRealmDef();
      SessionDef sessionDef = user.getSessionDef();
      AttributeList resultAttrs = new AttributeList();
      // The requested action is used here, not the state key used by the authentication paths.
      ResourceContextDef resctx = new ResourceContextDef(protresCtx.agent,
              SiteMinderSupport.resolveServerPolicyName(state), protresCtx.resource, action);
      try {
        // Any success resets the failure count.
        accept = SiteMinderSupport.isAuthorizedWithCache(policy, user, realm,
                resctx, realmDef, sessionDef, resultAttrs, agent);
        synchronized (stateLock) {
          failureCount = 0;
        }
      } catch (SiteMinderException e) {
        // restart the agent after repeated agent failures
        if (-1 == e.getResult()) {
          boolean restart = false;
          synchronized (stateLock) {
            failureCount++;
            if (failureCount == MAX_FAILURES && !restarting) {
              if (System.currentTimeMillis() - lastRestartTime > TimeUnit.MINUTES.toMillis(1)) {
                restart = true;
                restarting = true;
              } else {
                failureCount = 0;
              }
            }
          }
          if (restart) {
            systemLog.severe("SITEMINDER_AGENT_FAILURE_ERROR", admin);
            try {
              // Disables and re-enables the policy through modifySiteMinderPolicy. Each call drops
              // the agent and caches, so the next request builds a new agent. The restart runs on
              // the calling thread and holds the manager lock inside each modify.
              policy.setEnable(false);
              modifySiteMinderPolicy(policy);
              policy.setEnable(true);
              modifySiteMinderPolicy(policy);
            } catch (Throwable thr) {
              systemLog.warning("SITEMINDER_AGENT_FAILURE_RESTART", admin, thr);
            } finally {
              // Runs even when the restart threw, clearing the flag and starting the one-minute
              // window.
              synchronized (stateLock) {
                restarting = false;
                failureCount = 0;
                lastRestartTime = System.currentTimeMillis();
              }
            }
          }
        }
      }
      // Re-authenticate on the fly
      if (!accept && StringUtils.isEmpty((CharSequence) sessionDef.id)
              && user.getCredential() != null) {
        // Re-authentication is tried only when access was denied, the session id is empty (for
        // example after logout) and the original credential was kept. It authenticates a copy of
        // the credential and then authorizes the new session by a recursive call.
        Credential oldcreds = user.getCredential();
        Credential creds = oldcreds.copy();
        try {
          SiteMinderPolicy userPolicy = user.getPolicy();
          SiteMinderLoginListener authc = new SiteMinderLoginListener();
          if (authc.authenticate(creds, userPolicy, state)) {
            AuthSession reauthUser = (AuthSession) creds.getUser();
            boolean reauthorized = authorizeSession(reauthUser, realm, resource, action, state, admin);
            if (reauthorized) {
              // The access user in the state is replaced only if the state still holds this exact
              // session.
              if (state.getAccessUser() == user) {
                reauthUser.setAuthCredential(creds);
                state.setAccessUser(reauthUser);
              }
            }
            // Returns the recursive result directly; the failure logging and attribute processing
            // below run inside that recursive call instead.
            return reauthorized;
          }
        } catch (LoginException e) {
          // Ignore and send the access failure error
        }
      }
      if (!accept) {
        // A denial is logged together with the reason chosen by resolveFailureReason.
        String reason = resolveFailureReason(policy, sessionDef, resultAttrs, log);
        log.config("SITEMINDER_AUTHORIZATION_FAILED", new String[] { user.getUsername(), reason });
      }
      if (accept) {
        // Reached only on success: a non-zero reason code is logged, then attributes are
        // processed.
        if (sessionDef.reason != 0) {
          if (log.isFineEnabled()) {
            log.config("SITEMINDER_REASON", sessionDef.reason);
          }
        }
        // Authorization passes false for both flags, where the authentication paths pass the login
        // result and true.
        SiteMinderSupport.processAttributes(user, policy, resultAttrs, state, false,
                false, log);
      }
    }
    return accept;
  }

  /**
   * Logout the client session.
   * @param sess authentication session
   * @return true if succeeded
   * @throws SiteMinderException if failed to logout
   */
  public boolean logoutSession(AuthSession sess)
      throws SiteMinderException
  {
    SiteMinderPolicy policy = sess.getPolicy();
    SiteMinderAgent agent = getOrCreateAgent(policy);
    // Caches and the session are changed only when the agent reports a successful logout.
    boolean result = agent.logout(sess.getSessionToken(), sess.getSessionDef());
    if (result) {
      // User and certificate caches are reached by realm oid; the cookie cache is reached by
      // policy name below.
      String oid = sess.getRealmOid();
      if (systemLog.isFineEnabled()) {
        systemLog.config("SITEMINDER_LOGOUT_SESSION", sess.getSessionDef().id);
      }
      TimedCache<String, CachedSessionEntry> userCache = null;
      synchronized (USER_CACHES) {
        userCache = USER_CACHES.get(oid);
      }
      if (userCache != null) {
        String username = sess.getUsername();
        if (!StringUtils.isEmpty((CharSequence) username)) {
          CachedSessionEntry entry = userCache.get(username);
          if (entry != null) {
            // Cached entries are not removed here. Their session is replaced with EMPTY_SESSION,
            // whose empty id makes findCachedSession and the cookie lookup evict them on next use.
            // It also makes authorizeSession re-authenticate any caller still holding this
            // AuthSession.
            entry.getAuthSession().setSessionDef(EMPTY_SESSION);
          }
        }
      }
      TimedCache<String, CachedSessionEntry> certCache = null;
      synchronized (CERT_CACHES) {
        certCache = CERT_CACHES.get(oid);
      }
      if (certCache != null) {
        // Only sessions from certificate logins carry a certificate, so other sessions skip this
        // lookup.
        X509Certificate cert = sess.getUserCertificate();
        if (cert != null) {
          CachedSessionEntry entry = certCache.get(SiteMinderSupport.getCertificateSubject(cert));
          if (entry != null) {
            entry.getAuthSession().setSessionDef(EMPTY_SESSION);
          }
        }
      }
      TimedCache<String, CachedSessionEntry> cookieCache = null;
      synchronized (COOKIE_CACHES) {
        cookieCache = COOKIE_CACHES.get(policy.getReferenceName());
      }
      if (cookieCache != null) {
        Cookie cookie = sess.getCookie();
        if (cookie != null) {
          CachedSessionEntry entry = cookieCache.get(cookieKey(cookie));
          if (entry != null) {
            entry.getAuthSession().setSessionDef(EMPTY_SESSION);
          }
        }
      }
      // The caller's own session is also marked, so a later authorizeSession with it takes the
      // re-authentication path.
      sess.setSessionDef(EMPTY_SESSION);
    }
    return result;
  }

  /**
   * Basic logins are cached per realm oid in USER_CACHES and keyed by username alone; the password
   * is checked by the caller. The cache is not created here, and a null cache is a miss.
   */
  private CachedSessionEntry resolveLoginSession(SiteMinderPolicy policy,
                                                 SiteMinderAgent agent,
                                                 ResourceContextDef resctx,
                                                 RealmDef realmDef,
                                                 String user,
                                                 String password,
                                                 String addr,
                                                 ProcessState state,
                                                 TypedLogger log)
      throws SiteMinderException
  {
    CachedSessionEntry entry = null;
    TimedCache<String, CachedSessionEntry> cache = null;
    if (policy.isUserCacheEnabled()) {
      synchronized (USER_CACHES) {
        cache = USER_CACHES.get(realmDef.oid);
      }
      entry = findCachedSession(user, cache);
    }
    if (entry == null) {
      // A new definition that the agent fills during the login.
      SessionDef sessionDef = new SessionDef();
      AttributeList resultAttrs = new AttributeList();
      boolean isAuthenticated = agent.login(addr, resctx, realmDef, user, password,
              sessionDef, resultAttrs);
      if (isAuthenticated && hasRejectedAttribute(policy, resultAttrs)) {
        isAuthenticated = false;
      }
      AuthSession authSess = null;
      if (isAuthenticated) {
        // The session keeps the password, which authenticateBasic compares on every later cache
        // hit.
        authSess = new AuthSession(user, password, addr, policy);
        authSess.setSessionDef(sessionDef);
        authSess.setRealmOid(realmDef.oid);
        entry = new CachedSessionEntry(authSess, true, sessionDef, "");
        if (policy.isUserCacheEnabled()) {
          // USER_CACHES and the possibly null cache are both passed, so cacheSession can find the
          // cache to use.
          SiteMinderSupport.cacheSession(user, USER_CACHES, cache, entry, authSess, 
                  realmDef, sessionDef, policy, log);
        }
        if (sessionDef.reason != 0) {
          if (log.isFineEnabled()) {
            log.config("SITEMINDER_REASON", sessionDef.reason);
          }
        }
      } else {
        String reason = resolveFailureReason(policy, sessionDef, resultAttrs, log);
        entry = new CachedSessionEntry(null, false, sessionDef, reason);
      }
      // Runs on success and on failure; authSess is null on failure.
      SiteMinderSupport.processAttributes(authSess, policy, resultAttrs, state,
              isAuthenticated, true, log);
    } else {
      if (systemLog.isFineEnabled()) {
        SiteMinderSupport.logCacheHit(user, entry, policy);
      }
    }
    return entry;
  }
  
  
  /**
   * Returns null for a null cache or a missing key. An entry whose session id is empty (logged
   * out) is also removed and reported as a miss. Entries without an auth session are returned
   * unchanged.
   */
  private CachedSessionEntry findCachedSession(String key, TimedCache<String, CachedSessionEntry> cache) {
    CachedSessionEntry entry = null;
    if (cache != null) {
      entry = cache.get(key);
    }
    if (entry != null) {
      AuthSession session = entry.getAuthSession();
      if (session != null && StringUtils.isEmpty((CharSequence) session.getSessionDef().id)) {
        entry = null;
        cache.remove(key);
      }
    }
    return entry;
  }
  
  /**
   * Only runs when the policy has an accept pattern. Each non-empty attribute with the accept id
   * must match the whole pattern. With pattern "staff|admin", "staff" passes while "guest" and
   * "staffer" reject. The first mismatch stops the loop, empty values are ignored, and no matching
   * attribute means no rejection.
   */
  private static boolean hasRejectedAttribute(SiteMinderPolicy policy, AttributeList resultAttrs) {
    boolean acceptable = true;
    int acceptId = policy.getAcceptIdentifier();
    Pattern acceptPat = policy.getAcceptPattern();
    int numAttrs = resultAttrs.getAttributeCount();
    if (acceptPat != null) {
      for (int i = 0; i < numAttrs; i++) {
        Attribute attr = resultAttrs.getAttributeAt(i);
        if (attr.id == acceptId) {
          String value = SiteMinderAgent.attributeToString(attr);
          if (!StringUtils.isEmpty((CharSequence) value) && !acceptPat.matcher(value).matches()) {
            acceptable = false;
            break;
          }
        }
      }
    }
    return !acceptable;
  }

  /**
   * Chooses the failure message in order of priority. First is the first attribute with the accept
   * or reject id, after the policy's response text mappings. Next is the first attribute with id
   * 158, unmapped. Last is a message for sessionDef.reason when it is non-zero, or a no-reason
   * message.
   */
  private String resolveFailureReason(SiteMinderPolicy policy, SessionDef sessionDef, 
                                      AttributeList resultAttrs, TypedLogger log) {
    String reason = null;
    int numAttrs = resultAttrs.getAttributeCount();
    int acceptId = policy.getAcceptIdentifier();
    int rejectId = policy.getRejectIdentifier();
    for (int i = 0; i < numAttrs; i++) {
      Attribute attr = resultAttrs.getAttributeAt(i);
      if (attr.id == acceptId || attr.id == rejectId) {
        String value = SiteMinderAgent.attributeToString(attr);
        value = SiteMinderSupport.applyResponseTextMappings(policy, value);
        reason = value;
        break;
      }
    }
    if (reason == null) {
      for (int i = 0; i < numAttrs; i++) {
        Attribute attr = resultAttrs.getAttributeAt(i);
        if (attr.id == 158) {
          String value = SiteMinderAgent.attributeToString(attr);
          reason = value;
          break;
        }
      }
    }
    if (reason == null) {
      if (sessionDef.reason != 0) {
        reason = LOGGING.getString("SITEMINDER_REASON", sessionDef.reason);
      } else {
        reason = LOGGING.getString("SITEMINDER_NO_REASON");
      }
    } else {
      // When an attribute supplied the reason, a non-zero reason code is only logged.
      if (log.isFineEnabled()) {
        if (sessionDef.reason != 0) {
          log.config("SITEMINDER_REASON", sessionDef.reason);
        }
      }
    }
    return reason;
  }

  private boolean isSiteMinderLicensed() {
    // FIPS mode turns SiteMinder off even when the license has the feature.
    return !FipsManager.getInstance().isFipsMode() &&
        LicenseManagerFactory.getLicenseManagerInstance().supportsFeature(Feature.SITEMINDER);
  }

  /**
   * Get or create a SiteMinder agent for the given resource.
   * @param policy SiteMinder policy
   * @return A SiteMinder agent.
   * @throws SiteMinderException if agent not initialized
   */
  /*package*/ SiteMinderAgent getOrCreateAgent(SiteMinderPolicy policy)
          throws SiteMinderException
  {
    // Double-checked creation. The first lookup avoids the lock for existing agents, and the
    // lookup under the agents lock stops two threads from creating agents for one policy.
    SiteMinderAgent agent = findAgent(policy);
    if (agent == null) {
      String path = SiteMinderSupport.getSmHostConfigPath(policy, false);
      synchronized (agents) {
        // double check
        agent = findAgent(policy);
        if (agent == null) {
          // If creation throws, nothing is stored and the next request tries again.
          agent = SiteMinderAgent.create(policy, path);
          agents.put(policy.getReferenceName(), agent);
          // A new task is built each time, because shutdown cancels the old one and a cancelled
          // TimerTask cannot be scheduled again.
          if (refreshTask == null) {
            refreshTask = new SiteMinderRefreshTask();
            timer.schedule(refreshTask, INITIAL_DELAY, REFRESH_PERIOD);
          }
        }
      }
    }
    return agent;
  }

  /**
   * Find a SiteMinder agent for the given resource.
   * @param policy SiteMinder policy
   * @return A SiteMinder agent or null if not initialized.
   */
  /*package*/  SiteMinderAgent findAgent(SiteMinderPolicy policy) {
    // Keyed by reference name, so a renamed policy has no agent under its new name.
    return agents.get(policy.getReferenceName());
  }

  /**
   * Static cache per policy, keyed only by the resource string: the address and state of the first
   * lookup are stored with the result and reused. Unprotected results are cached as well.
   */
  static ProtectedResource lookupResource(SiteMinderPolicy policy, String resource,
                                          String addr, SiteMinderAgent agent,
                                          ProcessState state)
          throws SiteMinderException
  {
    ProtectedResource result = null;
    LruCache<String, ProtectedResource> cache = null;
    synchronized (RESOURCE_CACHES) {
      cache = RESOURCE_CACHES.get(policy.getReferenceName());
    }
    if (cache != null) {
      result = cache.get(resource);
    }
    if (result == null) {
      String serverPolicy = SiteMinderSupport.resolveServerPolicyName(state);
      String action = SunAuthManager.getStateKey(state);
      String sitemAgent = "";
      // Version 4.0 agents get an empty agent name. Other versions need one, and a missing name
      // throws NullPointerException before the agent is called.
      if (policy.getAgentVersion() != 4.0) {
        sitemAgent = policy.getAgentName();
        if (sitemAgent == null) {
          throw new NullPointerException();
        }
      }
      ResourceContextDef resctx = new ResourceContextDef(sitemAgent, serverPolicy,
              resource, action);
      RealmDef realm = new RealmDef();
      // The agent fills realm, whose oid later selects the user and certificate caches.
      boolean isProtected = agent.isProtected(addr, resctx, realm);
      result = new ProtectedResource(realm, resctx, isProtected);
      if (cache == null) {
        // Ordered by access, with LRU_CACHE_SIZE as capacity.
        cache = new LruCache<String, ProtectedResource>(LruCache.OrderingMode.ACCESS,
                LRU_CACHE_SIZE, null);
        synchronized (RESOURCE_CACHES) {
          RESOURCE_CACHES.put(policy.getReferenceName(), cache);
        }
      }
      cache.put(resource, result);
    }
    return result;
  }

  /**
   * Runs under the agents lock, so getOrCreateAgent cannot add an agent during shutdown. A failed
   * destroy is logged and the loop goes on. The caches are left in place.
   */
  private void shutdownAgents() {
    synchronized (agents) {
      Set<String> agentnames = agents.keySet();
      for (String qname : agentnames) {
        SiteMinderAgent agent = agents.get(qname);
        try {
          agent.destroy();
          systemLog.info("SITEMINDER_UNINIT_SUCCESS", qname);
        } catch (SiteMinderException e) {
          systemLog.warning("SITEMINDER_UNINIT_FAILURE", e);
        }
      }
      agents.clear();
      cancelRefreshTask();
    }
  }

  /**
   * Count the total number of active sessions.
   * @param policy SiteMinder SSO policy
   * @return number of active sessions
   */
  public static int countSessions(SiteMinderPolicy policy) {
    // Adds the policy's cookie cache size to the user and certificate cache sizes of each realm
    // reached by its cached resources. Each realm oid is counted once, even when many resources
    // share it. For example, ten resources in one realm with 3 user entries and 4 cookie entries
    // give 7.
    int result = 0;
    String name = policy.getReferenceName();
    LruCache<String, ProtectedResource> resources = null;
    synchronized (RESOURCE_CACHES) {
      resources = RESOURCE_CACHES.get(name);
    }
    TimedCache<String, CachedSessionEntry> cookieCache = null;
    synchronized (COOKIE_CACHES) {
      cookieCache = COOKIE_CACHES.get(name);
    }
    if (cookieCache != null) {
      result += cookieCache.size();
    }
    if (resources != null) {
      Set<String> countedOids = new LinkedHashSet<String>();
      for (ProtectedResource resource : resources.values()) {
        String oid = resource.getRealmDef().oid;
        if (!countedOids.add(oid)) {
          continue;
        }
        TimedCache<String, CachedSessionEntry> userCache = null;
        synchronized (USER_CACHES) {
          userCache = USER_CACHES.get(oid);
        }
        TimedCache<String, CachedSessionEntry> certCache = null;
        synchronized (CERT_CACHES) {
          certCache = CERT_CACHES.get(oid);
        }
        if (userCache != null) {
          result += userCache.size();
        }
        if (certCache != null) {
          result += certCache.size();
        }
      }
    }
    return result;
  }

  /**
   * Lists every key of the policy's cookie cache, with the cookie value as the session key.
   */
  public static List<SiteMinderSession> listCookieSessions(SiteMinderPolicy policy) {
    String name = policy.getReferenceName();
    List<SiteMinderSession> sessions = new ArrayList<SiteMinderSession>();
    TimedCache<String, CachedSessionEntry> cookieCache = null;
    synchronized (COOKIE_CACHES) {
      cookieCache = COOKIE_CACHES.get(name);
    }
    if (cookieCache != null) {
      Set<String> keys = cookieCache.keys();
      for (String key : keys) {
        addSessionEntry(cookieCache, key, sessions);
      }
    }
    return sessions;
  }

  /**
   * Lists user sessions from every realm reached by the policy's cached resources.
   */
  public static List<SiteMinderSession> listUserSessions(SiteMinderPolicy policy) {
    return collectSessions(policy, USER_CACHES);
  }

  /**
   * Lists certificate sessions from every realm reached by the policy's cached resources.
   */
  public static List<SiteMinderSession> listCertificateSessions(SiteMinderPolicy policy) {
    return collectSessions(policy, CERT_CACHES);
  }

  /**
   * Visits each distinct realm oid of the policy's cached resources once and lists every entry of
   * that realm's cache in the given map.
   */
  private static List<SiteMinderSession> collectSessions(SiteMinderPolicy policy,
          Map<String, TimedCache<String, CachedSessionEntry>> hashtable)
  {
    String name = policy.getReferenceName();
    List<SiteMinderSession> sessions = new ArrayList<SiteMinderSession>();
    LruCache<String, ProtectedResource> resources = null;
    synchronized (RESOURCE_CACHES) {
      resources = RESOURCE_CACHES.get(name);
    }
    if (resources != null) {
      Set<String> listedOids = new LinkedHashSet<String>();
      for (ProtectedResource resource : resources.values()) {
        String oid = resource.getRealmDef().oid;
        if (!listedOids.add(oid)) {
          continue;
        }
        TimedCache<String, CachedSessionEntry> userCache;
        synchronized (hashtable) {
          userCache = hashtable.get(oid);
        }
        if (userCache != null) {
          Set<String> keys = userCache.keys();
          for (String key : keys) {
            addSessionEntry(userCache, key, sessions);
          }
        }
      }
    }
    return sessions;
  }

  /**
   * Used for cookie, user and certificate caches despite the parameter name. Logged-out entries,
   * whose session id is empty, are removed while listing. Entries without an auth session are
   * skipped.
   */
  private static void addSessionEntry(TimedCache<String, CachedSessionEntry> cookieCache, String key,
                                      List<SiteMinderSession> sessions) {
    Date expiry = cookieCache.getExpiryDate(key);
    CachedSessionEntry entry = cookieCache.get(key);
    if (entry != null) {
      AuthSession authSession = entry.getAuthSession();
      if (authSession != null) {
        if (StringUtils.isEmpty((CharSequence) authSession.getSessionDef().id)) {
          cookieCache.remove(key);
        } else {
          String user = authSession.getUsername();
          sessions.add(new SiteMinderSession(user, expiry, key));
        }
      }
    }
  }

  /**
   * The agent is taken out of the map before it is destroyed, so new requests build a new one
   * instead of using it. User and certificate caches are found only through the realm oids in the
   * removed resource cache.
   */
  void removePolicyState(SiteMinderPolicy policy) {
    String name = policy.getReferenceName();
    SiteMinderAgent agent = agents.remove(name);
    LruCache<String, ProtectedResource> cache = null;
    synchronized (RESOURCE_CACHES) {
      cache = RESOURCE_CACHES.remove(name);
    }
    removeCookieCache(policy);
    if (agent != null) {
      try {
        agent.destroy();
        systemLog.info("SITEMINDER_UNINIT_SUCCESS", name);
      } catch (SiteMinderException e) {
        systemLog.warning("SITEMINDER_UNINIT_FAILURE", e);
      }
    }
    if (cache != null) {
      for (ProtectedResource resource : cache.values()) {
        String oid = resource.getRealmDef().oid;
        synchronized (USER_CACHES) {
          USER_CACHES.remove(oid);
        }
        synchronized (CERT_CACHES) {
          CERT_CACHES.remove(oid);
        }
      }
    }
  }

  /**
   * Drops the whole cookie cache of the policy; the next cookie login creates a new one.
   */
  public static void removeCookieCache(SiteMinderPolicy policy) {
    String name = policy.getReferenceName();
    synchronized (COOKIE_CACHES) {
      COOKIE_CACHES.remove(name);
    }
  }

  /**
   * The key is a cookie value, as returned by listCookieSessions.
   */
  public static void removeCookieSession(SiteMinderPolicy policy, String key) {
    String name = policy.getReferenceName();
    TimedCache<String, CachedSessionEntry> cache = null;
    synchronized (COOKIE_CACHES) {
      cache = COOKIE_CACHES.get(name);
    }
    if (cache != null) {
      cache.remove(key);
    }
  }

  /**
   * Drops the user caches of every realm reached by the policy's cached resources.
   */
  public static void clearUserCaches(SiteMinderPolicy policy) {
    clearSessions(policy, USER_CACHES);
  }

  /**
   * Removes one username from every realm cache of the policy.
   */
  public static void removeUserSession(SiteMinderPolicy policy, String user) {
    removeSessionFrom(policy, USER_CACHES, user);
  }

  /**
   * Drops the certificate caches of every realm reached by the policy's cached resources.
   */
  public static void clearCertificateCaches(SiteMinderPolicy policy) {
    clearSessions(policy, CERT_CACHES);
  }

  /**
   * Removes one certificate subject from every realm cache of the policy.
   */
  public static void removeCertificateSession(SiteMinderPolicy policy, String subject) {
    removeSessionFrom(policy, CERT_CACHES, subject);
  }
  
  /**
   * Removes whole realm caches. Repeated oids are not filtered, since removing a missing key
   * changes nothing.
   */
  private static void clearSessions(SiteMinderPolicy policy,
          Map<String, TimedCache<String, CachedSessionEntry>> hashtable)
  {
    String name = policy.getReferenceName();
    LruCache<String, ProtectedResource> resources = null;
    synchronized (RESOURCE_CACHES) {
      resources = RESOURCE_CACHES.get(name);
    }
    if (resources != null) {
      for (ProtectedResource resource : resources.values()) {
        String oid = resource.getRealmDef().oid;
        synchronized (hashtable) {
          hashtable.remove(oid);
        }
      }
    }
  }

  /**
   * The session argument is a cache key (username or certificate subject). It is removed from
   * every realm cache of the policy.
   */
  private static void removeSessionFrom(SiteMinderPolicy policy,
          Map<String, TimedCache<String, CachedSessionEntry>> hashtable, String session)
  {
    String name = policy.getReferenceName();
    LruCache<String, ProtectedResource> resources = null;
    synchronized (RESOURCE_CACHES) {
      resources = RESOURCE_CACHES.get(name);
    }
    if (resources != null) {
      for (ProtectedResource resource : resources.values()) {
        String oid = resource.getRealmDef().oid;
        TimedCache<String, CachedSessionEntry> cache = null;
        synchronized (hashtable) {
          cache = hashtable.get(oid);
        }
        if (cache != null) {
          cache.remove(session);
        }
      }
    }
  }

  /**
   * Ensure the SiteMinder policy is valid by initializing a temporary agent
   * and looking up the admin resource.
   * @param policy SiteMinder policy
   * @throws ValidationException if policy is invalid
   */
  public void validatePolicy(SiteMinderPolicy policy) throws ValidationException {
    // Builds a temporary agent that is never stored in agents. Any SiteMinderException from init
    // or the lookup becomes a ValidationException.
    try {
      String path = SiteMinderSupport.getSmHostConfigPath(policy, true);
      SiteMinderAgent agent = new SiteMinderAgent(false, path);
      agent.init(agent.buildInitDef(policy));
      // check the admin resource
      String addr = "*127.0.0.1";
      String resource = policy.getAdminResource();
      // Also caches the lookup result in RESOURCE_CACHES under the policy name.
      lookupResource(policy, resource, addr, agent, new ProcessState());
      agent.destroy();
    } catch (SiteMinderException e) {
      throw new ValidationException(e);
    }
  }

  /**
   * Enable SiteMinder SSO policy.
   * @param policy SiteMinder SSO policy
   * @throws ManagerException failed to enable the policy
   */
  public void enablePolicy(SiteMinderPolicy policy) throws ManagerException {
    // Goes through modifySiteMinderPolicy, so state is dropped and login registration is
    // recomputed.
    policy.setEnable(true);
    modifySiteMinderPolicy(policy);
  }

  /**
   * Disable SiteMinder SSO policy.
   * @param policy SiteMinder SSO policy
   * @throws ManagerException failed to disable the policy
   */
  public void disablePolicy(SiteMinderPolicy policy) throws ManagerException {
    // Same path as enablePolicy; registration is removed when no enabled policy remains.
    policy.setEnable(false);
    modifySiteMinderPolicy(policy);
  }

  /**
   * Builds a session from token or login attributes by attribute id. A later attribute with the
   * same id overwrites an earlier one, and a number that fails to parse leaves its field unset.
   * When no user attribute is present, the DN is used as the username. The password is always
   * null.
   */
  private AuthSession buildAuthSession(AttributeList attributes,
          SiteMinderPolicy policy, String addr) {
    String dn = null;
    String user = null;
    SessionDef sessionDef = new SessionDef();
    int numattrs = attributes.getAttributeCount();
    for (int i = 0; i < numattrs; i++) {
      Attribute attr = attributes.getAttributeAt(i);
      String valueText = SiteMinderAgent.attributeToString(attr);
      switch (attr.id) {
      case 218:
        dn = valueText;
        break;
      case 210:
        user = valueText;
        break;
      case 205:
        sessionDef.id = valueText;
        break;
      case 225:
        try {
          int idleTimeout = Integer.parseInt(valueText);
          sessionDef.idleTimeout = idleTimeout;
        } catch (NumberFormatException e) {
          e.printStackTrace();
        }
        break;
      case 226:
        try {
          int maxTimeout = Integer.parseInt(valueText);
          sessionDef.maxTimeout = maxTimeout;
        } catch (NumberFormatException e) {
          e.printStackTrace();
        }
        break;
      case 209:
        sessionDef.spec = valueText;
        break;
      case 154:
        try {
          int sessionStartTime = Integer.parseInt(valueText);
          sessionDef.sessionStartTime = sessionStartTime;
        } catch (NumberFormatException e) {
          e.printStackTrace();
        }
        break;
      case 155:
        try {
          int sessionStartTime = Integer.parseInt(valueText);
          sessionDef.sessionLastTime = sessionStartTime;
        } catch (NumberFormatException e) {
          e.printStackTrace();
        }
        break;
      default:
      }
    }
    if (user == null) {
      user = dn;
    }
    AuthSession authsess = new AuthSession(user, null, addr, policy);
    try {
      authsess.setDnAlias(dn);
    } catch (ValidationException e) {
      e.printStackTrace();
    }
    authsess.setSessionDef(sessionDef);
    return authsess;
  }

  /**
   * The periodic management call of a policy's agent failed: the agent and the state of the
   * policy are dropped, so the next request builds a new agent.
   */
  /* package */ void handleRefreshFailure(SiteMinderPolicy policy) {
    systemLog.warning("SITEMINDER_REFRESH_FAILED", policy.getReferenceName());
    // The next request for this policy then builds a new agent in getOrCreateAgent.
    removePolicyState(policy);
  }

  /* package */ void cancelRefreshTask() {
    // Uses the agents lock so it cannot interleave with getOrCreateAgent scheduling a new task.
    synchronized (agents) {
      if (refreshTask != null) {
        if (systemLog.isFinestEnabled()) {
          systemLog.finest("Resetting timer");
        }
        refreshTask.cancel();
        refreshTask = null;
      }
    }
  }

  /**
   * Returns null when the policy is disabled or SiteMinder is unlicensed. Otherwise it returns the
   * handler of the possibly cached resource lookup.
   */
  public AccessUser getNipHandler(SiteMinderPolicy policy, String addr,
          String resource, ProcessState state)
      throws SiteMinderException
  {
    AccessUser handler = null;
    if (policy.isEnable() && isSiteMinderLicensed()) {
      SiteMinderAgent agent = getOrCreateAgent(policy);
      ProtectedResource protres = lookupResource(policy, resource, addr, agent,
              state);
      handler = protres.getNipHandler();
    }
    return handler;
  }

  /** {@inheritDoc} */
  @Override
  public void execute() throws Exception {
    // Agents are destroyed and the refresh task is cancelled before the base class runs.
    shutdownAgents();
    super.execute();
  }

  /**
   * Get authorizer singleton.
   *
   * @return  singleton instance
   */
  @ManagedOperation
  public static synchronized SiteMinderManager getInstance() {
    // Lazily created on first call and synchronized on the class.
    if (INSTANCE == null) {
      INSTANCE = new SiteMinderManager();
    }
    return INSTANCE;
  }

  /**
   * Get SiteMinder policy directory name.
   *
   * @return  directory name
   */
  @Override
  protected String[] getDirectoryNames() {
    // Returns a copy, so callers cannot change the static array.
    return POLICY_TYPES.clone();
  }

  /** {@inheritDoc} */
  @Override
  public Set<ConfigurationParameter<?>> getDependencies() {
    final Set<ConfigurationParameter<?>> set = new LinkedHashSet<ConfigurationParameter<?>>();
    // Declares that SiteMinderPolicy objects are persisted through SiteMinderPolicyStore.
    set.add(new ConfigurationParameter<SiteMinderPolicy>(SiteMinderPolicy.class, new SiteMinderPolicyStore()));
    return set;
  }

  @Override
  public void onDirectoryLoading(final String type) {
    // Creates the host configuration directory before policies load. mkdir creates only the last
    // level.
    if (POLICY_TYPE.equals(type) && !SITEMINDER_DIR.exists()) {
      SITEMINDER_DIR.mkdir();
    }
  }

  /** {@inheritDoc} */
  @Override
  public void onObjectsLoaded(final String type, final ManagedObject[] objects)
  {
    // Regenerates each policy's host file from the loaded objects, then decides registration from
    // them. Loading settings rewrites the shared host file instead.
    if (POLICY_TYPE.equals(type)) {
      for (ManagedObject object : objects) {
        SiteMinderPolicy policy = (SiteMinderPolicy) object;
        writeHostConfig(policy);
      }
      updateLoginRegistration(objects);
    } else if (SETTINGS_TYPE.equals(type)) {
      SiteMinderPolicy shared = getSharedPolicy();
      writeHostConfig(shared);
    }
  }

  private void writeHostConfig(SiteMinderPolicy policy) {
    // Nothing is written for null, version 4.0 agents, policies using the global configuration, or
    // policies without a host configuration.
    if (policy != null && policy.getAgentVersion() != 4.0 &&
            !policy.isUseGlobalConfig() && policy.getSmHostConfig() != null) {
      SiteMinderSupport.writeSmHostConfig(policy, SITEMINDER_DIR);
    }
  }

  /** {@inheritDoc} */
  @Override
  public synchronized void onReset() {
    // Clears all four cache maps, shuts down every agent and deletes SITEMINDER_DIR with the host
    // files written by writeHostConfig.
    synchronized (RESOURCE_CACHES) {
      RESOURCE_CACHES.clear();
    }
    synchronized (USER_CACHES) {
      USER_CACHES.clear();
    }
    synchronized (CERT_CACHES) {
      CERT_CACHES.clear();
    }
    synchronized (COOKIE_CACHES) {
      COOKIE_CACHES.clear();
    }
    shutdownAgents();
    FileUtils2.deleteRecursively(SITEMINDER_DIR);
  }

  private void updateLoginRegistration(final ManagedObject[] objects) {
    LoginModuleRegistry registry = LoginModuleRegistry.getInstance();
    LicenseManager licman = LicenseManagerFactory.getLicenseManagerInstance();
    // The listener is registered only when SiteMinder is licensed, FIPS mode is off and at least
    // one policy is enabled. Otherwise it is unregistered; for example, two stored policies that
    // are both disabled lead to unregister.
    boolean register = !FipsManager.getInstance().isFipsMode() &&
            licman.supportsFeature(Feature.SITEMINDER);
    if (register) {
      register = false;
      for (ManagedObject object : objects) {
        if (((SiteMinderPolicy) object).isEnable()) {
          register = true;
          break;
        }
      }
    }
    if (register) {
      registry.register("forum", LOGIN_LISTENER);
    } else {
      registry.unregister("forum", LOGIN_LISTENER);
    }
  }
  
}

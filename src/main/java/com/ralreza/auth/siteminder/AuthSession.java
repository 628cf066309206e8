/*
 * Holds a user authenticated by a SiteMinder policy together with the agent session the policy
 * server opened for it, and hands every authorization and logout for that user to the
 * SiteMinderManager singleton, passing itself so the manager can read the session definition,
 * realm oid and client address. The constructor looks up the policy's group from the manager, so
 * the manager must already know the policy by its reference name. The session definition, realm
 * and certificate are filled in by setters after construction, while per-operation authorization
 * answers build up in a synchronized cache that lives as long as this object.
 */
package com.ralreza.auth.siteminder;

import com.ralreza.auth.AbstractCredential;
import com.ralreza.auth.AuthUser;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import netegrity.siteminder.javaagent.SessionDef;

/**
 * A user logged in through the SiteMinder policy server of a SiteMinder policy: the user and
 * the SiteMinder session that the policy server opened for it.
 */
public class AuthSession
        extends AuthUser {

  /**
   * The user type code of SiteMinder users.
   */
  public static final int USER_TYPE = 3;

  /**
   * Kept as given and returned by getSessionToken; it never changes for the life of the session.
   */
  private final String clientAddress;
  private final SiteMinderPolicy policy;
  /**
   * Answers keyed by operation string, reached only through the two synchronized accessors so
   * concurrent requests of one session share a consistent map. Entries are never removed here, so
   * the map grows with each distinct operation.
   */
  private final Map<String, CachedAuthResult> cachedResults = new HashMap<>();
  /**
   * Starts as an empty definition rather than null so that getTimeout can read maxTimeout before
   * setSessionDef is called.
   */
  private SessionDef sessionDef = new SessionDef();
  private String realmOid;
  private X509Certificate certificate;

  /**
   * Creates the session of a user; the user is given the policy's group.
   *
   * @param name   The user name; null (no name attribute came back) is taken as empty
   * @param pass   The password, null when the user did not log in with one
   * @param addr   The address of the client, which identifies it to the agent
   * @param policy The SiteMinder policy
   */
  public AuthSession(String name, String pass, String addr, SiteMinderPolicy policy) {
    // A missing name becomes the empty string before it reaches AuthUser, so getUsername, used in
    // the log messages below, never yields null from this path.
    super(name == null ? "" : name, pass);
    clientAddress = addr;
    this.policy = policy;
    // Reads policy.getReferenceName, so a null policy fails here with a NullPointerException; the
    // group is whatever the manager holds for that name at construction time.
    setGroupPolicy(SiteMinderManager.getInstance().getSiteMinderGroup(policy.getReferenceName()));
  }

  public SiteMinderPolicy getPolicy() {
    return policy;
  }

  public SessionDef getSessionDef() {
    return sessionDef;
  }

  public void setSessionDef(SessionDef sessionDef) {
    this.sessionDef = sessionDef;
  }

  /**
   * Returns the oid of the realm the user logged in to; the user and certificate session caches
   * are kept per realm.
   *
   * @return the realm oid
   */
  public String getRealmOid() {
    return realmOid;
  }

  public void setRealmOid(String realmOid) {
    this.realmOid = realmOid;
  }

  /**
   * Returns the client address the session was opened for, which identifies the client to the
   * agent in later calls on the session.
   *
   * @return the client address
   */
  public String getSessionToken() {
    return clientAddress;
  }

  public void setUserCertificate(X509Certificate certificate) {
    this.certificate = certificate;
  }

  @Override
  public X509Certificate getUserCertificate() {
    return certificate;
  }

  /**
   * Returns the result of an earlier authorization of an operation in this session.
   *
   * @param operation the action and resource, e.g. "GET /docs"
   * @return the result, or null if the operation was not authorized yet
   */
  public synchronized CachedAuthResult getCachedResult(String operation) {
    return cachedResults.get(operation);
  }

  public synchronized void putCachedResult(String operation, CachedAuthResult result) {
    cachedResults.put(operation, result);
  }

  /**
   * The session lives at most as long as the policy server allows it.
   *
   * @return the maximum session time in milliseconds, or -1 when the server set none
   */
  @Override
  public long getTimeout() {
    // maxTimeout is read as seconds: 3600 gives 3,600,000 ms, while 0 or a negative value gives
    // -1. The 1000L literal makes the product long so a large value does not wrap.
    return sessionDef.maxTimeout > 0 ? sessionDef.maxTimeout * 1000L : -1;
  }

  @Override
  public boolean isAuthorized(String addr, String resource, String action) {
    // Delegates with a null request state, so both overloads share one authorization path.
    return isAuthorized(addr, resource, action, null);
  }

  /**
   * Asks the policy server whether this session may perform the action on the resource.
   *
   * @param addr     the client address
   * @param resource the resource
   * @param action   the action, e.g. "GET"
   * @param state    the state of the request, or null
   * @return true if the policy server allows the access
   */
  @Override
  public boolean isAuthorized(String addr, String resource, String action, ProcessState state) {
    // Only an AbstractCredential can mark the session as admin; any other credential type, or
    // none, passes false to the manager.
    boolean admin = getCredential() instanceof AbstractCredential
                    && ((AbstractCredential) getCredential()).isAdmin();
    try {
      return SiteMinderManager.getInstance().authorizeSession(this, addr, resource, action, state, admin);
    } catch (SiteMinderException e) {
      LoggingManager.getInstance().getSystemLogger().warning("SITEMINDER_AUTHORIZATION_ERROR",
              new Object[] {getUsername(), resource}, e);
      // A failure of the policy server is logged with the user and resource and then treated as a
      // denial, so callers never see the exception.
      return false;
    }
  }

  /**
   * Ends the SiteMinder session when the user logs out.
   *
   * @param state the state of the request
   */
  @Override
  public void logout(ProcessState state) {
    try {
      SiteMinderManager.getInstance().logoutSession(this);
    } catch (SiteMinderException e) {
      // A failed logout is only logged; the method still returns normally so the caller's own
      // logout continues.
      LoggingManager.getInstance().getSystemLogger().warning("SITEMINDER_LOGOUT_FAILED", getUsername(), e);
    }
  }

  @Override
  public String getSigningKey() {
    return "";
  }

  @Override
  public String getUserTypeDisplay() {
    return ResourceBundleWrapper.LOGGING.getString("USER_POLICY_SITEMINDER");
  }

  @Override
  public int getUserType() {
    return USER_TYPE;
  }

  /**
   * The identity server is named by the policy's reference name, the same name the constructor
   * uses to look up the group.
   */
  @Override
  public String getIdentityServerName() {
    return policy.getReferenceName();
  }
}

/*
 * Immutable record of one login attempt against the policy server: on success it carries the
 * AuthSession and the SessionDef the server described, on failure the reason text. All fields are
 * final and set once in the constructor, so an entry never changes after it is placed in a cache.
 */
package com.ralreza.auth.siteminder;

import netegrity.siteminder.javaagent.SessionDef;

/**
 * The outcome of a login to the policy server, kept in the session caches of the
 * SiteMinderManager: the session on success, the reason on failure.
 */
public final class CachedSessionEntry {

  private final AuthSession authSession;
  private final boolean success;
  private final SessionDef sessionDef;
  private final String failureReason;

  /**
   * Constructor.
   *
   * @param authSession   The session, null when the login failed
   * @param success       Whether the login succeeded
   * @param sessionDef    The session the policy server described
   * @param failureReason Why the login failed, empty on success
   */
  public CachedSessionEntry(AuthSession authSession, boolean success, SessionDef sessionDef,
                            String failureReason) {
    this.authSession = authSession;
    // Success is held as its own flag rather than inferred from whether the session is null.
    this.success = success;
    this.sessionDef = sessionDef;
    this.failureReason = failureReason;
  }

  public AuthSession getAuthSession() {
    return authSession;
  }

  public boolean isSuccess() {
    return success;
  }

  public SessionDef getSessionDef() {
    return sessionDef;
  }

  public String getFailureReason() {
    return failureReason;
  }
}

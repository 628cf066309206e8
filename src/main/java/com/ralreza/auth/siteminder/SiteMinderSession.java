/*
 * Immutable description of one entry in the SiteMinderManager session caches: the user, when the
 * entry expires, and the key it is stored under. The constructor stores all three as given, and
 * nothing changes them afterwards.
 */
package com.ralreza.auth.siteminder;

import java.util.Date;

/**
 * A cached SiteMinder session as the session lists of the SiteMinderManager describe it.
 */
public final class SiteMinderSession {

  private final String username;
  private final Date expiry;
  private final String key;

  /**
   * Constructor.
   *
   * @param username The user of the session
   * @param expiry   When the cache entry expires, or null
   * @param key      The cache key: the cookie value, user name or certificate subject
   */
  public SiteMinderSession(String username, Date expiry, String key) {
    this.username = username;
    this.expiry = expiry;
    this.key = key;
  }

  public String getUsername() {
    return username;
  }

  public Date getExpiry() {
    return expiry;
  }

  public String getKey() {
    return key;
  }
}

/*
 * Clears and trims the login modules' user caches, always under the lock of the outer map, so the
 * two helpers and any other code that locks that map never interleave.
 */
package com.ralreza.auth.login;

import com.ralreza.server.security.access.AccessUser;
import com.ralreza.util.TimedCache;

import java.util.Map;

/**
 * Helpers for the per-policy user caches of the login modules: each module keeps, for each
 * credential type, a map from policy reference name to a cache of users by credential value.
 */
public final class LoginCacheUtil {

  private LoginCacheUtil() {
  }

  /**
   * Puts a module's cache maps into service after a configuration reset: every cached user is
   * dropped, so no user of a former configuration is served from a cache.
   *
   * @param cacheMaps the module's cache maps, one per credential type
   */
  @SafeVarargs
  public static void registerCacheMaps(Map<String, TimedCache<String, AccessUser>>... cacheMaps) {
    for (Map<String, TimedCache<String, AccessUser>> cacheMap : cacheMaps) {
      // Each map is cleared under its own monitor; a call with no maps does nothing.
      synchronized (cacheMap) {
        cacheMap.clear();
      }
    }
  }

  /**
   * Removes one cached user from the cache of a policy.
   *
   * @param key       The credential value the user is cached under
   * @param policyRef The reference name of the policy
   * @param cacheMap  The cache map of the credential type; null when the type is not cached
   */
  public static void removeCacheEntry(String key, String policyRef,
                                      Map<String, TimedCache<String, AccessUser>> cacheMap) {
    // A null map, as for a credential type that is not cached, or a null key leaves everything
    // unchanged.
    if (cacheMap != null && key != null) {
      synchronized (cacheMap) {
        TimedCache<String, AccessUser> cache = cacheMap.get(policyRef);
        // A policy that has no cache yet has nothing to remove.
        if (cache != null) {
          cache.remove(key);
        }
      }
    }
  }
}

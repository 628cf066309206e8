/*
 * Authenticates credentials against an LDAP policy by switching on the credential type and sending
 * each type to a method that first looks in a per-policy in-memory cache of AccessUser objects and
 * otherwise asks LdapUtils to check the credential or look up the user. Five static maps, one per
 * lookup kind (basic auth, email, username, DN, SHA-1), each hold one TimedCache per policy
 * reference name, created on first use by getOrCreateCache. A successful lookup is written back to
 * its cache with an expiry taken from the policy's cache timeout and copied onto the credential so
 * later modules can use the user. Static helpers let other code size, fetch, drop or prune these
 * caches, and the login, logout and policy-change hooks pass a username to expireUserCache for
 * chosen maps.
 */
package com.ralreza.auth.ldap;

import com.ralreza.auth.CertificateCredential;
import com.ralreza.auth.CookieCredential;
import com.ralreza.auth.Credential;
import com.ralreza.auth.DigestAuthCredential;
import com.ralreza.auth.DnCredential;
import com.ralreza.auth.EmailCredential;
import com.ralreza.auth.LoginCredentials;
import com.ralreza.auth.Sha1Credential;
import com.ralreza.auth.UsernameCredential;
import com.ralreza.auth.login.AbstractLoginModule;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.CertificateUtils;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.LocalLoginModule;
import com.ralreza.server.security.access.LoginException;
import com.ralreza.util.TimedCache;
import com.ralreza.util.ExpiringCache;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class LdapLoginModule extends AbstractLoginModule<LdapPolicy> {

    // Caches
    private static final Map<String, TimedCache<String, AccessUser>> basicAuthCache = new HashMap<>();
    /**
     * Each outer map is keyed by policy reference name; each inner cache is keyed by the
     * identifier its method looks up: the DN alias for basic, username and SHA-1 logins, the email
     * address for emailCache and the DN for dnCache.
     */
    private static final Map<String, TimedCache<String, AccessUser>> emailCache = new HashMap<>();
    private static final Map<String, TimedCache<String, AccessUser>> usernameCache = new HashMap<>();
    private static final Map<String, TimedCache<String, AccessUser>> dnCache = new HashMap<>();
	private static final Map<String, TimedCache<String, AccessUser>> sha1Cache = new HashMap<>();


    public LdapLoginModule() {
        // Gives the base class an LdapPolicyAdapter, which resolves LdapPolicy objects through
        // LdapManager, together with the "LDAP-" prefix string.
        super(new LdapPolicyAdapter(), "LDAP-");
    }

    @Override
    public boolean authenticate(Credential credential, LdapPolicy policy, ProcessState state) throws LoginException {
        boolean authenticated;

        // Each case casts to the credential class for its type, so the type reported by the
        // credential must match its class. Types with no case fall to default and are refused
        // without any cache or directory access.
        switch (credential.getType()) {
            case BASIC_AUTH:
                authenticated = authenticateBasic((LoginCredentials) credential, policy, state);
                break;

            case COOKIES_AUTH:
                // Cookie logins ignore the LDAP policy and its caches and are checked by
                // LocalLoginModule alone.
                authenticated = LocalLoginModule.loginWithCookies((CookieCredential) credential, state);
                break;

            case CERT_AUTH:
                authenticated = authenticateCert((CertificateCredential) credential, policy, state);
                break;

            case DN_AUTH:
                authenticated = authenticateByDn((DnCredential) credential, policy, state);
                break;

	        case SHA1_AUTH:
		        authenticated = authenticateSha1((Sha1Credential) credential, policy, state);
		        break;

            case USERNAME_AUTH:
                authenticated = authenticateUsername((UsernameCredential) credential, policy, state);
                break;

            case EMAIL_AUTH:
                authenticated = authenticateEmail((EmailCredential) credential, policy, state);
                break;

            case DIGEST_AUTH:
                authenticated = authenticateDigest((DigestAuthCredential) credential, policy, state);
                break;

            default:
                authenticated = false;
        }

        return authenticated;
    }


    private boolean authenticateBasic(LoginCredentials credential, LdapPolicy policy, ProcessState state) {
        // Look in the cache
        boolean authenticated = false;
        TimedCache<String, AccessUser> cache = null;
        AccessUser user = null;
        // Admin and non-admin logins log to different sinks, chosen by LogUtils.sinkFor.
        TypedLogger logger = LogUtils.sinkFor(credential.isAdmin());
        String username = credential.getDnAlias();
        String policyName = ManagedObjectUtil.describeWithName(policy);

        // With caching off, cache and user both stay null, so every call goes to the directory.
        // cacheUser is only reached when caching is on, so the null cache is never used.
        if (policy.isCacheEnabled()) {
            cache = getOrCreateCache(basicAuthCache, policy);
            user = cache.get(username);

            if (logger.isFineEnabled() && user != null) {
                logger.fine("LDAP_UTILS_FOUND_IN_CACHE", new String[] {username, policyName});
            }
        }

        if (user == null) {
            // Not in cache. Authenticate and look up user.
            try {
                // A directory failure arrives as LoginException: it is stored on the state,
                // reported and logged, and authenticated stays false. On success, the user the
                // credential then holds is cached under the DN alias.
                authenticated = LdapUtils.authenticateCredentials(credential, policy);
                if (authenticated && policy.isCacheEnabled()) {
                    cacheUser(cache, username, credential.getUser(), policy);
                }
            } catch (LoginException e) {
                state.setLoginException(e);
                LdapUtils.reportAuthenticationError(state, e);
                logger.warning("LDAP_LOGIN_FAILED", new String[] {username, policyName}, e);
            }
        } else {
            // Found in the cache. Check if credential password matches user's password hash.
            authenticated = credential.getPassword().equals(user.getNormalizedPassword());
            if (authenticated) {
                credential.setUser(user); // Copy to credential for downstream modules
            } else if (logger.isFineEnabled()) {
                logger.fine("LDAP_UTILS_WRONG_PASSWORD", username);
            }
        }

        if (logger.isFineEnabled()) {
            if (authenticated) {
                logger.fine("LDAP_UTILS_SUCCEEDED_TO_GET_VALID_USER", new Object[] {username, policyName});
            } else {
                logger.fine("LDAP_UTILS_FAILED_TO_GET_VALID_USER", new Object[] {username, policyName});
            }
        }

        return authenticated;
    }


    private boolean authenticateCert(CertificateCredential credential, LdapPolicy policy, ProcessState state) {
        // Turns the certificate subject into an RFC 2253 DN and reuses the DN path, so certificate
        // logins share dnCache and its isValidForLogin check. The user is then copied back from
        // the temporary DnCredential.
        String username = CertificateUtils.getSubjectRfc2253(credential.getCertificate());
        DnCredential cred = new DnCredential(credential.getTokenFile(), username);
        boolean authenticated = authenticateByDn(cred, policy, state);
        if (authenticated) {
            credential.setUser(cred.getUser()); // Copy to credential for downstream modules
        }

        return authenticated;
    }


	private boolean authenticateDigest(DigestAuthCredential credential, LdapPolicy policy, ProcessState state) {
		boolean authenticated = false;
		String username = credential.getDnAlias();
		UsernameCredential usernameCredential = new UsernameCredential(credential.getTokenFile(), username);
		// Resolves the user through authenticateUsername, which reads and refills usernameCache. A
		// found, login-valid user must then still pass the digest check against its stored
		// normalized password.
		authenticated = authenticateUsername(usernameCredential, policy, state);

		if (authenticated) {
			authenticated = false;
			AccessUser user = usernameCredential.getUser();
			String normalizedPassword = user.getNormalizedPassword();
			// A user with no stored normalized password can never pass digest authentication,
			// because there is nothing to check the digest against.
			if (StringUtils.isEmpty(normalizedPassword)) {
				if (LOGGER.isFineEnabled()) {
					LOGGER.fine("LOCAL_LOGIN_DIGEST_AUTH_NO_PASSWORD", username);
				}
			} else {
				authenticated = credential.verifyPassword(normalizedPassword);
			}

			if (authenticated) {
				credential.setUser(user); // Copy to credential for downstream modules
			}
		}

		return authenticated;
	}


    private boolean authenticateByDn(DnCredential credential, LdapPolicy policy, ProcessState state) {
        AccessUser user = null;
        TimedCache<String, AccessUser> cache = null;

        // Look up  user in cache
        String dn = credential.getDn();

        if (policy.isCacheEnabled()) {
            cache = getOrCreateCache(dnCache, policy);
            user = cache.get(dn);
        }

        if (user == null) {
            // Look up Ldap entry by DN.
            user = LdapUtils.findUserByDn(dn, policy, state);
        } else if (LOGGER.isFineEnabled()) {
            LOGGER.fine("LDAP_UTILS_FOUND_IN_CACHE_BY_DN",
                    new String[] {user.getUsername(), dn, ManagedObjectUtil.describeWithName(policy)});
        }

        // Cached users are checked with isValidForLogin on every call as well, so a cache hit for
        // a user that is no longer valid is still refused.
        boolean authenticated = user != null && user.isValidForLogin();
        if (authenticated) {
            if (policy.isCacheEnabled()) {
                // A success is written back with the policy timeout every time, including after a
                // cache hit.
                cacheUser(cache, dn, user, policy);
            }
            credential.setUser(user); // Copy to credential for downstream modules
        } // No state to set at this level

        return authenticated;
    }

		private boolean authenticateSha1(Sha1Credential credential, LdapPolicy policy, ProcessState state) {
		boolean authenticated = false;
		String sha1 = credential.getSha1Digest();
		// A credential with no digest fails at once, before any cache or directory access.
		if (sha1 == null) {
			return authenticated;
		}

                /*
                 * check the cache for a hit.
                 */
		TimedCache<String, AccessUser> cache = null;
		AccessUser user = null;

		String username = credential.getDnAlias();

                if (policy.isCacheEnabled()) {
                    cache = getOrCreateCache(sha1Cache, policy);
                    // Uses its own sha1Cache keyed by DN alias, separate from usernameCache, even
                    // though both paths resolve the user with findUserById.
                    user = cache.get(username);
                }

                /*
                 * if not found in cache
                 * call the util method to resolve the user by the uid
                 */
                if (user == null) {
                    user = LdapUtils.findUserById(username, policy, state);
                } else if (LOGGER.isFineEnabled()) {
                    LOGGER.fine("LDAP_UTILS_FOUND_IN_CACHE", new String[] {username, ManagedObjectUtil.describeWithName(policy)});
                }

		// The digest must equal the user's stored SHA-1 value exactly under String.equals, so
		// letter case matters. A user with no stored value never matches, because sha1 is known to
		// be non-null here.
		authenticated = (user != null && user.isValidForLogin() && sha1.equals(user.getSha1Password()));
		if (authenticated) {
			if (policy.isCacheEnabled()) {
				cacheUser(cache, username, user, policy);
			}

			credential.setUser(user); // Copy to credential for downstream modules
		}

		return authenticated;
	}


    private boolean authenticateEmail(EmailCredential credential, LdapPolicy policy, ProcessState state) {
        AccessUser user = null;
        TimedCache<String, AccessUser> cache = null;

        // The email address itself is the cache key, so two spellings of one address are cached
        // and looked up as separate entries.
        String email = credential.getEmail();

        if (policy.isCacheEnabled()) {
            cache = getOrCreateCache(emailCache, policy);
            user = cache.get(email);
        }

        if (user == null) {
            // Look up Ldap entry by email
            user = LdapUtils.findUserByEmail(email, policy, state);
        } else if (LOGGER.isFineEnabled()) {
            LOGGER.fine("LDAP_UTILS_FOUND_IN_CACHE_BY_EMAIL",
                    new String[] {user.getUsername(), email, ManagedObjectUtil.describeWithName(policy)});
        }

        boolean authenticated = user != null && user.isValidForLogin();
        if (authenticated) {
            if (policy.isCacheEnabled()) {
                cacheUser(cache, email, user, policy);
            }
            credential.setUser(user); // Copy to credential for downstream modules
        }  // No state to set at this level

        return authenticated;
    }


    private boolean authenticateUsername(UsernameCredential credential, LdapPolicy policy, ProcessState state) {
        AccessUser user = null;
        TimedCache<String, AccessUser> cache = null;

        String username = credential.getDnAlias();

        if (policy.isCacheEnabled()) {
            cache = getOrCreateCache(usernameCache, policy);
            user = cache.get(username);
        }

        if (user == null) {
            // Look up Ldap entry by username
            user = LdapUtils.findUserById(username, policy, state);
        } else if (LOGGER.isFineEnabled()) {
            LOGGER.fine("LDAP_UTILS_FOUND_IN_CACHE", new String[] {username, ManagedObjectUtil.describeWithName(policy)});
        }

        // A user counts only if found and valid for login. Only then is the user cached and copied
        // to the credential, so a failed lookup leaves the credential untouched.
        boolean authenticated = user != null && user.isValidForLogin();
        if (authenticated) {
            if (policy.isCacheEnabled()) {
                cacheUser(cache, username, user, policy);
            }
            credential.setUser(user); // Copy to credential for downstream modules
        }  // No state to set at this level

        return authenticated;
    }


    @Override
    public String getName() {
        return ResourceBundleWrapper.LOGGING.getString("LOGIN_MODULE_LDAP");
    }


    @Override
    public boolean canHandle(Credential credential, ProcessState state) {
        // Returns true only for a cookie credential on a proxied request; every other type, and a
        // cookie credential on an unproxied request, gives false.
        return credential.getType() == Credential.Type.COOKIES_AUTH && state.isProxied();
    }


    private static TimedCache<String, AccessUser> getOrCreateCache(Map<String, TimedCache<String, AccessUser>> map, LdapPolicy policy) {
        TimedCache<String, AccessUser> cache;
        // The map's lock makes lookup and creation one step, so two threads asking at once for a
        // new policy get the same cache instance.
        synchronized (map) {
            String name = policy.getReferenceName();
            cache = map.get(name);
            if (cache == null) {
                cache = new ExpiringCache<>("ldap", 2L);
                // Set cache options
                cache.setExpirationSeconds(getCacheTimeoutSeconds(policy));
                map.put(name, cache);
            }
        }
        return cache;
    }


    private static int getCacheTimeoutSeconds(LdapPolicy policy) {
        long timeout = policy.getCacheTimeout();
        // Converts milliseconds to whole seconds by truncating: 90500 ms gives 90, and any timeout
        // under 1000 ms gives 0.
        return (int) TimeUnit.MILLISECONDS.toSeconds(timeout);
    }


    private static void cacheUser(TimedCache<String, AccessUser> cache, String key, AccessUser user, LdapPolicy policy) {
        // Null users are skipped. A LowMemoryException from the cache is swallowed, so memory
        // pressure never fails a login; the user is simply not cached.
        if (user != null) {
            try {
                cache.putWithExpiry(key, user, getCacheTimeoutSeconds(policy));
            } catch (LowMemoryException e) {
                // ignore
            }
        }
    }


    public static void removeCacheEntries(String policyName) {
        // The argument must be the policy's reference name, since that is the key of the outer
        // maps. Each map is locked on its own, so a login running at the same time can recreate a
        // cache between these steps.
        synchronized (basicAuthCache) {
            basicAuthCache.remove(policyName);
        }
        synchronized (usernameCache) {
            usernameCache.remove(policyName);
        }
        synchronized (emailCache) {
            emailCache.remove(policyName);
        }
        synchronized (dnCache) {
            dnCache.remove(policyName);
        }
		synchronized (sha1Cache) {
			sha1Cache.remove(policyName);
		}
    }


    public static void clearAllCaches() {
        synchronized (basicAuthCache) {
            basicAuthCache.clear();
        }
        synchronized (usernameCache) {
            usernameCache.clear();
        }
        synchronized (emailCache) {
            emailCache.clear();
        }
        synchronized (dnCache) {
            dnCache.clear();
        }
		synchronized (sha1Cache) {
			sha1Cache.clear();
		}
    }


    public static int getBasicAuthCacheSize(String policyName) {
        return getCacheSize(basicAuthCache, policyName);
    }


    public static int getEmailCacheSize(String policyName) {
        return getCacheSize(emailCache, policyName);
    }

    public static int getDnCacheSize(String policyName) {
        return getCacheSize(dnCache, policyName);
    }

    /**
     * Returns 0 both when the policy has no cache yet and when its cache is empty.
     */
    private static int getCacheSize(Map<String, TimedCache<String, AccessUser>> map, String policyName) {
        int size = 0;
        synchronized (map) {
            TimedCache<String, ?> cache = map.get(policyName);
            if (cache != null) {
                size = cache.size();
            }
        }

        return size;
    }

    /**
     * Allows external modules to get the basic auth cache. Make changes at your peril.
     * 
     * @param policy
     *            the Policy whose cache is to be retrieved.
     * @return the cache of AccessUsers created by subject resolution from the ldap directory in response to credential
     *         based login.
     */
    public static TimedCache<String, AccessUser> getBasicAuthCache(LdapPolicy policy) {
        return getCacheFor(policy, basicAuthCache);
    }

    /**
     * Allows external modules to get the email cache. Make changes at your peril.
     * 
     * @param policy
     *            the Policy whose cache is to be retrieved.
     * @return the cache of AccessUsers created by subject resolution from the ldap directory in response to credential
     *         based login.
     */
    public static TimedCache<String, AccessUser> getEmailCache(LdapPolicy policy) {
        return getCacheFor(policy, emailCache);
    }

    /**
     * Allows external modules to get the DN auth cache. Make changes at your peril.
     * 
     * @param policy
     *            the Policy whose cache is to be retrieved.
     * @return the cache of AccessUsers created by subject resolution from the ldap directory in response to credential
     *         based login.
     */
    public static TimedCache<String, AccessUser> getDnCache(LdapPolicy policy) {
        return getCacheFor(policy, dnCache);
    }

    /**
     * Unlike getOrCreateCache this never creates a cache, so it returns null for a policy that has
     * cached nothing yet or whose cache was dropped; the remove*User helpers check for that null.
     */
    private static TimedCache<String, AccessUser> getCacheFor(LdapPolicy policy, Map<String, TimedCache<String, AccessUser>> cacheMap) {
        String name = policy.getReferenceName();
        TimedCache<String, AccessUser> cache;
        synchronized (cacheMap) {
            cache = cacheMap.get(name);
        }
        return cache;
    }


    public static void clearCaches(LdapPolicy policy) {
        // Drops the basic, SHA-1 and username caches together; the email and DN caches are dropped
        // only through their own methods.
        removeFromCache(policy, basicAuthCache);
        removeFromCache(policy, sha1Cache);
        removeFromCache(policy, usernameCache);
    }


    public static void clearEmailCache(LdapPolicy policy) {
        removeFromCache(policy, emailCache);
    }


    public static void clearDnCache(LdapPolicy policy) {
        removeFromCache(policy, dnCache);
    }


    private static void removeFromCache(LdapPolicy policy, Map<String, TimedCache<String, AccessUser>> map) {
        String name = policy.getReferenceName();
        synchronized (map) {
            map.remove(name);
        }
    }


    /**
     * The key must match what authenticateBasic stored, which is the credential's DN alias.
     */
    public static void removeBasicAuthUser(LdapPolicy policy, String dn) {
        TimedCache<String, AccessUser> cache = getBasicAuthCache(policy);
        if (cache != null) {
            cache.remove(dn);
        }
    }

    public static void removeEmailUser(LdapPolicy policy, String email) {
        TimedCache<String, AccessUser> cache = getEmailCache(policy);
        if (cache != null) {
            cache.remove(email);
        }
    }

    public static void removeDnUser(LdapPolicy policy, String dn) {
        TimedCache<String, AccessUser> cache = getDnCache(policy);
        if (cache != null) {
            cache.remove(dn);
        }
    }


    @Override
    public void onLogin(String username) {
        expireUserCache(dnCache, username);
    }


    @Override
    public void onPolicyChanged(String username) {
        expireUserCache(emailCache, username);
    }


    @Override
    public void onLogout(String username) {
        // make sure to evict all cached users for this username
        expireUserCache(basicAuthCache, username);
        expireUserCache(usernameCache, username);
		expireUserCache(sha1Cache, username);
    }
}

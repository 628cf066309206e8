/*
 * Provides a base for login modules that look up named policies of type T in a ManagedObjectStore
 * and read identity values out of credentials. Subclasses supply the real authentication: here
 * authenticate always yields null and canHandle false, and the login, logout, session and policy
 * callbacks do nothing. Static helpers read a cookie or the DN alias from a credential by its
 * type, check a password against an AccessUser, and tell whether a credential carries the admin
 * flag. expireUserCache walks per-policy user caches keyed by policy name and drops one
 * credential's entry from each, calling getPolicy only to describe the policy in a log line.
 */
package com.ralreza.auth.login;

import com.ralreza.auth.CookieCredential;
import com.ralreza.auth.Credential;
import com.ralreza.auth.LoginCredentials;
import com.ralreza.auth.Sha1Credential;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.LoginException;
import com.ralreza.util.TimedCache;
import com.ralreza.util.CookieUtils;
import com.ralreza.util.ManagedObjectUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import javax.servlet.http.Cookie;

public abstract class AbstractLoginModule<T extends LoginPolicy> implements LoginListener<T>
{
    /**
     * Shared system logger, also used by subclasses, as the static validateSsoCookie of the OAM
     * module does.
     */
    protected static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();
    /**
     * Backs getPolicy and getPolicies; set once in the constructor and never replaced.
     */
    private final ManagedObjectStore<T> policyStore;
    /**
     * Returned by getName unless a subclass overrides it.
     */
    private final String name;

    protected AbstractLoginModule(final ManagedObjectStore<T> policyStore, final String name)
    {
        this.policyStore = policyStore;
        this.name = name;
    }


    @Override
    public AccessUser authenticate(final Collection<T> policies, final String networkIdentifier, final String path, final ProcessState state)
            throws LoginException
    {
        return null;
    }


    @Override
    public boolean canHandle(final Credential credential, final ProcessState state)
    {
        return false;
    }


    /**
     * The matching rule, and the result when no cookie matches, are those of
     * CookieUtils.findCookie.
     */
    public static Cookie findCookie(final CookieCredential credential, final String name)
    {
        return CookieUtils.findCookie(credential.getCookies(), name);
    }


    /**
     * Same lookup as getCredentialValueWithState but with no state, so a matched cookie never
     * marks the connection as needing SSL.
     */
    protected static String getCredentialValue(final String prefix, final Credential credential)
    {
        return getCredentialValueWithState(prefix, credential, null);
    }


    /**
     * Returns the DN alias for the direct credential types, or for cookie credentials the value of
     * the first cookie whose name equals prefix ignoring case, so prefix "sid" matches a cookie
     * named "SID". Finding that cookie also sets SSL as required on state when state is given.
     * Throws IllegalArgumentException when no cookie matches and IllegalStateException for any
     * other credential type.
     */
    protected static String getCredentialValueWithState(final String prefix, final Credential credential,
                                                        final ProcessState state)
    {
        final String dnAlias;
        switch(credential.getType())
        {
            case CERT_AUTH:
            case SHA1_AUTH:
            case BASIC_AUTH:
            case USERNAME_AUTH:
            case DN_AUTH:
            case EMAIL_AUTH:
            case SSH_PUBLIC_KEY_AUTH:
            case DIGEST_AUTH:
                dnAlias = credential.getDnAlias();
                break;

            case COOKIES_AUTH:
                String normalizedCookieValue = null;
                final CookieCredential cookieCredential = (CookieCredential) credential;
                // The first match wins; later cookies with the same name are ignored.
                for (final Cookie cookie : cookieCredential.getCookies())
                {
                    if (prefix.equalsIgnoreCase(cookie.getName()))
                    {
                        normalizedCookieValue = cookie.getValue();
                        if (null != state)
                        {
                            state.setSslRequired(true);
                        }
                        break;
                    }
                }
                // Reached both for an empty cookie list and for a matching cookie whose value is
                // null.
                if (null == normalizedCookieValue)
                {
                    throw new IllegalArgumentException("Could not find cookie with name: " + prefix);
                }
                dnAlias = normalizedCookieValue;
                break;
            default:
                throw new IllegalStateException("Unsupported auth type: " + credential.getType());
        }
        return dnAlias;
    }

   /**
    * Returns true with no comparison for certificate, username, DN, email and cookie credentials,
    * compares by equals for SHA1 and BASIC credentials, and returns false for every other type,
    * such as DIGEST or SSH public key.
    */
   protected boolean checkPassword(final AccessUser am, final Credential c)
    {
        boolean matches = false;
        switch(c.getType())
        {
            case CERT_AUTH:
            case USERNAME_AUTH:
            case DN_AUTH:
            case EMAIL_AUTH:
                // no password is compared for these credential types
                matches = true;
                break;

            case SHA1_AUTH:
                // The credential's digest is the receiver of equals, so it must be non-null; a
                // null stored digest simply gives false.
                matches = ((Sha1Credential) c).getSha1Digest()
                                      .equals(am.getSha1Password());
                break;

            case BASIC_AUTH:
                final LoginCredentials loginCredentials = (LoginCredentials) c;
                // The password is compared exactly as given against the normalized stored
                // password, so case and spacing must already agree.
                matches = loginCredentials.getPassword().equals(am.getNormalizedPassword());
                break;

            case COOKIES_AUTH:
                // no password is compared for cookie credentials
                matches = true;
                break;

            default:
                break;
        }
        return matches;
    }


    /**
     * True only for BASIC and COOKIES credentials whose isAdmin flag is set; every other type
     * returns false without a cast.
     */
    protected static boolean isRemembered(final Credential c)
    {
        final Credential.Type tid_authentication_scheme = c.getType();
        switch(tid_authentication_scheme)
        {
            case BASIC_AUTH:
                final LoginCredentials loginCredentials = (LoginCredentials) c;
                return loginCredentials.isAdmin();
            case COOKIES_AUTH:
                final CookieCredential cc = (CookieCredential) c;
                return cc.isAdmin();
            default:
                return false;
        }
    }


    @Override
    public T getPolicy(final String referenceName)
            throws ManagerException
    {
        // What an unknown name yields, and when ManagerException is thrown, is decided by the
        // store.
        return policyStore.get(referenceName);
    }


    @Override
    public Collection<T> getPolicies()
    {
        // Arrays.asList gives a fixed-size list backed by the store's array, so callers cannot add
        // or remove policies through it.
        return Arrays.asList(policyStore.getAll());
    }


    @Override
    public String getName()
    {
        return name;
    }


    @Override
    public void onLogout(final String credential)
    {
        // do nothing -- subclasses can override
    }


    @Override
    public void onPolicyChanged(final String policyReferenceName)
    {
        // do nothing -- subclasses can override
    }


    @Override
    public void onLogin(final String credential)
    {
        // do nothing -- subclasses can override
    }


    @Override
    public void onSessionExpired(final String user)
    {
        // do nothing -- subclasses can override
    }


    /**
     * Removes credential from every per-policy cache that holds it, not just the first. The map is
     * keyed by policy name and each value is used directly, so none may be null. At fine level the
     * policy is resolved only for display; a ManagerException from getPolicy falls back to the raw
     * policy name.
     */
    public void expireUserCache(final Map<String, ? extends TimedCache<String, ? extends AccessUser>> cache, final String credential)
    {
        for (final String policyName : cache.keySet())
        {
            final TimedCache<String, ? extends AccessUser> authUserCache = cache.get(policyName);
            if (authUserCache.containsKey(credential))
            {
                // Read before removal so its username can go into the log line.
                final AccessUser  expiredUser = authUserCache.get(credential);
                if (LOGGER.isFineEnabled())
                {
                    LoginPolicy policy = null;
                    try
                    {
                        policy = getPolicy(policyName);
                    }
                    catch (final ManagerException e)
                    {
                        // do nothing -- falls back to showing the policy name
                    }

                    final String policyDisplayName = (null == policy) ? policyName : ManagedObjectUtil.describeWithName(policy);
                    final String credentialDisplayName = expiredUser.getUsername();
                    LOGGER.fine("ABS_LOGIN_MODULE_EXPIRE_USER_CACHE", new String[]{credentialDisplayName, credential, policyDisplayName});
                }
                // Removal happens whether or not fine logging is enabled.
                authUserCache.remove(credential);
            }
        }
    }
}

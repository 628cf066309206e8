/*
 * Declares what the server needs from a user, whatever the user's source. For comparison, it gives
 * the password as given, in a normalized form and as MD5 and SHA-1 digests. It holds the domain
 * and locale the user currently works in. It offers checks of administrative rights, access
 * control lists and actions on resources. It carries session state: cookie, timeout, credential
 * and free-form attributes. Several setters change the user in place, and a modified flag can be
 * read and reset by callers. clone returns an AccessUser, so copies need no cast.
 */
package com.ralreza.server.security.access;

import com.ralreza.auth.Credential;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.ProcessState;

import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.Cookie;

/**
 * A user known to the server: a local user ({@link UserPolicy}) or a user that comes from an
 * external source ({@link com.ralreza.auth.AuthUser}).
 */
public interface AccessUser extends Cloneable {

    /**
     * Returns the login name.
     */
    String getUsername();

    /**
     * Returns the password as given.
     */
    String getPassword();

    /**
     * Returns the password in the normalized form it is compared in.
     */
    String getNormalizedPassword();

    /**
     * Returns the MD5 digest of the password.
     */
    String getMd5Password();

    /**
     * Returns the SHA-1 digest of the password.
     */
    String getSha1Password();

    /**
     * Returns the name of the domain the user works in.
     */
    String getActiveDomainName();

    /**
     * Changes the domain that getActiveDomainName returns afterwards, on this same object.
     */
    void setActiveDomainName(String name);

    /**
     * Returns the locale the user works in.
     */
    Locale getActiveLocale();

    /**
     * Changes the locale that getActiveLocale returns afterwards, on this same object.
     */
    void setActiveLocale(Locale locale);

    /**
     * Tells whether the user may log in.
     */
    boolean isValidForLogin();

    /**
     * Tells whether the user has at least the given administrative rights in the domain.
     */
    boolean checkAdminPermission(int permission, DomainPolicy domainPolicy);

    /**
     * Tells whether the access control list lets the user through at run time.
     */
    boolean checkRuntimePermission(AclPolicy aclPolicy);

    /**
     * Tells whether the user may carry out the action on the resource.
     */
    boolean isAuthorized(String domain, String resource, String action, ProcessState state);

    /**
     * Tells whether the user may carry out the action on the resource.
     */
    boolean isAuthorized(String domain, String resource, String action);

    /**
     * Returns the name of the group that gives the user the given rights.
     */
    String getActiveGroup(int rights);

    /**
     * Tells whether the user has all rights.
     */
    boolean isSuperUser();

    /**
     * Tells whether the user belongs to the group.
     */
    boolean isMember(GroupPolicy group);

    /**
     * Returns the group of the user.
     */
    GroupPolicy getGroupPolicy();

    String getEmail();

    /**
     * May reject the address by throwing ValidationException.
     */
    void setEmail(String email) throws ValidationException;

    /**
     * Returns the distinguished name that stands for the user.
     */
    String getDnAlias();

    /**
     * May reject the alias by throwing ValidationException.
     */
    void setDnAlias(String dnAlias) throws ValidationException;

    /**
     * Returns the name of the key pair the user signs with.
     */
    String getSigningKey();

    /**
     * Returns the certificate of the user.
     */
    X509Certificate getUserCertificate();

    /**
     * Returns the value kept under the key in the user's attribute set.
     */
    Object getAttribute(String key);

    /**
     * Keeps the value under the key, so getAttribute returns it for that key.
     */
    void setAttribute(String key, Object value);

    /**
     * Lists the keys of the attribute set.
     */
    Set<String> getAttributeNames();

    /**
     * Returns the session cookie of the user.
     */
    Cookie getCookie();

    /**
     * Returns how long the user may live, in milliseconds; zero or less means no limit.
     */
    long getTimeout();

    /**
     * Ends the session of the user.
     */
    void logout(ProcessState state);

    /**
     * Returns the credential the user was authenticated with.
     */
    Credential getCredential();

    /**
     * Sets the credential that getCredential returns.
     */
    void setAuthCredential(Credential credential);

    /**
     * Returns the kind of the user for display.
     */
    String getUserTypeDisplay();

    /**
     * Returns the kind of the user.
     */
    int getUserType();

    /**
     * Returns the name of the identity server the user comes from.
     */
    String getIdentityServerName();

    String getAdminResource();

    boolean isRestrictMenus();

    String getRolePolicyReferenceName();

    /**
     * Tells whether the user must change the password.
     */
    boolean needsPasswordChange();

    /**
     * Flag that callers read and reset through setModified.
     */
    boolean isModified();

    void setModified(boolean modified);

    /**
     * Narrows the return type of Object.clone, so callers get an AccessUser without a cast.
     */
    AccessUser clone();
}

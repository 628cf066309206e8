/*
 * Holds the state of a user authenticated by an external source and implements AccessUser with
 * mostly fixed answers: no superuser status, no role policy, no lifetime limit, and authorization
 * granted for any domain, resource and action. The checks that do vary depend on the assigned
 * GroupPolicy, whose reference name is looked up in the domain or ACL policy passed in. Login
 * modules and subclasses fill the user through the setters and a case-insensitive attribute map,
 * and writing an attribute marks the user modified. Equality rests on username, user type and
 * identity server name, and clone gives the copy its own attribute map, credential and cookie.
 */
package com.ralreza.auth;

import com.ralreza.annotation.NotSerialized;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.CertificateUtils;
import com.ralreza.server.security.access.AccessSessionUtil;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.AclPolicy;
import com.ralreza.server.security.access.DomainPolicy;
import com.ralreza.server.security.access.GroupPolicy;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.LocaleRegistry;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;

/**
 * The base class for users that come from an external source.
 */
public abstract class AuthUser
        implements AccessUser {

  /**
   * Shared system logger, protected so subclasses can write to it.
   */
  protected static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();

  /**
   * Group assigned by the login module; while it is null every group-based check below answers
   * false or null. Like the credential and cookie, it is marked not serialized.
   */
  @NotSerialized
  private GroupPolicy groupPolicy;

  /**
   * Required non-null by the two-argument constructor because equals, hashCode and toString all
   * call methods on it.
   */
  private String username;
  private String password;
  /**
   * Starts as an empty string rather than null.
   */
  private String activeDomainName = "";
  /**
   * Starts as the registry's root locale until the login flow sets one.
   */
  private Locale activeLocale = LocaleRegistry.ROOT_LOCALE;
  /**
   * Empty string means no address; setEmail stores either this or an address that passed
   * validation.
   */
  private String email = "";
  /**
   * Empty string means no alias; setDnAlias stores either this, the RFC 2253 form, or the
   * validated raw value.
   */
  private String dnAlias = "";
  @NotSerialized
  private Credential credential;
  /**
   * Keys are stored lower-cased. The map is created only by the two-argument constructor, so it
   * stays null after the no-argument one.
   */
  private Map<String, Object> attributes;
  @NotSerialized
  private Cookie cookie;
  /**
   * Set to true by setAttribute and cleared only through setModified.
   */
  private boolean modified;


  /**
   * No-argument constructor for subclasses; leaves the fields unset.
   */
  protected AuthUser() {}


  /**
   * Constructor.
   *
   * @param name The username
   * @param pass The raw password
   */
  protected AuthUser(String name, String pass) {
    // The null check comes first because equals, hashCode and toString would fail later on a null
    // username.
    if (name == null) {
      throw new NullPointerException("Username must not be null");
    }
    username = name;
    password = pass;
    // insertion-ordered attributes
    attributes = new LinkedHashMap<String, Object>();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getUsername() {
    return username;
  }

  /**
   * Sets the user's name.
   *
   * @param username The username
   */
  public void setUsername(String username) {
    this.username = username;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getPassword() {
    return password;
  }

  /**
   * Sets the user's password. For auth users with no password, the value may be null.
   *
   * @param password The password
   */
  public void setPassword(String password) {
    this.password = password;
  }

  /**
   * Normalized Password has no meaning in the context of this class, so this method just
   * returns the unaltered password.
   *
   * @return password unaltered.
   */
  @Override
  public String getNormalizedPassword() {
    return this.password;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final String getActiveDomainName() {
    return activeDomainName;
  }

  /**
   * Sets the external user's active domain name.
   *
   * @param name The domain the user is logging in to
   */
  @Override
  public final void setActiveDomainName(String name) {
    activeDomainName = name;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final Locale getActiveLocale() {
    return activeLocale;
  }

  /**
   * Sets the locale for this user.
   *
   * @param loc The locale
   */
  @Override
  public final void setActiveLocale(Locale loc) {
    activeLocale = loc;
  }

  /**
   * Returns true by default.
   *
   * @return true
   */
  @Override
  public boolean isValidForLogin() {
    return true;
  }

  /**
   * Returns true only if the user is an unrestricted superuser, or if the user's group has been
   * granted the given permission.
   *
   * @param permission The permission to check
   * @param dp         The domain policy holding the permissions
   * @return True if the user is allowed to modify the given permission in the context of the
   * active domain
   */
  @Override
  public boolean checkAdminPermission(int permission, DomainPolicy dp) {
    boolean canUpdate = false;
    // The unrestricted branch needs isSuperUser to be true, which this class never returns, so it
    // applies only to subclasses that override it; it also needs neither this user nor the domain
    // policy to restrict menus. Otherwise the group's entry decides: a user in group "ops" gets
    // the result of dp.getPermissions("ops").hasAccess(permission), and a user with no group gets
    // false.
    if (isSuperUser() && !isRestrictMenus() && !dp.isRestrictMenus()) {
      canUpdate = true;
    } else if (groupPolicy != null) {
      canUpdate = dp.getPermissions(groupPolicy.getReferenceName()).hasAccess(permission);
    }
    return canUpdate;
  }

  /**
   * Returns "true" if the user's group is granted access level 4 by the given resource policy.
   *
   * @param perms The permissions record for the resource policy
   * @return Whether this user has access to the named resource
   */
  @Override
  public boolean checkRuntimePermission(AclPolicy perms) {
    boolean hasAccess = false;
    if (groupPolicy != null) {
      // Level 4 is looked up in the ACL entry named after the user's group; with no group the
      // answer is false.
      hasAccess = perms.getPermissions(groupPolicy.getReferenceName()).hasAccess(4);
    }
    return hasAccess;
  }

  @Override
  public boolean isAuthorized(String domain, String resource, String action, ProcessState state) {
    // The process state is ignored; the three-argument form decides, and in this class it grants
    // every request.
    return isAuthorized(domain, resource, action);
  }

  @Override
  public boolean isAuthorized(String domain, String resource, String action) {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getActiveGroup(int i) {
    // The index is ignored: a user has at most one group, which is returned for any i, or null
    // when none is assigned.
    String result = null;
    if (groupPolicy != null) {
      result = groupPolicy.getReferenceName();
    }
    return result;
  }

  /**
   * Always returns false.
   *
   * @return false
   */
  @Override
  public boolean isSuperUser() {
    return false;
  }

  /**
   * Returns true if this User's group is the same group as the passed-in group.
   *
   * @param group Reference to a group
   * @return True only if this user is a member of the passed-in group
   */
  @Override
  public boolean isMember(GroupPolicy group) {
    boolean matches = false;
    if (groupPolicy != null) {
      // Delegates to GroupPolicy.equals, so an unassigned group always gives false.
      matches = groupPolicy.equals(group);
    }
    return matches;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMd5Password() {
    String pwDigest = null;
    // A null or empty password gives null instead of a digest of nothing; otherwise
    // AccessSessionUtil.plainDigest computes the value.
    if (!StringUtils.isEmpty((CharSequence) password)) {
      pwDigest = AccessSessionUtil.plainDigest(password);
    }
    return pwDigest;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getSha1Password() {
    String pwDigest = null;
    // Same rule as getMd5Password: null for a null or empty password, otherwise the digest from
    // AccessSessionUtil.sha1Digest.
    if (!StringUtils.isEmpty((CharSequence) password)) {
      pwDigest = AccessSessionUtil.sha1Digest(password);
    }
    return pwDigest;
  }

  /**
   * Sets the optional email address. Note that this is not necessarily the same as the user name;
   * although the form of the two should be recommended based on the implementation of the login
   * module.
   *
   * @param s The user's email address
   */
  @Override
  public void setEmail(String s)
          throws ValidationException {
    // Null and empty both store an empty string. Any other value must pass the address check; if
    // it fails, the field keeps its old value and a ValidationException carries the localized
    // message naming the rejected input.
    if (s == null || s.equals("")) {
      email = "";
    } else if (AddressValidator.isValidEmailAddress(s)) {
      email = s;
    } else {
      throw new ValidationException(
              ResourceBundleWrapper.LOGGING.getString("GENERIC_USER_INVALID_EMAIL", s));
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getEmail() {
    return email;
  }

  /**
   * Sets the optional alternate DN. Note that this is not necessarily the same as the user name;
   * although the form of the two should be recommended based on the implementation of the login
   * module. The value is validated and, where possible, converted to the RFC 2253 form.
   *
   * @param s The user's alternate DN
   */
  @Override
  public void setDnAlias(String s)
          throws ValidationException {
    // Null or empty clears the alias to an empty string without any validation.
    if (StringUtils.isEmpty((CharSequence) s)) {
      dnAlias = "";
    } else {
      // Validation runs before conversion and outside the try, so a failure propagates and leaves
      // dnAlias unchanged.
      CertificateUtils.validateLdapName(s);
      try {
        String login = CertificateUtils.rfc2253FromString(s);
        dnAlias = login;
      } catch (IllegalArgumentException ignore) {
        // A value that passed validation but cannot be turned into RFC 2253 form is kept exactly
        // as given.
        dnAlias = s;
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDnAlias() {
    return dnAlias;
  }

  /**
   * This method allows a store/population class to associate an attribute with this user.
   *
   * @param key   The key for some attribute that might be retrieved from some external store
   * @param value The associated value
   * @see #getAttribute(java.lang.String)
   */
  @Override
  public void setAttribute(String key, Object value) {
    if (key != null) {
      // Keys are lower-cased here and on every lookup, so "Mail" and "MAIL" address the same
      // entry; writing an existing key replaces the value but keeps its first insertion position.
      // A null key is dropped and does not set the modified flag.
      attributes.put(key.toLowerCase(), value);
      modified = true;
    }
  }

  /**
   * This method allows a store/population class to get an attribute associated with this user.
   *
   * @param key The key for some attribute that might be retrieved from some external store
   * @return The desired attribute, or null, if it is not defined
   * @see #setAttribute(java.lang.String, Object)
   */
  @Override
  public Object getAttribute(String key) {
    String lcAttr = null;
    if (key != null) {
      lcAttr = key.toLowerCase();
    }
    // A null key becomes a lookup of null, which finds nothing because setAttribute never stores a
    // null key.
    return attributes.get(lcAttr);
  }

  /**
   * Every external user may have associated attributes that the login module for the specific
   * external user type uses to determine what role, roles, etc. should be assigned to the user.
   * This method returns a set of all keys in the attribute bindings for this user.
   *
   * @return A set of all keys in the attribute bindings.
   */
  @Override
  public Set<String> getAttributeNames() {
    // The null check covers users built with the no-argument constructor; otherwise the map's own
    // key view is returned, in insertion order.
    return attributes == null ? Collections.emptySet() : attributes.keySet();
  }

  /**
   * Any authorized user may have an associated cookie that came in with their credentials. If so,
   * this stores it so it may be used or cleared if necessary.
   *
   * @return The cookie
   */
  @Override
  public Cookie getCookie() {
    return cookie;
  }

  /**
   * Sets this cookie.
   *
   * @param c The cookie.
   */
  public void setCookie(Cookie c) {
    cookie = c;
  }

  /**
   * Returns informartion on how long a user should live, regardless of inactivity time. Zero or
   * negative means that the user is only subject to timeout according to inactivity time. The
   * default state of an AuthUser is "no limit", but subclasses may override this.
   *
   * @return The timeout period in milliseconds
   */
  @Override
  public long getTimeout() {
    // -1 means no absolute lifetime, so only the inactivity timeout applies.
    return -1;
  }

  /**
   * This can be extended to perform any cleanup tasks when the user ends his session voluntarily.
   */
  @Override
  public void logout(ProcessState state) {}

  /**
   * Gives the LoginModule that generated this user a handle to the credential that was used to
   * authenticate the client.
   *
   * @return The credential
   */
  @Override
  public Credential getCredential() {
    return credential;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setAuthCredential(Credential c) {
    credential = c;
  }

  /**
   * Used by the login module to assign a group to this user.
   *
   * @param gp The group policy
   */
  public void setGroupPolicy(GroupPolicy gp) {
    groupPolicy = gp;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public GroupPolicy getGroupPolicy() {
    return groupPolicy;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getAdminResource() {
    return "";
  }

  @Override
  public boolean isRestrictMenus() {
    return false;
  }

  /**
   * AuthUsers have no role policies, so this always returns null.
   */
  @Override
  public String getRolePolicyReferenceName() {
    return null;
  }

  /**
   * Users are equal if they have the same name, user type and identity server name.
   *
   * @param o Identifies a user
   * @return Are they the same user?
   */
  @Override
  public boolean equals(Object o) {
    boolean result = false;
    if (o instanceof AuthUser) {
      AuthUser rhs = (AuthUser) o;
      // Usernames and identity server names are compared with equals and the user types with ==;
      // any object that is not an AuthUser, including null, gives false.
      result = rhs.getUsername().equals(this.getUsername())
               && rhs.getUserType() == this.getUserType()
               && rhs.getIdentityServerName().equals(this.getIdentityServerName());
    }
    return result;
  }

  /**
   * Hashcode on username.
   *
   * @return Hashcode generated from the username
   */
  @Override
  public int hashCode() {
    // Uses only the username, which stays consistent with equals because equal users always share
    // a username.
    return this.getUsername().hashCode();
  }

  /**
   * Returns a string representation of this object
   *
   * @return This object's string value
   */
  @Override
  public String toString() {
    return this.getUsername();
  }

  /**
   * Checks to see if a key is in the store
   *
   * @param key The key for some attribute that might be retrieved from some external store
   * @return true if the attribute exists, false otherwise
   * @see #getAttribute(java.lang.String)
   */
  public boolean hasAttribute(String key) {
    // Lower-cases the key the same way as getAttribute, so the two agree on which keys exist.
    return attributes.containsKey(key == null ? null : key.toLowerCase());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public AuthUser clone() {
    AuthUser copy;
    try {
      // super.clone copies every field shallowly; the steps below replace the mutable ones, while
      // the group policy, locale and strings stay shared.
      copy = (AuthUser) super.clone();
      if (attributes != null) {
        // The copy gets its own map, so adding or removing attributes on either object leaves the
        // other unchanged.
        copy.attributes = new HashMap<String, Object>(this.attributes);
        // the attribute values themselves are shared, not cloned
      }
      if (credential != null) {
        // Credential.copy decides how deep the credential copy goes.
        copy.credential = credential.copy();
      }
      if (cookie != null) {
        // Cookie.clone gives the copy its own cookie, so changing its value or age leaves the
        // original's cookie unchanged.
        copy.cookie = (Cookie) cookie.clone();
      }
    } catch (CloneNotSupportedException ex) {
      // Turns the checked exception into an unchecked one, keeping only its message.
      throw new UnsupportedOperationException(ex.getMessage());
    }
    return copy;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean needsPasswordChange() {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isModified() {
    return modified;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setModified(boolean modified) {
    this.modified = modified;
  }

}

/*
 * Represents a directory user bound to one LDAP policy. The constructor records the policy's
 * reference name and assigns the group that LdapManager keeps for it, and that name later answers
 * getIdentityServerName. Invalid email and DN values from the directory are tolerated, and the
 * certificate is only held for getUserCertificate.
 */
package com.ralreza.auth.ldap;

import com.ralreza.auth.AuthUser;
import com.ralreza.server.ValidationException;
import com.ralreza.server.security.ProtectedString;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.security.cert.X509Certificate;

/**
 * A user found in or authenticated by the directory of an LDAP policy.
 */
public class LdapUser
        extends AuthUser {

  /**
   * The user type code of LDAP users.
   */
  public static final int USER_TYPE = 1;

  /**
   * Captured once at construction as the policy's reference name at that moment.
   */
  private final String ldapPolicyName;
  private X509Certificate certificate;

  /**
   * Creates a user of a policy; the user is given the policy's group.
   *
   * @param name   The user name
   * @param pass   The password, empty when the user was found and not authenticated
   * @param policy The LDAP policy
   */
  public LdapUser(String name, String pass, LdapPolicy policy) {
    super(name, pass);
    ldapPolicyName = policy.getReferenceName();
    // The group is fetched here and not on demand, so LdapManager's singleton must be ready when a
    // user is created.
    setGroupPolicy(LdapManager.getInstance().getLdapGroup(ldapPolicyName));
  }

  /**
   * Returns an attribute read from the directory.
   *
   * @param key       The attribute name
   * @param unprotect true to hand a protected value out as plain text
   * @return the value, or null if the user has no such attribute
   */
  public Object getAttribute(String key, boolean unprotect) {
    Object value = getAttribute(key);
    // The plain text is returned only when asked for and only for ProtectedString values; every
    // other value passes through as stored.
    if (unprotect && value instanceof ProtectedString) {
      value = ((ProtectedString) value).getValue();
    }
    return value;
  }

  /**
   * Sets the certificate read from the directory.
   *
   * @param certificate the certificate, or null
   */
  public void setCertificate(X509Certificate certificate) {
    this.certificate = certificate;
  }

  /**
   * Sets the email address read from the directory. A value that is no valid address is not
   * assigned to the user.
   *
   * @param s the email address, or null
   */
  @Override
  public void setEmail(String s) {
    try {
      // An invalid address throws ValidationException, which is logged at finer level and not
      // passed on, so a bad directory entry does not fail the caller.
      super.setEmail(s);
    } catch (ValidationException e) {
      LOGGER.finer("Directory email address not assigned", e);
    }
  }

  /**
   * Sets the DN read from the directory. A value that is no valid DN is not assigned to the user.
   *
   * @param s the DN, or null
   */
  @Override
  public void setDnAlias(String s) {
    try {
      // An invalid DN is handled the same way as an invalid email address.
      super.setDnAlias(s);
    } catch (ValidationException e) {
      LOGGER.finer("Directory DN not assigned", e);
    }
  }

  @Override
  public X509Certificate getUserCertificate() {
    return certificate;
  }

  @Override
  public String getSigningKey() {
    return "";
  }

  @Override
  public String getUserTypeDisplay() {
    return ResourceBundleWrapper.LOGGING.getString("USER_POLICY_LDAP");
  }

  @Override
  public int getUserType() {
    return USER_TYPE;
  }

  @Override
  public String getIdentityServerName() {
    return ldapPolicyName;
  }
}

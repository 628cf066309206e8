/*
 * Represents a user accepted by a REST auth policy's server. setLoginName and setLoginPassword
 * overwrite the inherited name and password. setPolicy links the policy and assigns the group
 * RestAuthManager holds under its reference name, and setCertificate stores an optional
 * certificate. The linked policy also supplies the identity server name.
 */
package com.ralreza.auth.rest;

import com.ralreza.auth.AuthUser;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.security.cert.X509Certificate;

/**
 * A user that the REST server of a REST auth policy accepted, kept in the caches of the
 * RestAuthLoginModule.
 */
public class RestCacheEntry
        extends AuthUser {

  /**
   * The user type code of REST auth users.
   */
  public static final int USER_TYPE = 11;

  /**
   * Null until setPolicy is called; getIdentityServerName checks for that.
   */
  private RestAuthPolicy policy;
  private X509Certificate certificate;

  /**
   * Constructor.
   *
   * @param name The user name
   * @param pass The password
   */
  public RestCacheEntry(String name, String pass) {
    super(name, pass);
  }

  /**
   * Sets the name the user logged in with.
   *
   * @param loginName the login name
   */
  public void setLoginName(String loginName) {
    // Overwrites the name given to the constructor.
    setUsername(loginName);
  }

  /**
   * Sets the password the user logged in with.
   *
   * @param loginPassword the password
   */
  public void setLoginPassword(String loginPassword) {
    // Overwrites the password given to the constructor.
    setPassword(loginPassword);
  }

  public RestAuthPolicy getPolicy() {
    return policy;
  }

  /**
   * Ties the entry to its policy and gives the user the policy's group.
   *
   * @param policy the REST auth policy
   */
  public void setPolicy(RestAuthPolicy policy) {
    this.policy = policy;
    // The policy must be non-null, because its reference name is read to look up the group.
    setGroupPolicy(RestAuthManager.getInstance().getRestAuthGroup(policy.getReferenceName()));
  }

  public void setCertificate(X509Certificate certificate) {
    this.certificate = certificate;
  }

  @Override
  public X509Certificate getUserCertificate() {
    // Null until setCertificate is called.
    return certificate;
  }

  @Override
  public String getSigningKey() {
    return "";
  }

  @Override
  public String getUserTypeDisplay() {
    return ResourceBundleWrapper.LOGGING.getString("USER_POLICY_REST_AUTH");
  }

  @Override
  public int getUserType() {
    return USER_TYPE;
  }

  @Override
  public String getIdentityServerName() {
    // Returns an empty string rather than null while no policy is set.
    return policy == null ? "" : policy.getReferenceName();
  }
}

/*
 * User authenticated by a custom auth policy's request process. Its identity server name comes
 * from the custom auth group it is placed in. A certificate is attached only when one was used.
 */
package com.ralreza.auth.custom;

import com.ralreza.auth.AuthUser;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.security.cert.X509Certificate;

/**
 * A user authenticated by the request process of a custom auth policy.
 */
public class CustomAuthUser
        extends AuthUser {

  /**
   * The user type code of custom auth users.
   */
  public static final int USER_TYPE = 12;

  /**
   * Null unless setCertificate is called, so getUserCertificate may return null.
   */
  private X509Certificate certificate;

  /**
   * Constructor.
   *
   * @param name The user name
   * @param pass The password
   */
  public CustomAuthUser(String name, String pass) {
    super(name, pass);
  }

  /**
   * Sets the certificate the user authenticated with.
   *
   * @param certificate the certificate
   */
  public void setCertificate(X509Certificate certificate) {
    this.certificate = certificate;
  }

  @Override
  public X509Certificate getUserCertificate() {
    return certificate;
  }

  @Override
  public String getSigningKey() {
    // Custom auth users have no signing key of their own.
    return "";
  }

  @Override
  public String getUserTypeDisplay() {
    return ResourceBundleWrapper.LOGGING.getString("USER_POLICY_CUSTOM_AUTH");
  }

  @Override
  public int getUserType() {
    // Always 12 for this class (see USER_TYPE).
    return USER_TYPE;
  }

  @Override
  public String getIdentityServerName() {
    // The group's policy reference name stands in for an identity server. Any other group, or
    // none, gives "".
    return (getGroupPolicy() instanceof CustomAuthGroup)
           ? ((CustomAuthGroup) getGroupPolicy()).getCustomAuthReferenceName()
           : "";
  }
}

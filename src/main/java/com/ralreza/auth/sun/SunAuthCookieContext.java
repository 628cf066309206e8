package com.ralreza.auth.sun;

import com.ralreza.auth.AuthUser;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.security.cert.X509Certificate;

/**
 * A user whose Sun Access Manager session a SunAuth policy confirmed. Its cookie carries the
 * SSO token ID of the session.
 */
public class SunAuthCookieContext
        extends AuthUser {

  /**
   * The user type code of SunAuth users.
   */
  public static final int USER_TYPE = 7;

  private final SunAuthPolicy policy;

  /**
   * Creates a user of a policy; the user is given the policy's group.
   *
   * @param name   The user name, empty for a cookie login
   * @param pass   The password, empty for a cookie login
   * @param policy The SunAuth policy
   */
  public SunAuthCookieContext(String name, String pass, SunAuthPolicy policy) {
    super(name, pass);
    this.policy = policy;
    setGroupPolicy(SunAuthManager.getInstance().getSunAuthGroup(policy.getReferenceName()));
  }

  public SunAuthPolicy getPolicy() {
    return policy;
  }

  /**
   * Ends the Sun session of the user when the user logs out.
   *
   * @param state the state of the request
   */
  @Override
  public void logout(ProcessState state) {
    SunAuthManager.getInstance().hasValidCookie(this);
  }

  /**
   * These users log in without a certificate.
   *
   * @return null
   */
  @Override
  public X509Certificate getUserCertificate() {
    return null;
  }

  @Override
  public String getSigningKey() {
    return "";
  }

  @Override
  public String getUserTypeDisplay() {
    return ResourceBundleWrapper.LOGGING.getString("USER_POLICY_SUN_AUTH");
  }

  @Override
  public int getUserType() {
    return USER_TYPE;
  }

  @Override
  public String getIdentityServerName() {
    return policy.getReferenceName();
  }
}

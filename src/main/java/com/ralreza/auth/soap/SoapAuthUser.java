/*
 * User authenticated through a SOAP auth policy, whose group and identity server name both come
 * from the policy attached later by setPolicy. Its creation time is fixed at construction and
 * combined with the max age of the cookie held by AuthUser to decide expiry. logout signs out
 * through SoapAuthenticator only once a policy is attached.
 */
package com.ralreza.auth.soap;

import com.ralreza.auth.AuthUser;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.security.cert.X509Certificate;

import javax.servlet.http.Cookie;

/**
 * A user whose SAML assertion the WS-Trust server of a SOAP auth policy issued.
 */
public class SoapAuthUser
        extends AuthUser {

  /**
   * The user type code of SOAP auth users.
   */
  public static final int USER_TYPE = 6;

  /**
   * Set once when the object is built; isExpired measures elapsed time from here, not from when
   * the cookie was issued.
   */
  private final long createTime = System.currentTimeMillis();
  private SoapAuthPolicy policy;
  private X509Certificate certificate;

  /**
   * Constructor.
   *
   * @param name The user name
   * @param pass The password
   */
  public SoapAuthUser(String name, String pass) {
    // Unlike AuthSession, the name goes to AuthUser unchanged, null included.
    super(name, pass);
  }

  /**
   * Returns the policy the user authenticated with.
   *
   * @return the policy, or null before the authentication finished
   */
  public SoapAuthPolicy getPolicy() {
    return policy;
  }

  /**
   * Ties the user to its policy and gives it the policy's group.
   *
   * @param policy the SOAP auth policy
   */
  public void setPolicy(SoapAuthPolicy policy) {
    this.policy = policy;
    // The field is assigned before the lookup, so a null policy throws here with the field already
    // null; the group is fetched from SoapAuthManager by the policy's reference name.
    setGroupPolicy(SoapAuthManager.getInstance().getSoapAuthGroup(policy.getReferenceName()));
  }

  /**
   * Tells whether the session cookie the WS-Trust server gave the user has run out.
   *
   * @return true once the cookie's maximum age has passed
   */
  public boolean isExpired() {
    Cookie cookie = getCookie();
    // A negative max age never expires here, and 0 expires at once since elapsed time is never
    // below 0. With max age 600, a user created at time t expires from t + 600,000 ms; the 1000L
    // literal keeps the product long.
    return cookie != null && cookie.getMaxAge() >= 0
           && System.currentTimeMillis() - createTime >= cookie.getMaxAge() * 1000L;
  }

  public void setCertificate(X509Certificate certificate) {
    this.certificate = certificate;
  }

  @Override
  public X509Certificate getUserCertificate() {
    return certificate;
  }

  /**
   * Signs the user out of the WS-Trust server when the session ends.
   *
   * @param state the state of the request
   */
  @Override
  public void logout(ProcessState state) {
    // With no policy the authentication never finished, so no sign-out call is made.
    if (policy != null) {
      SoapAuthenticator.signOut(this, state);
    }
  }

  @Override
  public String getSigningKey() {
    return "";
  }

  @Override
  public String getUserTypeDisplay() {
    return ResourceBundleWrapper.LOGGING.getString("USER_POLICY_SOAP_AUTH");
  }

  @Override
  public int getUserType() {
    return USER_TYPE;
  }

  @Override
  public String getIdentityServerName() {
    // An empty name is reported while no policy is attached.
    return policy == null ? "" : policy.getReferenceName();
  }
}

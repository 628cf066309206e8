/*
 * Represents a user authenticated through an OAM policy. setPolicy records the policy's reference
 * name and takes the group that OAMManager holds under that name. addCookie collects the session
 * cookies, and the first one added replaces the inherited cookie. setCertificate stores an
 * optional client certificate. The stored policy name also serves as the identity server name.
 */
package com.ralreza.auth.oam;

import com.ralreza.auth.AuthUser;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;

/**
 * A user whose session the Oracle Access Manager server of an OAM policy confirmed.
 */
public class OAMUser
        extends AuthUser {

  /**
   * The user type code of OAM users.
   */
  public static final int USER_TYPE = 8;

  /**
   * Kept in insertion order so that index 0 is the cookie getCookie returns; nothing here removes
   * entries.
   */
  private final List<Cookie> cookies = new ArrayList<>();
  /**
   * Empty until setPolicy runs, so getIdentityServerName returns an empty string for a user not
   * yet tied to a policy.
   */
  private String oamPolicyName = "";
  private X509Certificate certificate;

  /**
   * Creates a user whose name is set from the OAM session.
   */
  public OAMUser() {
    // Starts with an empty name and a null password.
    super("", null);
  }

  /**
   * Ties the user to the policy it logged in with and gives it the policy's group.
   *
   * @param policy the OAM policy
   */
  public void setPolicy(OAMPolicy policy) {
    oamPolicyName = policy.getReferenceName();
    // The group is looked up by the reference name stored just above, so the name and group set
    // here come from the same policy.
    setGroupPolicy(OAMManager.getInstance().getOAMGroup(oamPolicyName));
  }

  /**
   * Adds a cookie of the OAM session, handed back to the client; the first one added is the
   * user's cookie.
   *
   * @param cookie the cookie
   */
  public void addCookie(Cookie cookie) {
    cookies.add(cookie);
  }

  @Override
  public Cookie getCookie() {
    // Falls back to the inherited cookie only while no cookie has been added; for example, after
    // adding cookies A and then B, A is returned.
    return cookies.isEmpty() ? super.getCookie() : cookies.get(0);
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
    return ResourceBundleWrapper.LOGGING.getString("USER_POLICY_OAM");
  }

  @Override
  public int getUserType() {
    return USER_TYPE;
  }

  @Override
  public String getIdentityServerName() {
    return oamPolicyName;
  }
}

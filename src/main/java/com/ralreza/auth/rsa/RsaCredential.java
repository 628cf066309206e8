/*
 * Represents a user accepted, or still being checked, by an RSA policy. The constructor records
 * the policy's reference name, which is also the identity server name, and assigns the group
 * RsaAuthManager holds under that name.
 */
package com.ralreza.auth.rsa;

import com.ralreza.auth.AuthUser;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.security.cert.X509Certificate;

/**
 * A user whose SecurID passcode the Authentication Manager of an RSA policy accepted, or is
 * still checking (the next tokencode or a new PIN is due).
 */
public class RsaCredential
        extends AuthUser {

  /**
   * The user type code of RSA users.
   */
  public static final int USER_TYPE = 13;

  /**
   * Final, so a credential stays tied to the policy it was built with.
   */
  private final String rsaPolicyName;

  /**
   * Creates a user of a policy; the user is given the policy's group.
   *
   * @param name   The user name
   * @param pass   The password, null as the passcode is not kept
   * @param policy The RSA policy
   */
  public RsaCredential(String name, String pass, RsaPolicy policy) {
    super(name, pass);
    // The policy must be non-null; its reference name is read first and then used for the group
    // lookup.
    rsaPolicyName = policy.getReferenceName();
    setGroupPolicy(RsaAuthManager.getInstance().getRsaGroup(rsaPolicyName));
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
    // An empty signing key, as the other user types shown here also return.
    return "";
  }

  @Override
  public String getUserTypeDisplay() {
    return ResourceBundleWrapper.LOGGING.getString("USER_POLICY_RSA");
  }

  @Override
  public int getUserType() {
    return USER_TYPE;
  }

  @Override
  public String getIdentityServerName() {
    return rsaPolicyName;
  }
}

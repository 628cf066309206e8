package com.ralreza.auth.tivoli;

import com.ralreza.auth.AuthUser;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.security.cert.X509Certificate;

import java.util.List;
import java.util.Map;

/**
 * A user whose request the WebSEAL server of a Tivoli policy let through.
 */
public class TivoliUser
        extends AuthUser {

  /**
   * The user type code of Tivoli users.
   */
  public static final int USER_TYPE = 9;

  private final String secret;
  private final String tivoliPolicyName;

  /**
   * Creates a user of a policy; the user is given the policy's group.
   *
   * @param name   The user name
   * @param pass   The password, empty for a cookie login
   * @param secret The secret of the credential the user logged in with
   * @param policy The Tivoli policy
   */
  public TivoliUser(String name, String pass, String secret, TivoliPolicy policy) {
    super(name, pass);
    this.secret = secret;
    tivoliPolicyName = policy.getReferenceName();
    setGroupPolicy(TivoliManager.getInstance().getTivoliGroup(tivoliPolicyName));
  }

  /**
   * Returns the secret of the credential the user logged in with.
   *
   * @return the secret, or null
   */
  public String getSecret() {
    return secret;
  }

  /**
   * Keeps the response headers of the WebSEAL server as attributes of the user, one attribute
   * per header: a String for one value, a String[] for several. The status line (the entry with
   * no name) is left out.
   *
   * @param headerFields the response headers
   */
  public void setHeaderFields(Map<String, List<String>> headerFields) {
    for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
      List<String> values = entry.getValue();
      if (entry.getKey() != null && values != null && !values.isEmpty()) {
        setAttribute(entry.getKey(), values.size() == 1 ? values.get(0) : values.toArray(new String[0]));
      }
    }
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
    return ResourceBundleWrapper.LOGGING.getString("USER_POLICY_TIVOLI");
  }

  @Override
  public int getUserType() {
    return USER_TYPE;
  }

  @Override
  public String getIdentityServerName() {
    return tivoliPolicyName;
  }
}

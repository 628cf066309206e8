/*
 * User taken straight from a credential rather than looked up in an identity server. It keeps any
 * client certificate and runtime session it came with. An optional SHA-1 secret can replace the
 * password digest, and the user reports fixed external type values.
 */
package com.ralreza.auth;

import com.ralreza.server.security.CertificateUtils;
import com.ralreza.server.security.access.RuntimeSession;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.security.cert.X509Certificate;

/**
 * A user whose identity was taken from the request (a user name token, a certificate, a static
 * remote login) without being matched to a user of an identity server.
 */
public class ExternalUser
        extends AuthUser {

  /**
   * The user type code of users that belong to no identity server.
   */
  public static final int USER_TYPE = 5;

  /**
   * Set only by the certificate constructor; null for users built from a name.
   */
  private X509Certificate certificate;
  /**
   * Stored by bindSession and not read within this class.
   */
  private RuntimeSession session;
  /**
   * When set, takes precedence over the digest of the password.
   */
  private String secret;

  /**
   * Creates a user whose name and password are set later.
   */
  public ExternalUser() {
    // The name is "" and the password is null until they are set later.
    this("", null);
  }

  /**
   * Creates a user with a name and no password.
   *
   * @param name The user name
   */
  public ExternalUser(String name) {
    this(name, null);
  }

  /**
   * Creates a user with a name and password.
   *
   * @param name The user name
   * @param pass The password
   */
  public ExternalUser(String name, String pass) {
    super(name, pass);
  }

  /**
   * Creates the user identified by a client certificate; the user name is the subject DN.
   *
   * @param cert The certificate
   */
  public ExternalUser(X509Certificate cert) {
    // The user name is the subject DN in RFC 2253 form, the same value CertificateCredential uses
    // for its user name.
    this(CertificateUtils.getSubjectRfc2253(cert), null);
    certificate = cert;
  }

  /**
   * Binds this user to the runtime session it was restored into or stored from.
   *
   * @param session the session
   */
  public void bindSession(RuntimeSession session) {
    this.session = session;
  }

  /**
   * Sets the SHA-1 digest of the user's password, for a user known by the digest alone.
   *
   * @param secret the hex SHA-1 digest
   */
  public void setSecret(String secret) {
    this.secret = secret;
  }

  /**
   * Returns the digest set with {@link #setSecret(String)}, else the digest of the password.
   *
   * @return the SHA-1 digest, or null when neither is known
   */
  @Override
  public String getSha1Password() {
    // The digest set with setSecret wins. Otherwise the digest comes from AuthUser's password
    // handling, which covers users that have a password.
    return (secret != null) ? secret : super.getSha1Password();
  }

  /**
   * These users have no signing key of their own.
   *
   * @return an empty string
   */
  @Override
  public String getSigningKey() {
    return "";
  }

  @Override
  public X509Certificate getUserCertificate() {
    return certificate;
  }

  @Override
  public String getUserTypeDisplay() {
    return ResourceBundleWrapper.LOGGING.getString("AUTH_USER_TYPE_EXTERNAL");
  }

  @Override
  public int getUserType() {
    // Always 5 for this class (see USER_TYPE).
    return USER_TYPE;
  }

  /**
   * These users belong to no identity server.
   *
   * @return an empty string
   */
  @Override
  public String getIdentityServerName() {
    return "";
  }
}

/*
 * Credential that identifies its user by a distinguished name alone, with no secret.
 */
package com.ralreza.auth;

/**
 * An RFC 2253 distinguished name that identifies the user.
 */
public class DnCredential
        extends AbstractCredential {

  /**
   * Constructor.
   *
   * @param tokenFile The credential's token file location
   * @param dn        The distinguished name
   */
  public DnCredential(String tokenFile, String dn) {
    // The DN is stored as the user name. The resource "" makes this a runtime credential, not an
    // administrative one.
    super(tokenFile, dn, null, "");
  }

  /**
   * Returns the distinguished name.
   *
   * @return the DN
   */
  public String getDn() {
    // Reads the user name, so setUsername also changes the value returned here.
    return getUsername();
  }

  @Override
  public Credential.Type getType() {
    return Credential.Type.DN_AUTH;
  }
}

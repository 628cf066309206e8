/*
 * Credential that identifies its user by an email address alone, with no secret.
 */
package com.ralreza.auth;

/**
 * An email address that identifies the user.
 */
public class EmailCredential
        extends AbstractCredential {

  /**
   * Constructor.
   *
   * @param tokenFile The credential's token file location
   * @param email     The email address
   */
  public EmailCredential(String tokenFile, String email) {
    // The address is stored as the user name. The resource "" makes this a runtime credential.
    super(tokenFile, email, null, "");
  }

  /**
   * Returns the email address.
   *
   * @return the email address
   */
  public String getEmail() {
    // Reads the user name, so setUsername also changes the value returned here.
    return getUsername();
  }

  @Override
  public Credential.Type getType() {
    return Credential.Type.EMAIL_AUTH;
  }
}

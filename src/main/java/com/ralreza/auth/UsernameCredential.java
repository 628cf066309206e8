/*
 * Credential with a user name only, for an identity established elsewhere.
 */
package com.ralreza.auth;

/**
 * A user name alone, without a password (the identity was established elsewhere).
 */
public class UsernameCredential
        extends AbstractCredential {

  /**
   * Constructor.
   *
   * @param tokenFile The credential's token file location
   * @param username  The user name
   */
  public UsernameCredential(String tokenFile, String username) {
    // No host is given, and the resource "" makes this a runtime credential.
    super(tokenFile, username, null, "");
  }

  @Override
  public Credential.Type getType() {
    return Credential.Type.USERNAME_AUTH;
  }
}

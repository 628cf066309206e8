/*
 * Credential holding a user name and the hex SHA-1 digest of the password, not the password
 * itself.
 */
package com.ralreza.auth;

/**
 * A user name with the hex SHA-1 digest of the user's password.
 */
public class Sha1Credential
        extends AbstractCredential {

  private final String sha1Digest;

  /**
   * Constructor.
   *
   * @param tokenFile  The credential's token file location
   * @param username   The user name
   * @param sha1Digest The SHA-1 digest of the password
   */
  public Sha1Credential(String tokenFile, String username, String sha1Digest) {
    // The resource "" makes this a runtime credential; the client host is null.
    super(tokenFile, username, null, "");
    this.sha1Digest = sha1Digest;
  }

  /**
   * Returns the SHA-1 digest of the password.
   *
   * @return the digest
   */
  public String getSha1Digest() {
    return sha1Digest;
  }

  /**
   * The secret of this credential is the digest of the password.
   *
   * @return the digest
   */
  @Override
  public String getSecret() {
    // The digest replaces the password as the secret. The password is never set by this class and
    // stays null unless setPassword is called.
    return sha1Digest;
  }

  @Override
  public Credential.Type getType() {
    return Credential.Type.SHA1_AUTH;
  }
}

/*
 * Credential holding a user name together with the public key the client authenticated with over
 * SSH.
 */
package com.ralreza.auth;

import com.maverick.ssh.components.SshPublicKey;

/**
 * A user name with the public key the client authenticated with over SSH.
 */
public class SshKeyCredential
        extends AbstractCredential {

  private final SshPublicKey publicKey;

  /**
   * Constructor.
   *
   * @param tokenFile  The credential's token file location
   * @param username   The user name
   * @param publicKey  The client's public key
   * @param clientHost The address of the client
   */
  public SshKeyCredential(String tokenFile, String username, SshPublicKey publicKey, String clientHost) {
    // The resource "" makes this a runtime credential, even though the client host is known.
    super(tokenFile, username, clientHost, "");
    this.publicKey = publicKey;
  }

  public SshPublicKey getPublicKey() {
    return publicKey;
  }

  @Override
  public Credential.Type getType() {
    return Credential.Type.SSH_PUBLIC_KEY_AUTH;
  }
}

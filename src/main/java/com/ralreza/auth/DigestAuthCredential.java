/*
 * Credential holding a parsed HTTP digest authorization header. The header is kept so that a
 * stored password can be checked against the client's response.
 */
package com.ralreza.auth;

import com.ralreza.server.listener.http.DigestCredentials;

/**
 * The answer of an HTTP digest authentication handshake.
 */
public class DigestAuthCredential
        extends AbstractCredential {

  private final DigestCredentials digest;

  /**
   * Constructor.
   *
   * @param tokenFile The credential's token file location
   * @param digest    The parsed digest authorization header
   */
  public DigestAuthCredential(String tokenFile, DigestCredentials digest) {
    // The user name and the resource come from the header. If getUri returns null, the credential
    // becomes administrative; the client host is left null and read back as "".
    super(tokenFile, digest.getUsername(), null, digest.getUri());
    this.digest = digest;
  }

  /**
   * Checks the client's digest response against the given password.
   *
   * @param password the user's password
   * @return true if the response was computed from that password
   */
  public boolean verifyPassword(String password) {
    String response = digest.getResponse();
    // The digest is recomputed from the given password and compared with the client's response. A
    // missing response always fails.
    return response != null && response.equals(digest.computeResponse(password));
  }

  @Override
  public Credential.Type getType() {
    return Credential.Type.DIGEST_AUTH;
  }
}

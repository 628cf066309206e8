/*
 * Credential built from a user name and a password. The five-argument constructor gives a runtime
 * credential; the four-argument one gives an administrative login.
 */
package com.ralreza.auth;

/**
 * A user name and password, as given by basic authentication, a login form or a user name
 * token.
 */
public class LoginCredentials
        extends AbstractCredential {

  /**
   * Creates the credentials of an administrative login.
   *
   * @param tokenFile  The credential's token file location
   * @param username   The user name
   * @param password   The password
   * @param clientHost The address of the client
   */
  public LoginCredentials(String tokenFile, String username, String password, String clientHost) {
    // Passes a null resource, which makes the credential administrative.
    this(tokenFile, username, password, clientHost, null);
  }

  /**
   * Creates the credentials of a runtime request.
   *
   * @param tokenFile  The credential's token file location
   * @param username   The user name
   * @param password   The password
   * @param clientHost The address of the client
   * @param resource   The requested resource
   */
  public LoginCredentials(String tokenFile, String username, String password, String clientHost,
                          String resource) {
    // The superclass constructor takes no password, so the password is set through the setter
    // afterwards.
    super(tokenFile, username, clientHost, resource);
    // getSecret returns this password, since this class does not override it.
    setPassword(password);
  }

  @Override
  public Credential.Type getType() {
    return Credential.Type.BASIC_AUTH;
  }
}

/*
 * Base class of every credential type. It holds the fields that all of them share and derives the
 * admin flag from the constructor's resource argument. Login code fills the user name, password,
 * ACL policy, matched user and domain policy through the setters after construction. Subclasses
 * add their own proof of identity and report their type. getDescription and toString build on the
 * type and on getDnAlias, so overriding the alias changes both.
 */
package com.ralreza.auth;

import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.DomainPolicy;

/**
 * The state shared by every credential: where it came from (token file, client host and
 * requested resource), the ACL policy it is checked against and the user it was matched to.
 * A credential built without a requested resource comes from an administrative login.
 */
public abstract class AbstractCredential
        implements Credential {

  private final String tokenFile;
  private final String clientHost;
  private final String resource;
  private final boolean admin;
  private String username;
  private String password;
  private String aclPolicy;
  private AccessUser user;
  private DomainPolicy domainPolicy;

  /**
   * Constructor.
   *
   * @param tokenFile  The credential's token file location
   * @param username   The user name carried by the credential
   * @param clientHost The address of the client, or null
   * @param resource   The requested resource; null for an administrative login
   */
  protected AbstractCredential(String tokenFile, String username, String clientHost, String resource) {
    // The user name may be null here; CookieCredential and KerberosCredential pass null and leave
    // it to be set later through setUsername.
    this.tokenFile = tokenFile;
    this.username = username;
    this.clientHost = clientHost;
    // A null resource is stored as an empty string, so getResource never returns null.
    this.resource = (resource == null) ? "" : resource;
    // Only a null resource makes the credential administrative. Subclasses that pass ""
    // (DnCredential, EmailCredential and others) are runtime credentials, even though getResource
    // returns "" for both kinds.
    this.admin = (resource == null);
  }

  @Override
  public String getTokenFile() {
    return tokenFile;
  }

  /**
   * Returns the address of the client that presented this credential.
   *
   * @return the client address, or an empty string
   */
  public String getClientHost() {
    // The host is stored as given, possibly null, and normalised only on read.
    return (clientHost == null) ? "" : clientHost;
  }

  /**
   * Returns the resource (request path) the client asked for.
   *
   * @return the resource, or an empty string for an administrative login
   */
  public String getResource() {
    return resource;
  }

  /**
   * Tells whether this credential comes from an administrative login rather than from a
   * runtime request.
   *
   * @return true for an administrative login
   */
  public boolean isAdmin() {
    return admin;
  }

  @Override
  public String getAclPolicy() {
    return aclPolicy;
  }

  @Override
  public void setAclPolicy(String aclPolicy) {
    this.aclPolicy = aclPolicy;
  }

  @Override
  public AccessUser getUser() {
    return user;
  }

  @Override
  public void setUser(AccessUser u) {
    user = u;
  }

  @Override
  public String getUsername() {
    return username;
  }

  @Override
  public void setUsername(String username) {
    this.username = username;
  }

  @Override
  public String getPassword() {
    return password;
  }

  @Override
  public void setPassword(String password) {
    this.password = password;
  }

  /**
   * Returns the secret the credential proves its user with; the password unless a subclass
   * carries another proof.
   *
   * @return the secret, or null when the credential carries none
   */
  public String getSecret() {
    return getPassword();
  }

  @Override
  public DomainPolicy getDomainPolicy() {
    return domainPolicy;
  }

  @Override
  public void setDomainPolicy(DomainPolicy dp) {
    domainPolicy = dp;
  }

  /**
   * The name by which the user is known to an external system; the user name unless a
   * subclass knows better.
   *
   * @return the alternate name
   */
  @Override
  public String getDnAlias() {
    return getUsername();
  }

  @Override
  public String getDescription() {
    // Joins the type and the alias with ": ", so a subclass that overrides getDnAlias changes the
    // description and toString too.
    return getType() + ": " + getDnAlias();
  }

  @Override
  public Credential copy() {
    try {
      // Object.clone copies the fields shallowly: the matched user and domain policy are shared
      // with the copy. Subclasses that hold mutable arrays replace them after this call, as
      // CookieCredential does.
      return (Credential) super.clone();
    } catch (CloneNotSupportedException ex) {
      // If the runtime class does not support cloning, the checked exception becomes an unchecked
      // UnsupportedOperationException.
      throw new UnsupportedOperationException(ex.getMessage());
    }
  }

  @Override
  public String toString() {
    return getDescription();
  }
}

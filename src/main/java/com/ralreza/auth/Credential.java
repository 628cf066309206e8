/*
 * Describes one authentication input behind a single interface: a Type tag naming its kind, the
 * raw data such as username and password, and the user, domain policy and ACL policy name attached
 * once it is matched. Login modules switch on getType to pick the concrete credential class to
 * cast to, then hand the matched AccessUser back through setUser. copy lets holders such as
 * AuthUser.clone duplicate a credential without calling Object.clone.
 */
package com.ralreza.auth;

import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.DomainPolicy;
import com.ralreza.util.IdentifiableEnum;

/**
 * This interface wraps the different types of input that we might handle (userid/password,
 * cert, basic auth, etc.) in an object that encapsulates the data needed to find the matching
 * user.
 */
public interface Credential
        extends Cloneable {

  /**
   * Each credential must return a type that identifies the credential. This type is matched up with
   * the type of the member variable defined in the implementation of {@link #getUsername()}. If
   * adding a new type, add a constant to the list.
   */
  enum Type
          implements IdentifiableEnum<Type> {
    /**
     * An object of this type has a username, which is a basic string.
     */
    BASIC_AUTH(0),

    /**
     * An object of this type has a username, which is a
     * {@link java.security.cert.X509Certificate} object
     */
    CERT_AUTH(1),

    /**
     * An object of this type has a username, which is an array of
     * {@link javax.servlet.http.Cookie}s.
     */
    COOKIES_AUTH(2),

    /**
     * An object of this type has a username, which is an RFC2253-type distinguished name.
     */
    DN_AUTH(3),

    /**
     * An object of this type has a username, which is an email address.
     */
    EMAIL_AUTH(4),

    /**
     * An object of this type has a username, which is a simple, unencrypted string value.
     */
    USERNAME_AUTH(5),

    /**
     * An object of this type carries a username together with a SHA-1 digest.
     */
    SHA1_AUTH(6),

    /**
     * An object of this type has a username, which is the XML content of the
     * authentication object.
     */
    XML_AUTH(7),

    /**
     * Credential identifies a user based on an HTTP digest authentication handshake.
     */
    DIGEST_AUTH(8),

    /**
     * Credential identifies a user based on an inbound public ssh key
     */
    SSH_PUBLIC_KEY_AUTH(9),

    /**
     * Credential identifies a user based on a Kerberos principal value.
     */
    KERBEROS_AUTH(10);

    /**
     * Explicit ID kept apart from the ordinal, so reordering or inserting constants leaves getId
     * unchanged; the current IDs run 0 to 10 in declaration order.
     */
    private final int _id;

    /**
     * Creates a type with the given integer ID.
     *
     * @param id Permanent ID for the enum.
     */
    private Type(int id) {
      _id = id;
    }

    /**
     * Get the ID permanently associated with this enum constant.
     *
     * @return ID
     */
    @Override
    public final int getId() {
      return _id;
    }

  }


  /**
   * Returns the type of this credential.
   *
   * @return The credential type.
   */
  Credential.Type getType();

  /**
   * Returns the user matched to this credential.
   *
   * @return An {@link AccessUser}, or null, if there was no valid match.
   */
  AccessUser getUser();

  /**
   * Attaches the user matched to this credential.
   *
   * @param u An {@link AccessUser} object corresponding to the user attached to this credential.
   */
  void setUser(AccessUser u);

  /**
   * Returns the user name carried by this credential.
   *
   * @return String
   */
  String getUsername();

  /**
   * Replaces the user name that getUsername returns.
   */
  void setUsername(String username);

  /**
   * Stores the value that getPassword returns.
   */
  void setPassword(String password);

  /**
   * Returns the password stored with {@link #setPassword}, distinct from
   * {@link #getUsername()}.
   *
   * @return The User's password as a String
   */
  String getPassword();

  /**
   * Domain policy attached through setDomainPolicy.
   */
  DomainPolicy getDomainPolicy();

  /**
   * Returns the name of the ACL policy this credential is checked against.
   *
   * @return the ACL policy name, or null
   */
  String getAclPolicy();

  /**
   * Sets the name that getAclPolicy returns.
   */
  void setAclPolicy(String aclPolicy);

  /**
   * Attaches the domain policy that getDomainPolicy returns.
   */
  void setDomainPolicy(DomainPolicy dp);

  /**
   * Returns the credential's token file location.
   *
   * @return A String containing the credential's token file location.
   */
  String getTokenFile();

  /**
   * Return this object with its resources copied as necessary.
   *
   * @return a copy of this object.
   */
  Credential copy();

  /**
   * Get alternate dn value; usually used for the name by which the user is known to an external
   * system.
   *
   * @return alternate dn value
   */
  String getDnAlias();

  String getDescription();

}

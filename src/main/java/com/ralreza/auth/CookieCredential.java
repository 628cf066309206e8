/*
 * Credential that carries a request's cookies instead of a user name. The user name starts as
 * null, and a login module fills it in once it has matched a session cookie.
 */
package com.ralreza.auth;

import javax.servlet.http.Cookie;

/**
 * The cookies that came with a request; a login module finds its session cookie among them.
 */
public class CookieCredential
        extends AbstractCredential {

  private Cookie[] cookies;

  /**
   * Creates the credential of an administrative session.
   *
   * @param tokenFile  The credential's token file location
   * @param cookies    The cookies of the request
   * @param clientHost The address of the client
   */
  public CookieCredential(String tokenFile, Cookie[] cookies, String clientHost) {
    // A null resource makes this an administrative credential (see AbstractCredential).
    this(tokenFile, cookies, clientHost, null);
  }

  /**
   * Creates the credential of a runtime request.
   *
   * @param tokenFile  The credential's token file location
   * @param cookies    The cookies of the request
   * @param clientHost The address of the client
   * @param resource   The requested resource
   */
  public CookieCredential(String tokenFile, Cookie[] cookies, String clientHost, String resource) {
    super(tokenFile, null, clientHost, resource);
    // A null array is replaced by an empty one, so getCookies never returns null and getCookieName
    // needs no null check.
    this.cookies = (cookies == null) ? new Cookie[0] : cookies;
  }

  /**
   * Returns the cookies of the request.
   *
   * @return the cookies, never null
   */
  public Cookie[] getCookies() {
    return cookies;
  }

  /**
   * Returns the name of the first cookie of the request.
   *
   * @return the cookie name, or an empty string when the request has no cookie
   */
  public String getCookieName() {
    // Only the first cookie is looked at; the others are ignored here.
    return (cookies.length == 0) ? "" : cookies[0].getName();
  }

  @Override
  public Credential.Type getType() {
    return Credential.Type.COOKIES_AUTH;
  }

  @Override
  public Credential copy() {
    // The superclass clone shares the cookies array with this object.
    CookieCredential copy = (CookieCredential) super.copy();
    // A new array with a cloned Cookie in each slot keeps changes made through the copy out of the
    // original.
    copy.cookies = new Cookie[cookies.length];
    for (int i = 0; i < cookies.length; i++) {
      copy.cookies[i] = (Cookie) cookies[i].clone();
    }
    return copy;
  }
}

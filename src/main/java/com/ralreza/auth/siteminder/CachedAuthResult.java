/*
 * Immutable pair of an authorization verdict and the attribute list the policy server sent with
 * it, stored per operation through AuthSession.putCachedResult and read back with getCachedResult.
 */
package com.ralreza.auth.siteminder;

import netegrity.siteminder.javaagent.AttributeList;

/**
 * The answer of the policy server to the authorization of one operation in a session, with the
 * attributes it returned.
 */
public final class CachedAuthResult {

  private final boolean result;
  private final AttributeList attributes;

  /**
   * Constructor.
   *
   * @param result     Whether the operation was authorized
   * @param attributes The attributes returned with the answer
   */
  public CachedAuthResult(boolean result, AttributeList attributes) {
    this.result = result;
    this.attributes = attributes;
  }

  public boolean getResult() {
    return result;
  }

  public AttributeList getAttributes() {
    return attributes;
  }
}

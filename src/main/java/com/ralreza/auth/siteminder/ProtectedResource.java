/*
 * Immutable result of asking the policy server about one resource: the realm, the resource context
 * used for the check, and the protected flag. The flag decides what a request without a credential
 * gets: getNipHandler yields an anonymous ExternalUser for an unprotected resource and null for a
 * protected one.
 */
package com.ralreza.auth.siteminder;

import com.ralreza.auth.ExternalUser;
import com.ralreza.server.security.access.AccessUser;

import netegrity.siteminder.javaagent.RealmDef;
import netegrity.siteminder.javaagent.ResourceContextDef;

/**
 * What the policy server said of a resource: whether it is protected, and the realm and resource
 * context to log in to it with.
 */
public final class ProtectedResource {

  private final RealmDef realmDef;
  private final ResourceContextDef resourceContext;
  private final boolean isProtected;

  /**
   * Constructor.
   *
   * @param realmDef        The realm that protects the resource
   * @param resourceContext The agent, server, resource and action the resource was checked with
   * @param isProtected     Whether the resource is protected
   */
  public ProtectedResource(RealmDef realmDef, ResourceContextDef resourceContext, boolean isProtected) {
    this.realmDef = realmDef;
    this.resourceContext = resourceContext;
    this.isProtected = isProtected;
  }

  public RealmDef getRealmDef() {
    return realmDef;
  }

  public ResourceContextDef getResourceContext() {
    return resourceContext;
  }

  public boolean isProtected() {
    return isProtected;
  }

  public String getResource() {
    // Reads the resource straight from the context, so an object built with a null context fails
    // here with a NullPointerException.
    return resourceContext.resource;
  }

  /**
   * Returns the user a client passes as without a credential: an unprotected resource is open
   * to an anonymous user, a protected one to no one.
   *
   * @return the anonymous user, or null if the resource is protected
   */
  public AccessUser getNipHandler() {
    // A new anonymous user with an empty name is created on each call; nothing is cached between
    // calls.
    return isProtected ? null : new ExternalUser("");
  }
}

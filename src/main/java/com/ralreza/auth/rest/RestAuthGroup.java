/*
 * Group policy tied to one REST auth policy by its reference name. It reports itself as external,
 * uses that name as its external reference and takes its group prefix from RestAuthManager.
 */
package com.ralreza.auth.rest;

import com.ralreza.server.security.access.GroupPolicy;

/**
 * The group given to the users that a REST auth policy authenticates.
 */
public class RestAuthGroup
        extends GroupPolicy {

  /**
   * Empty until set, so getExternalReferenceName returns an empty string for an unlinked group.
   */
  private String restAuthReferenceName = "";

  /**
   * Returns the reference name of the policy this group belongs to.
   *
   * @return the policy reference name
   */
  public String getRestAuthReferenceName() {
    return restAuthReferenceName;
  }

  public void setRestAuthReferenceName(String restAuthReferenceName) {
    this.restAuthReferenceName = restAuthReferenceName;
  }

  @Override
  public String getExternalReferenceName() {
    return restAuthReferenceName;
  }

  @Override
  public boolean isExternal() {
    return true;
  }

  @Override
  public String getGroupPrefix() {
    return RestAuthManager.RESTAUTH_PREFIX;
  }

  @Override
  public RestAuthGroup clone() {
    // Narrows the return type so callers get a RestAuthGroup without casting.
    return (RestAuthGroup) super.clone();
  }
}

/*
 * Group policy given to users that a custom auth policy authenticates. It links back to that
 * policy by reference name and reports itself as external.
 */
package com.ralreza.auth.custom;

import com.ralreza.server.security.access.GroupPolicy;

/**
 * The group given to the users that a custom auth policy authenticates.
 */
public class CustomAuthGroup
        extends GroupPolicy {

  /**
   * Empty until set, and then returned by both getCustomAuthReferenceName and
   * getExternalReferenceName.
   */
  private String customAuthReferenceName = "";

  /**
   * Returns the reference name of the custom auth policy this group belongs to.
   *
   * @return the policy reference name
   */
  public String getCustomAuthReferenceName() {
    return customAuthReferenceName;
  }

  public void setCustomAuthReferenceName(String customAuthReferenceName) {
    this.customAuthReferenceName = customAuthReferenceName;
  }

  @Override
  public String getExternalReferenceName() {
    return customAuthReferenceName;
  }

  @Override
  public boolean isExternal() {
    // Always true, whatever the reference name holds.
    return true;
  }

  @Override
  public String getGroupPrefix() {
    // The name prefix is shared with CustomAuthManager rather than stored per group.
    return CustomAuthManager.GROUP_NAME_PREFIX;
  }
}

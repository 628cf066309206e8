package com.ralreza.auth.sun;

import com.ralreza.server.security.access.GroupPolicy;

/**
 * The group given to the users that an OpenAM policy authenticates.
 */
public class SunAuthGroup
        extends GroupPolicy {

  private String sunAuthPolicyName = "";

  /**
   * Returns the reference name of the policy this group belongs to.
   *
   * @return the policy reference name
   */
  public String getSunAuthPolicyName() {
    return sunAuthPolicyName;
  }

  public void setSunAuthPolicyName(String sunAuthPolicyName) {
    this.sunAuthPolicyName = sunAuthPolicyName;
  }

  @Override
  public String getExternalReferenceName() {
    return sunAuthPolicyName;
  }

  @Override
  public boolean isExternal() {
    return true;
  }

  @Override
  public String getGroupPrefix() {
    return SunAuthManager.GROUP_NAME_PREFIX;
  }

  @Override
  public SunAuthGroup clone() {
    return (SunAuthGroup) super.clone();
  }
}

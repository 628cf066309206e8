/*
 * Ties the users of one Oracle Access Manager policy to a group that always reports itself
 * external, answers getExternalReferenceName with the policy name and uses OAMManager's group
 * prefix.
 */
package com.ralreza.auth.oam;

import com.ralreza.server.security.access.GroupPolicy;

/**
 * The group given to the users that an Oracle Access Manager policy authenticates.
 */
public class OAMGroup
        extends GroupPolicy {

  /**
   * Empty until setOAMPolicyName is called.
   */
  private String oamPolicyName = "";

  /**
   * Returns the reference name of the policy this group belongs to.
   *
   * @return the policy reference name
   */
  public String getOAMPolicyName() {
    return oamPolicyName;
  }

  public void setOAMPolicyName(String oamPolicyName) {
    this.oamPolicyName = oamPolicyName;
  }

  @Override
  public String getExternalReferenceName() {
    return oamPolicyName;
  }

  @Override
  public boolean isExternal() {
    return true;
  }

  @Override
  public String getGroupPrefix() {
    return OAMManager.GROUP_NAME_PREFIX;
  }

  @Override
  public OAMGroup clone() {
    return (OAMGroup) super.clone();
  }
}

/*
 * Group policy linked to one RSA policy by reference name. It reports itself as external, gives
 * that name as its external reference and uses RsaAuthManager's group prefix. RsaGroupFilter
 * matches groups on the same name.
 */
package com.ralreza.auth.rsa;

import com.ralreza.server.security.access.GroupPolicy;

/**
 * The group given to the users that an RSA SecurID policy authenticates.
 */
public class RsaGroup
        extends GroupPolicy {

  /**
   * Defaults to an empty string, which keeps the equals call in RsaGroupFilter working while the
   * name is unset.
   */
  private String rsaPolicyName = "";

  /**
   * Returns the reference name of the policy this group belongs to.
   *
   * @return the policy reference name
   */
  public String getRsaPolicyName() {
    return rsaPolicyName;
  }

  public void setRsaPolicyName(String rsaPolicyName) {
    this.rsaPolicyName = rsaPolicyName;
  }

  @Override
  public String getExternalReferenceName() {
    return rsaPolicyName;
  }

  @Override
  public boolean isExternal() {
    return true;
  }

  @Override
  public String getGroupPrefix() {
    return RsaAuthManager.groupNamePrefix;
  }

  @Override
  public RsaGroup clone() {
    return (RsaGroup) super.clone();
  }
}

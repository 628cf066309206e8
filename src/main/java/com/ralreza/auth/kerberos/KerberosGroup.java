/*
 * Ties the users of one Kerberos policy to a group that always reports itself external, answers
 * getExternalReferenceName with the policy's reference name and takes its prefix from
 * KerberosManager, so every Kerberos group shares one prefix.
 */
package com.ralreza.auth.kerberos;

import com.ralreza.server.security.access.GroupPolicy;

/**
 * The group given to the users that a Kerberos policy authenticates.
 */
public class KerberosGroup
        extends GroupPolicy {

  /**
   * Starts empty and stays so until setKerberosPolicyName is called.
   */
  private String kerberosPolicyName = "";

  /**
   * Returns the reference name of the policy this group belongs to.
   *
   * @return the policy reference name
   */
  public String getKerberosPolicyName() {
    return kerberosPolicyName;
  }

  public void setKerberosPolicyName(String kerberosPolicyName) {
    this.kerberosPolicyName = kerberosPolicyName;
  }

  @Override
  public String getExternalReferenceName() {
    return kerberosPolicyName;
  }

  @Override
  public boolean isExternal() {
    return true;
  }

  @Override
  public String getGroupPrefix() {
    return KerberosManager.GROUP_NAME_PREFIX;
  }

  @Override
  public KerberosGroup clone() {
    return (KerberosGroup) super.clone();
  }
}

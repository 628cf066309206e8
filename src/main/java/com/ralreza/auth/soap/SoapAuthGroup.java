/*
 * Group policy tied to one SOAP auth policy by reference name; it reports itself as external,
 * gives that name as its external reference and uses SoapAuthManager.WS_TRUST_PREFIX as its
 * prefix. SoapAuthUser.setPolicy asks SoapAuthManager for the group by that same reference name.
 */
package com.ralreza.auth.soap;

import com.ralreza.server.security.access.GroupPolicy;

/**
 * The group given to the users that a SOAP (WS-Trust) auth policy authenticates.
 */
public class SoapAuthGroup
        extends GroupPolicy {

  /**
   * Empty until set, which is also what getExternalReferenceName returns for an unassigned group.
   */
  private String soapAuthPolicyName = "";

  /**
   * Returns the reference name of the policy this group belongs to.
   *
   * @return the policy reference name
   */
  public String getSoapAuthPolicyName() {
    return soapAuthPolicyName;
  }

  public void setSoapAuthPolicyName(String soapAuthPolicyName) {
    this.soapAuthPolicyName = soapAuthPolicyName;
  }

  @Override
  public String getExternalReferenceName() {
    return soapAuthPolicyName;
  }

  @Override
  public boolean isExternal() {
    return true;
  }

  @Override
  public String getGroupPrefix() {
    return SoapAuthManager.WS_TRUST_PREFIX;
  }

  @Override
  public SoapAuthGroup clone() {
    // Narrows the return type so callers get a SoapAuthGroup without casting.
    return (SoapAuthGroup) super.clone();
  }
}

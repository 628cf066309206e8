/*
 * Group filter that accepts only RsaGroup instances whose policy name equals the one given at
 * construction.
 */
package com.ralreza.auth.rsa;

import com.ralreza.server.security.access.GroupFilter;
import com.ralreza.server.security.access.GroupPolicy;

/**
 * Picks the RSA group of one RSA policy.
 */
public class RsaGroupFilter
        implements GroupFilter {

  private final String policyName;

  /**
   * Constructor.
   *
   * @param policyName The reference name of the RSA policy
   */
  public RsaGroupFilter(String policyName) {
    this.policyName = policyName;
  }

  @Override
  public boolean accept(GroupPolicy policy) {
    // The instanceof test guards the cast. For example, a RestAuthGroup is rejected, and so is an
    // RsaGroup of policy B when the filter was built for A.
    return policy instanceof RsaGroup && ((RsaGroup) policy).getRsaPolicyName().equals(policyName);
  }
}

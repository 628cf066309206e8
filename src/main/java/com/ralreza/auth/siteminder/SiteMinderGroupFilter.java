/*
 * Group filter that accepts only SiteMinderGroup instances whose stored policy name equals the one
 * given at construction.
 */
package com.ralreza.auth.siteminder;

import com.ralreza.server.security.access.GroupFilter;
import com.ralreza.server.security.access.GroupPolicy;

/**
 * Accepts the groups generated for one SiteMinder policy.
 */
final class SiteMinderGroupFilter implements GroupFilter {

  private final String policyName;

  /**
   * Constructor.
   *
   * @param policyName The reference name of the SiteMinder policy
   */
  SiteMinderGroupFilter(String policyName) {
    this.policyName = policyName;
  }

  @Override
  public boolean accept(GroupPolicy group) {
    // The instanceof test rejects null and groups of other types before the cast; the name
    // comparison is exact and case-sensitive, and a null policyName throws here.
    return group instanceof SiteMinderGroup
           && policyName.equals(((SiteMinderGroup) group).getSiteMinderPolicyName());
  }
}

/*
 * Group policy tied to one SiteMinder policy by reference name; it reports itself as external,
 * gives that name as its external reference and takes its prefix from
 * SiteMinderManager.ACL_PREFIX. SiteMinderGroupFilter picks groups out by comparing the stored
 * name.
 */
package com.ralreza.auth.siteminder;

import com.ralreza.server.security.access.GroupPolicy;

/**
 * The group given to the users that a SiteMinder policy authenticates.
 */
public class SiteMinderGroup
        extends GroupPolicy {

  /**
   * Empty until setSiteMinderPolicyName is called, so a fresh group matches no filter built for a
   * named policy.
   */
  private String siteMinderPolicyName = "";

  /**
   * Returns the reference name of the policy this group belongs to.
   *
   * @return the policy reference name
   */
  public String getSiteMinderPolicyName() {
    return siteMinderPolicyName;
  }

  public void setSiteMinderPolicyName(String siteMinderPolicyName) {
    this.siteMinderPolicyName = siteMinderPolicyName;
  }

  @Override
  public String getExternalReferenceName() {
    return siteMinderPolicyName;
  }

  @Override
  public boolean isExternal() {
    return true;
  }

  @Override
  public String getGroupPrefix() {
    return SiteMinderManager.ACL_PREFIX;
  }

  @Override
  public SiteMinderGroup clone() {
    // Narrows the return type so callers get a SiteMinderGroup without casting.
    return (SiteMinderGroup) super.clone();
  }
}

/*
 * Ties the users of one LDAP policy to a group that always reports itself external, answers
 * getExternalReferenceName with the policy's reference name and uses LdapManager's group prefix.
 */
package com.ralreza.auth.ldap;

import com.ralreza.server.security.access.GroupPolicy;

/**
 * The group given to the users that an LDAP policy authenticates.
 */
public class LdapGroup
        extends GroupPolicy {

  /**
   * Empty until setLdapPolicyName is called; the same value serves as the external reference name.
   */
  private String ldapPolicyName = "";

  /**
   * Returns the reference name of the policy this group belongs to.
   *
   * @return the policy reference name
   */
  public String getLdapPolicyName() {
    return ldapPolicyName;
  }

  public void setLdapPolicyName(String ldapPolicyName) {
    this.ldapPolicyName = ldapPolicyName;
  }

  @Override
  public String getExternalReferenceName() {
    return ldapPolicyName;
  }

  @Override
  public boolean isExternal() {
    return true;
  }

  @Override
  public String getGroupPrefix() {
    return LdapManager.GROUP_NAME_PREFIX;
  }

  @Override
  public LdapGroup clone() {
    return (LdapGroup) super.clone();
  }
}

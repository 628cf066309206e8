package com.ralreza.auth.tivoli;

import com.ralreza.server.security.access.GroupPolicy;

/**
 * The group given to the users that a Tivoli policy authenticates.
 */
public class TivoliGroup
        extends GroupPolicy {

  private String tivoliReferenceName = "";

  /**
   * Returns the reference name of the policy this group belongs to.
   *
   * @return the policy reference name
   */
  public String getTivoliReferenceName() {
    return tivoliReferenceName;
  }

  public void setTivoliReferenceName(String tivoliReferenceName) {
    this.tivoliReferenceName = tivoliReferenceName;
  }

  @Override
  public String getExternalReferenceName() {
    return tivoliReferenceName;
  }

  @Override
  public boolean isExternal() {
    return true;
  }

  @Override
  public String getGroupPrefix() {
    return TivoliManager.GROUP_PREFIX;
  }

  @Override
  public TivoliGroup clone() {
    return (TivoliGroup) super.clone();
  }
}

package com.ralreza.auth.sun;

import com.ralreza.annotation.ObjectType;
import com.ralreza.auth.login.AbstractExternalLoginPolicy;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import java.util.Map;

/**
 * An OpenAM (Sun Access Manager) policy: the remote policy and context root of the server, the realm users log in to, the administrator account the agent uses, and how long authenticated users are cached.
 */
@ObjectType(displayKey = "SUN_AUTH_POLICY_TYPE")
public class SunAuthPolicy
        extends AbstractExternalLoginPolicy {

  private boolean enabled = true;
  private String remotePolicyName = "";
  private String contextRoot = "/sso";
  private String realm = "/";
  private String amAdmin = "";
  private String amPassword = "";
  private String adminResource = "";
  private long cacheTimeout = 30;
  private boolean superuserpolicy;
  private boolean restrictMenus;
  private String rolePolicyReferenceName = "";

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public String getRemotePolicyName() {
    return remotePolicyName;
  }

  public void setRemotePolicyName(String remotePolicyName) {
    this.remotePolicyName = remotePolicyName;
  }

  public String getContextRoot() {
    return contextRoot;
  }

  public void setContextRoot(String contextRoot) {
    this.contextRoot = contextRoot;
  }

  public String getRealm() {
    return realm;
  }

  public void setRealm(String realm) {
    this.realm = realm;
  }

  public String getAmAdmin() {
    return amAdmin;
  }

  public void setAmAdmin(String amAdmin) {
    this.amAdmin = amAdmin;
  }

  public String getAmPassword() {
    return amPassword;
  }

  public void setAmPassword(String amPassword) {
    this.amPassword = amPassword;
  }

  public String getAdminResource() {
    return adminResource;
  }

  public void setAdminResource(String adminResource) {
    this.adminResource = adminResource;
  }

  public long getCacheTimeout() {
    return cacheTimeout;
  }

  public void setCacheTimeout(long cacheTimeout) {
    this.cacheTimeout = cacheTimeout;
  }

  public boolean isSuperuserpolicy() {
    return superuserpolicy;
  }

  public void setSuperuserpolicy(boolean superuserpolicy) {
    this.superuserpolicy = superuserpolicy;
  }

  public boolean isRestrictMenus() {
    return restrictMenus;
  }

  public void setRestrictMenus(boolean restrictMenus) {
    this.restrictMenus = restrictMenus;
  }

  public String getRolePolicyReferenceName() {
    return rolePolicyReferenceName;
  }

  public void setRolePolicyReferenceName(String rolePolicyReferenceName) {
    this.rolePolicyReferenceName = rolePolicyReferenceName;
  }

  @Override
  public Map<String, String> getDisplayParameterMap() {
    Map<String, String> result = super.getDisplayParameterMap();
    result.put(ResourceBundleWrapper.LOGGING.getString("SUNAUTH_ENABLED"), LogUtils.yesNo(isEnabled()));
    result.put(ResourceBundleWrapper.LOGGING.getString("SUNAUTH_REMOTE_POLICY_NAME"), getRemotePolicyName());
    result.put(ResourceBundleWrapper.LOGGING.getString("SUNAUTH_CONTEXT_ROOT"), getContextRoot());
    result.put(ResourceBundleWrapper.LOGGING.getString("SUNAUTH_REALM"), getRealm());
    result.put(ResourceBundleWrapper.LOGGING.getString("SUNAUTH_AM_ADMIN"), getAmAdmin());
    result.put(ResourceBundleWrapper.LOGGING.getString("SUNAUTH_AM_PASSWORD"), getAmPassword() == null || getAmPassword().isEmpty() ? "" : "********");
    result.put(ResourceBundleWrapper.LOGGING.getString("SUNAUTH_ADMIN_RESOURCE"), getAdminResource());
    result.put(ResourceBundleWrapper.LOGGING.getString("SUNAUTH_CACHE_TIMEOUT"), String.valueOf(getCacheTimeout()));
    result.put(ResourceBundleWrapper.LOGGING.getString("SUNAUTH_SUPERUSERPOLICY"), LogUtils.yesNo(isSuperuserpolicy()));
    result.put(ResourceBundleWrapper.LOGGING.getString("SUNAUTH_RESTRICT_MENUS"), LogUtils.yesNo(isRestrictMenus()));
    result.put(ResourceBundleWrapper.LOGGING.getString("SUNAUTH_ROLE_POLICY_REFERENCE_NAME"), getRolePolicyReferenceName());
    return result;
  }

  @Override
  public SunAuthPolicy clone() {
    return (SunAuthPolicy) super.clone();
  }
  /**
   * Returns the path of the naming service below the context root.
   *
   * @return the naming service path
   */
  public String getNamingService() {
    return "/namingservice";
  }

  /**
   * Returns the path of the policy service below the context root.
   *
   * @return the policy service path
   */
  public String getPolicyService() {
    return "/policyservice";
  }
}

/*
 * Gives external login policies the menu-restriction flag and role policy name they share, a
 * default of continuing past a failed login, and a helper that labels those two settings for a
 * subclass's display map.
 */
package com.ralreza.auth.login;

import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The base of the policies of external identity servers.
 */
public abstract class AbstractExternalLoginPolicy
        extends AbstractManagedObject
        implements LoginPolicy {

  /**
   * False by default, so menus are unrestricted until this is set.
   */
  private boolean restrictMenus;
  /**
   * Empty rather than null by default, so an unset role policy reads as an empty string.
   */
  private String rolePolicyReferenceName = "";

  /**
   * A failed login goes on to the next policy unless a subclass says otherwise.
   *
   * @param processState The state of the login
   * @return false
   */
  @Override
  public boolean isHaltOnUserFound(ProcessState processState) {
    // A subclass overrides this to make LoginManager stop at its policy after a failure.
    return false;
  }

  /**
   * Tells whether the administrators of this policy see only the menus of their role policy.
   *
   * @return true to restrict the menus
   */
  public boolean isRestrictMenus() {
    return restrictMenus;
  }

  public void setRestrictMenus(boolean restrictMenus) {
    this.restrictMenus = restrictMenus;
  }

  /**
   * Returns the role policy whose menus the administrators of this policy see when the menus are
   * restricted.
   *
   * @return the role policy reference name, empty when none
   */
  public String getRolePolicyReferenceName() {
    return rolePolicyReferenceName;
  }

  public void setRolePolicyReferenceName(String rolePolicyReferenceName) {
    this.rolePolicyReferenceName = rolePolicyReferenceName;
  }

  /**
   * Describes the settings that every external login policy has, for the display parameter maps
   * of the subclasses.
   *
   * @return the labelled settings
   */
  protected Map<String, String> getExternalLoginPolicyDisplayParameterMap() {
    // A LinkedHashMap keeps restrict-menus ahead of the role policy. Values are read through the
    // getters, so a subclass that overrides them supplies the values shown.
    Map<String, String> result = new LinkedHashMap<>();
    result.put(ResourceBundleWrapper.LOGGING.getString("EXTERNAL_LOGIN_POLICY_RESTRICT_MENUS"), LogUtils.yesNo(isRestrictMenus()));
    result.put(ResourceBundleWrapper.LOGGING.getString("EXTERNAL_LOGIN_POLICY_ROLE_POLICY"), getRolePolicyReferenceName());
    return result;
  }
}

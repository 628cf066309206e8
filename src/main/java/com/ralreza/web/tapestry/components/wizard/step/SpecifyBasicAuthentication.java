package com.ralreza.web.tapestry.components.wizard.step;

import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.UserPolicy;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.tapestry.internal.ManagedObjectSelectModel;

import java.util.Arrays;

import org.apache.tapestry5.SelectModel;
import org.apache.tapestry5.annotations.Parameter;
import org.apache.tapestry5.annotations.Property;

/**
 * Displays the wizard step to select a UserPolicy for Basic authentication.
 *
 * The selected user policy's reference name is bound to the userPolicy parameter.
 */
public class SpecifyBasicAuthentication {
  @Parameter(required = true)
  @Property
  private String userPolicy;

  @Property
  private final Class<UserPolicy> clazz = UserPolicy.class;

  /**
   * Retrieves a SelectModel for all User Policies used in remote HTTP authentications.
   * A selected policy that is not among them is added as an invalid option.
   *
   * @return A SelectModel supplying all User Policies used in remote HTTP authentications.
   */
  public SelectModel getModel() {
    final UserPolicy[] userPolicies = AccessManager.getInstance().getRemoteAuthUserPolicies();
    // An empty selection counts as contained, so no invalid option is added.
    final boolean contains = StringUtils.isEmpty(userPolicy) || Arrays.stream(userPolicies)
        .anyMatch((a) -> a.getReferenceName().equals(userPolicy));

    final ManagedObjectSelectModel userPolicyModel = new ManagedObjectSelectModel(userPolicies);

    if (!contains) {
      // A selected policy that is not used for remote authentication is still listed, labelled
      // with "common.option.invalid" and its display name, so the current value stays visible.
      final UserPolicy policy = AccessManager.getInstance().getUserPolicy(userPolicy);
      userPolicyModel.addItem(WebUtils.lookupMessage("common.option.invalid",
          new Object[]{policy.getDisplayName()}), userPolicy);
    }

    return userPolicyModel;
  }

}

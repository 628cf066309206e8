/*
 * Handles the admin web pages for REST authentication policies and their sentry variant: creating
 * a blank one, loading one for editing, saving it and testing the link to its remote server. The
 * Struts mapping parameter picks the branch in execute. getRestAuthPolicy and populateForm copy
 * fields between the form and the policy in opposite directions, so a new field must be added to
 * both. Every branch then refills the dropdown lists. If no usable remote policy exists, the user
 * is sent to a message page instead of the form.
 */
package com.ralreza.web.actions;

import com.ralreza.auth.rest.RestAuthManager;
import com.ralreza.auth.rest.RestAuthPolicy;
import com.ralreza.auth.rest.SentryAuthPolicy;
import com.ralreza.server.ManagedObjectSupport;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.AbstractTcpRemotePolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.http.AbstractHttpRemotePolicy;
import com.ralreza.server.listener.http.HttpRemotePolicy;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SocketUtil;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.RestAuthPolicyForm;
import com.ralreza.web.uiobjects.UiAbstractRemotePolicy;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Gets setAdvanceView and setReferenceName from AuthPolicyAction, which execute and
 * getRestAuthPolicy call without qualifying them.
 */
public final class RestAuthPolicyAction extends AuthPolicyAction {

  private static final String ADVANCED_COOKIE_NAME = "restAuthAdvancedView";
  /**
   * The largest allowed cache timeout, in minutes; 120 is stored on the policy as 7,200,000
   * milliseconds.
   */
  private static final int MAX_CACHE_TIMEOUT = 120;

  /**
   * Runs one branch chosen by the mapping parameter, then always refills the dropdowns and the
   * advanced-view cookie state before forwarding. A request that reaches neither "new", "save",
   * "apply" nor "test" reloads the policy for display.
   */
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    ActionErrors errors = WebUtils.getOrCreateErrors(request);
    ActionMessages messages = WebUtils.getOrCreateMessages(request);
    RestAuthManager manager = RestAuthManager.getInstance();
    RestAuthPolicyForm nameForm = (RestAuthPolicyForm) form;
    String fwdName = "success";
    RestAuthPolicy policy;
    String name = nameForm.getReferenceName();
    String parameter = mapping.getParameter();
    final String showAdvanced = request.getParameter("showAdvanced");
    // Both creation mappings start from a default policy; "newSentry" picks the sentry subclass
    // and sets the sentry flag.
    if ("new".equals(parameter) || "newSentry".equals(parameter)) {
      policy = getNewPolicy("newSentry".equals(parameter));
      nameForm.setNewForm(true);
      populateForm(nameForm, policy);
    } else if ("save".equals(parameter) || "apply".equals(parameter)) {
      save(nameForm, manager, errors, messages);
      if (errors.isEmpty()) {
        fwdName = "savesuccess";
      }
    } else if ("test".equals(parameter)) {
      test(nameForm, errors, messages);
    } else {
      // An unsaved new form has nothing to load from the manager, so a fresh default policy of the
      // right kind is built instead.
      if (nameForm.isNewForm()) {
        policy = getNewPolicy(nameForm.isSentryAuth());
      } else {
        policy = manager.getRestAuthPolicy(name);
      }
      // don't allow view switching to change non-display fields
      if (StringUtils.isEmpty(showAdvanced)) {
        populateForm(nameForm, policy);
      }
    }
    // This runs after every branch, including a failed save, because the redisplayed page needs
    // its lists filled.
    populateDropdowns(nameForm);
    setAdvanceView(nameForm, request, response, ADVANCED_COOKIE_NAME);

    // For sentry forms the list holds only https remote policies plus the current selection, so
    // having no https policy also leads to this message page.
    if (nameForm.getRemotePolicyList().isEmpty()) {
      if (nameForm.isSentryAuth()) {
        return WebUtils.message(request, "sentryAuthList.title", "showSentryAuthList.do", null, "sentryAuthPolicy.message.noRemotePolicies", null, mapping);
      } else {
        return WebUtils.message(request, "restAuthList.title", "showRestAuthList.do", null, "restAuthPolicy.message.noRemotePolicies", null, mapping);
      }
    }
    return WebUtils.findForward(request, mapping, fwdName, errors);
  }

  /**
   * Builds a default policy whose reference and display names come from its display type. Any
   * failure while naming is swallowed and leaves the names unset. POST is turned on by default.
   */
  private static RestAuthPolicy getNewPolicy(boolean isSentry) {
    RestAuthPolicy policy;
    if (isSentry) {
      policy = new SentryAuthPolicy();
    } else {
      policy = new RestAuthPolicy();
    }
    policy.setSentryAuth(isSentry);
    try {
      String displayType = policy.getDisplayType();
      String newName = ManagedObjectSupport.generateNameFrom(RestAuthPolicy.class, displayType);
      policy.setReferenceName(newName);
      policy.setDisplayName(newName);
    } catch (Exception ex) {
      // ignore
    }
    policy.setUsePost(true);
    return policy;
  }

  /**
   * Checks whether the chosen remote policy's normalized server IP and port can be opened. The
   * result is reported as a success message or an error. An unknown policy name puts the exception
   * text into the errors.
   */
  private static void test(RestAuthPolicyForm form, ActionErrors errors, ActionMessages messages) {
    String remotePolicyName = form.getRemotePolicyName();

    CommunicationManager commMgr = CommunicationManager.getInstance();
    try {
      AbstractTcpRemotePolicy remotePolicy = (AbstractTcpRemotePolicy) commMgr.getNetworkPolicy(remotePolicyName);
      if (SocketUtil.isOpenTracked(remotePolicy.getNormalizedRemoteServerIp(), remotePolicy.getRemoteServerPort())) {
        messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("restAuthPolicy.testSucceeded"));
      } else {
        errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("restAuthPolicy.testFailed"));
      }
    } catch (PolicyNotFoundException pnex) {
      errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("common.msg", pnex.getMessage()));
    }
  }

  /**
   * Stores the policy only if getRestAuthPolicy reported no validation errors. A new policy is
   * enabled and added, and the form leaves new mode so that the next save modifies it instead of
   * adding it again. The form is then refilled from the stored policy. Any exception from the
   * manager becomes a page error rather than a failed request.
   */
  private static void save(RestAuthPolicyForm form, RestAuthManager manager, ActionErrors errors, ActionMessages messages) {
    RestAuthPolicy policy = getRestAuthPolicy(form, manager, errors);
    if (errors.isEmpty()) {
      try {
        if (form.isNewForm()) {
          policy.setEnabled(true);
          manager.addRestAuthPolicy(policy);
          form.setNewForm(false);
        } else {
          manager.modifyRestAuthPolicy(policy);
        }
        messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("restAuthPolicy.saveSucceeded"));
        populateForm(form, policy);
      } catch (Exception ex) {
        WebUtils.addError(errors, ex);
      }
    }
  }

  /**
   * Builds a new policy or loads the existing one by reference name, then copies the form values
   * onto it. Field errors are collected under each field's key instead of stopping at the first
   * one, so the user sees every problem at once.
   */
  private static RestAuthPolicy getRestAuthPolicy(RestAuthPolicyForm form, RestAuthManager manager, ActionErrors errors) {
    RestAuthPolicy policy;
    String remotePath = form.getRemotePath();
    String remotePolicyName = form.getRemotePolicyName();
    boolean isBasicAuth = form.isUseBasicAuth();

    if (form.isNewForm()) {
      if (form.isSentryAuth()) {
        policy = new SentryAuthPolicy();
      } else {
        policy = new RestAuthPolicy();
      }
    } else {
      policy = manager.getRestAuthPolicy(form.getReferenceName());
    }
    try {
      policy.setDisplayName(form.getDisplayName());
    } catch (ValidationException ex) {
      WebUtils.addError(errors, "displayName", ex);
    }
    setReferenceName(form, errors, policy);
    // An empty remote path is a required-field error; otherwise the path is normalized before it
    // is stored.
    if (StringUtils.isEmpty(remotePath)) {
      errors.add("remotePath", new ActionMessage("common.error.required"));
    } else {
      policy.setRemotePath(WebUtils.normalizeUrlPath(remotePath, false));
    }

    if (StringUtils.isEmpty(remotePolicyName)) {
      errors.add("remotePolicyName", new ActionMessage("common.error.required"));
    } else {
      CommunicationManager commMgr = CommunicationManager.getInstance();
      HttpRemotePolicy remotePolicy = null;
      policy.setRemotePolicyName(remotePolicyName);
      // Basic authentication is valid only when the remote policy is an HTTP policy that uses
      // basic authentication in PROPAGATE mode. If the lookup throws PolicyNotFoundException,
      // remotePolicy stays null and the check is skipped.
      if (isBasicAuth) {
        try {
          remotePolicy = commMgr.getPolicyOfType(remotePolicyName, HttpRemotePolicy.class);
        }
        catch (PolicyNotFoundException pnex){}
      }
      if (remotePolicy != null &&
          (!remotePolicy.isUseBasicAuthentication() || remotePolicy.getAuthMode() != AbstractHttpRemotePolicy.AuthMode.PROPAGATE)) {
        errors.add("useBasicAuth", new ActionMessage("restAuthPolicy.error.noPropagate"));
      }
    }

    policy.setUsePost(form.isUsePost());
    policy.setUseBasicAuth(isBasicAuth);
    // Sentry policies leave their request and response process settings unchanged. For the others,
    // ProcessType.valueOf throws if the form's type string is not a constant name.
    if (!form.isSentryAuth()) {
      policy.setRequestProcessName(form.getRequestProcess());
      policy.setRequestProcessType(ProcessType.valueOf(form.getRequestProcessType()));
      policy.setResponseProcessName(form.getResponseProcess());
      policy.setResponseProcessType(ProcessType.valueOf(form.getResponseProcessType()));
    }


    // only a super user may change the super user flag
    if (AccessManager.getInstance().isCurrentUserSuperUser()) {
      policy.setSuperUser(form.isSuperUser());
    }
    policy.setRestrictMenus(form.isRestrictMenus());
    // When menus are not restricted, the role policy name is cleared to "" so that no old value
    // remains.
    if (policy.isRestrictMenus()) {
      policy.setRolePolicyReferenceName(form.getRolePolicy());
    } else {
      policy.setRolePolicyReferenceName("");
    }
    long cacheTimeout = form.getCacheTimeout();
    // The bounds are inclusive, in minutes: 30 becomes 1,800,000 ms. A value of -1 or 121 adds an
    // error and leaves the policy's earlier timeout as it was.
    if (cacheTimeout < 0 || cacheTimeout > MAX_CACHE_TIMEOUT) {
      errors.add("cacheTimeout", new ActionMessage("restAuthPolicy.error.cacheTimeoutOutOfBounds"));
    } else {
      policy.setCacheTimeout(TimeUnit.MINUTES.toMillis(cacheTimeout));
    }

    // Advanced properties
    policy.setCookieName(form.getCookieName());
    policy.setHostHeader(form.getHostHeader());
    policy.setPropagateHostHeader(form.isPropagateHostHeader());
    policy.setUserNameParameter(form.getUserNameParameter());
    policy.setPasswordParameter(form.getPasswordParameter());
    policy.setSha1Parameter(form.getSha1Parameter());
    policy.setCookieNameParameter(form.getCookieNameParameter());
    policy.setCookieValueParameter(form.getCookieValueParameter());
    policy.setCertParameter(form.getCertParameter());
    policy.setDnParameter(form.getDnParameter());
    policy.setEmailParameter(form.getEmailParameter());

    // The sentry flag is copied from the form, matching the subclass picked earlier for a new
    // policy.
    policy.setSentryAuth(form.isSentryAuth());
    return policy;
  }

  /**
   * Copies every policy field back to the form, the reverse of getRestAuthPolicy. The cache
   * timeout is converted from milliseconds to whole minutes, rounding down, so 90,000 ms shows as
   * 1.
   */
  private static void populateForm(RestAuthPolicyForm form, RestAuthPolicy policy) {
    form.setDisplayName(policy.getDisplayName());
    form.setReferenceName(policy.getReferenceName());
    form.setRemotePolicyName(policy.getRemotePolicyName());
    form.setRemotePath(policy.getRemotePath());
    form.setUsePost(policy.isUsePost());
    form.setUseBasicAuth(policy.isUseBasicAuth());
    form.setRequestProcess(policy.getRequestProcessName());
    form.setRequestProcessType(policy.getRequestProcessType().name());
    form.setResponseProcess(policy.getResponseProcessName());
    form.setResponseProcessType(policy.getResponseProcessType().name());
    form.setSuperUser(policy.isSuperUser());
    form.setRestrictMenus(policy.isRestrictMenus());
    form.setRolePolicy(policy.getRolePolicyReferenceName());
    form.setCacheTimeout(TimeUnit.MILLISECONDS.toMinutes(policy.getCacheTimeout()));

    // Advanced properties
    form.setCookieName(policy.getCookieName());
    form.setHostHeader(policy.getHostHeader());
    form.setPropagateHostHeader(policy.isPropagateHostHeader());
    form.setUserNameParameter(policy.getUserNameParameter());
    form.setPasswordParameter(policy.getPasswordParameter());
    form.setSha1Parameter(policy.getSha1Parameter());
    form.setCookieNameParameter(policy.getCookieNameParameter());
    form.setCookieValueParameter(policy.getCookieValueParameter());
    form.setCertParameter(policy.getCertParameter());
    form.setDnParameter(policy.getDnParameter());
    form.setEmailParameter(policy.getEmailParameter());

    form.setSentryAuth(policy.isSentryAuth());
  }

  /**
   * Loads the role policy list from SoapAuthPolicyAction, the remote policies filtered for this
   * form and the task list groups.
   */
  private static void populateDropdowns(RestAuthPolicyForm form) {
    form.setRolePolicies(SoapAuthPolicyAction.getRolePolicies());
    form.setRemotePolicyList(getRemotePolicies(form));
    form.setTaskListGroupDropdown(TaskListGroupAction.getTaskListGroupDropdown());
  }

  /**
   * REST forms list every remote policy. Sentry forms list only those whose protocol string is
   * "https", plus the one already selected, so an existing selection still appears even if it is
   * not https.
   */
  private static List<UiAbstractRemotePolicy> getRemotePolicies(final RestAuthPolicyForm form) {
    final CommunicationManager commMgr = CommunicationManager.getInstance();
    final AbstractRemotePolicy[] remotePolicies = commMgr.listPoliciesOfType(AbstractRemotePolicy.class);
    final List<UiAbstractRemotePolicy> result = new ArrayList<>();
    final String currentRemotePolicyName = form.getRemotePolicyName();
    for (final AbstractRemotePolicy remotePolicy : remotePolicies) {
      if (! form.isSentryAuth() || "https".equals(remotePolicy.getRemoteProtocolString()) ||
          remotePolicy.getReferenceName().equals(currentRemotePolicyName)) {

        result.add((UiAbstractRemotePolicy) UiManagedObjectFactory.createUiManagedObject(remotePolicy));
      }
    }
    return result;
  }
}

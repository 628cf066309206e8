/*
 * Struts action for creating or editing a single SiteMinder policy. The parameter selects new,
 * save/apply, test, removeExpressions or register; the default branch loads the stored policy
 * named in the form. getSiteMinderPolicy turns the form into a policy object and collects
 * per-field validation errors. save then persists it by adding or modifying depending on the
 * newForm flag, while test only hands it to validatePolicy. Host-config data travels between
 * requests as Base64 text in the form's smHostData field, which register fills instead of storing
 * directly.
 */
package com.ralreza.web.actions;

import com.ralreza.auth.siteminder.SiteMinderManager;
import com.ralreza.auth.siteminder.SiteMinderPolicy;
import com.ralreza.auth.siteminder.SiteMinderSupport;
import com.ralreza.auth.siteminder.TextMapping;
import com.ralreza.server.ValidationException;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.SiteMinderPolicyForm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.upload.FormFile;

public class SiteMinderPolicyAction
   extends Action
{
   /**
    * Upper bound, in minutes, for the cache timeout entered in the form; the policy itself stores
    * the value in milliseconds.
    */
   private static final int MAX_CACHE_TIMEOUT = 120;  // 2 hours

   public ActionForward execute(ActionMapping mapping, ActionForm form,
                                HttpServletRequest request, HttpServletResponse response)
      throws Exception
   {
      ActionErrors errors = WebUtils.getOrCreateErrors(request);
      ActionMessages messages = WebUtils.getOrCreateMessages(request);
      SiteMinderManager smm = SiteMinderManager.getInstance();
      SiteMinderPolicyForm policyForm = (SiteMinderPolicyForm)form;

      // The forward switches to savesuccess only after a save with no errors; findForward also
      // receives the errors.
      String forward = "success";
      
      String parameter = mapping.getParameter();
      if ("new".equals(parameter))
      {
         // A new, unsaved policy defaults to the global configuration and agent version 6.0. The
         // newForm flag makes a later save add the policy rather than modify it.
         SiteMinderPolicy policy = new SiteMinderPolicy();
         
         policyForm.setNewForm(true);
         policy.setUseGlobalConfig(true);
         policy.setAgentVersion(6.0);
         populateForm(policyForm, policy);
      }
      else if ("save".equals(parameter) || "apply".equals(parameter))
      {
         save(policyForm, smm, errors);
         if (errors.isEmpty())
         {
            forward = "savesuccess";
            messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("siteMinderConfig.saveSucceeded"));
         }
      }
      else if ("test".equals(parameter))
      {
         test(policyForm, smm, errors, messages);
      }
      else if ("removeExpressions".equals(parameter))
      {
         // Removing expressions stores the policy right away through modifySiteMinderPolicy,
         // without a separate Save. When nothing is selected, modifyExpressions returns early and
         // the mappings stay as they were.
         SiteMinderPolicy policy = getPolicy(policyForm);
         modifyExpressions(policyForm, policy, errors, true);
         smm.modifySiteMinderPolicy(policy);
         // Only the expression table is refreshed here; the other form fields keep their submitted
         // values.
         populateExpressionTable(policyForm, policy);
      }
      else if ("register".equals(parameter))
      {
         register(policyForm, errors, messages);
      }
      else if ("preregister".equals(parameter) || "redisplay".equals(parameter))
      {
         // keep the values already in the form
      }
      else
      {
         // Default branch: reload every form field from the stored policy named by policyName.
         populateForm(policyForm, getPolicy(policyForm));
      }

      // Runs after every branch, so a password is never echoed back into the rendered page.
      policyForm.setPassword("");

      populateDropdowns(policyForm);

      return WebUtils.findForward(request, mapping, forward, errors);
   }

   private SiteMinderPolicy getPolicy(SiteMinderPolicyForm form)
   {
      return SiteMinderManager.getInstance().getSiteMinderPolicy(form.getPolicyName());
   }

   private void test(SiteMinderPolicyForm form, SiteMinderManager smm, ActionErrors errors,
                     ActionMessages messages)
      throws IOException
   {
      // The form-built policy goes to validatePolicy, and this method makes no add or modify call.
      SiteMinderPolicy policy = getSiteMinderPolicy(form, errors);
      if (errors.isEmpty())
      {
         try
         {
            smm.validatePolicy(policy);
            messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("siteMinderConfig.testSucceeded"));
         }
         catch(Exception e)
         {
            WebUtils.addError(errors, e);
         }
      }
   }
   
   private void save(SiteMinderPolicyForm form, SiteMinderManager smm, ActionErrors errors)
      throws IOException
   {
      SiteMinderPolicy policy = getSiteMinderPolicy(form, errors);
      // Passing false turns every non-blank row of the expression table into a mapping.
      modifyExpressions(form, policy, errors, false);
      if (errors.isEmpty())
      {
         try
         {
            // newForm is reset after the add, so a following apply modifies the policy instead of
            // adding it a second time.
            if (form.isNewForm())
            {
               smm.addSiteMinderPolicy(policy);
               form.setNewForm(false);
            }
            else
               smm.modifySiteMinderPolicy(policy);

            // On success the form is refilled from the policy object that was just saved.
            populateForm(form, policy);
         }
         catch (Exception e)
         {
            WebUtils.addError(errors, e);
         }
      }
   }
   
   /**
    * Each setter that can throw is wrapped on its own, so one bad field does not stop the
    * remaining checks. The policy is returned even when errors were recorded, and callers check
    * the errors before using it.
    */
   private SiteMinderPolicy getSiteMinderPolicy(SiteMinderPolicyForm form, ActionErrors errors)
      throws IOException
   {
      SiteMinderPolicy policy;

      if (form.isNewForm())
      {
         policy = new SiteMinderPolicy();
         policy.setAgentVersion(6.0);
      }
      else
         policy = getPolicy(form);
      
      // Set first, because several later branches read isUseGlobalConfig.
      policy.setUseGlobalConfig(form.isUseGlobalConfig());
      
      try
      {
         String policyName = form.getPolicyName();
         policy.setReferenceName(policyName);
         // One form value serves as both the reference name and the display name.
         policy.setDisplayName(policyName);
      }
      catch (ValidationException e)
      {
         WebUtils.addError(errors, "policyName", e);
      }

      try { policy.setAdminResource(form.getAdminResource()); }
      catch (ValidationException e)
      {
         WebUtils.addError(errors, "adminResource", e);
      }
      
      // With the global configuration, the policy's own admin URL is left as it was.
      if (!policy.isUseGlobalConfig())
      {
         try { policy.setAdminUrl(form.getAdminUrl()); }
         catch (ValidationException e)
         {
            WebUtils.addError(errors, "adminUrl", e);
         }
      }
      
      if (StringUtils.isEmpty(form.getAgentName()))
         errors.add("agentName", new ActionMessage("common.error.required"));
      else
      {
         try { policy.setAgentName(form.getAgentName()); }
         catch (ValidationException e)
         {
            WebUtils.addError(errors, "agentName", e);
         }
      }

      long cacheTimeout = form.getCacheTimeout();
      // For example, 30 minutes becomes 1,800,000 ms, while -1 or 121 is rejected as out of
      // bounds.
      if ((cacheTimeout < 0) || (cacheTimeout > MAX_CACHE_TIMEOUT))
         errors.add("cacheTimeout", new ActionMessage("siteMinderConfig.error.cacheTimeoutOutOfBounds"));
      else
         policy.setCacheTimeout(TimeUnit.MINUTES.toMillis(cacheTimeout));

      // Under the global configuration the agent version is not taken from the form, so it keeps
      // its existing value (6.0 for a new policy).
      if (!policy.isUseGlobalConfig())
         policy.setAgentVersion(form.getAgentType());

      // Only a super user can change the admin-policy flag; for anyone else it keeps its stored
      // value.
      if (AccessManager.getInstance().isCurrentUserSuperUser())
         policy.setAdminPolicy(form.isAdminPolicy());
      
      // Agent version 4.0 needs a server, a secret and three ports. Other versions, when not using
      // the global configuration, need an SmHost file instead.
      if (4.0 == policy.getAgentVersion())
      {
         if (StringUtils.isEmpty(form.getServer()))
            errors.add("server", new ActionMessage("common.error.required"));
         else
         {
            try { policy.setHost(form.getServer()); }
            catch (ValidationException e)
            {
               WebUtils.addError(errors, "server", e);
            }
         }
         
         if (StringUtils.isEmpty(form.getAgentSecret()))
            errors.add("agentSecret", new ActionMessage("common.error.required"));
         else
            policy.setAgentSecret(form.getAgentSecret());

         try { policy.setAuthenticationPort(form.getAuthenticationPort()); }
         catch (ValidationException e)
         {
            WebUtils.addError(errors, "authenticationPort", e);
         }
         
         try { policy.setAuthorizationPort(form.getAuthorizationPort()); }
         catch (ValidationException e)
         {
            WebUtils.addError(errors, "authorizationPort", e);
         }
         
         try { policy.setAccountingPort(form.getAccountingPort()); }
         catch (ValidationException e)
         {
            WebUtils.addError(errors, "accountingPort", e);
         }
      }
      else if (!policy.isUseGlobalConfig())
      {
         FormFile smHostFile = form.getSmHostConfigFile();
         String filename = smHostFile.getFileName();
         // With no upload, the code falls back to the Base64 content carried in the form from an
         // earlier load or register. If there is none, an existing filename still satisfies the
         // requirement.
         if (StringUtils.isEmpty(filename))
         {
            String smHostContent = form.getSmHostData();
            byte[] data = null;
            if (!StringUtils.isBlank(smHostContent))
               data = Base64Codec.decode(smHostContent);

            filename = form.getSmHostFilename();
            if (data != null)
            {
               policy.setSmHostFileName(filename);
               policy.setSmHostConfig(data);
            }
            else if (StringUtils.isEmpty(filename))
               errors.add("smHostConfigFile", new ActionMessage("common.error.required"));
         }
         else
         {
            policy.setSmHostFileName(filename);
            policy.setSmHostConfig(smHostFile.getFileData());
         }
      }

      try { policy.setAttributeIdentifier(form.getAttributeIdentifier()); }
      catch (ValidationException e)
      {
         errors.add("attributeIdentifier", new ActionMessage("common.msg", e.getMessage()));
      }
      
      try { policy.setAcceptFilter(form.getAcceptFilter()); }
      catch (ValidationException e)
      {
         errors.add("acceptFilter", new ActionMessage("common.msg", e.getMessage()));
      }

      policy.setRestrictMenus(form.isRestrictMenus());
      // When menus are not restricted, the role policy reference is cleared to an empty string, so
      // a stale role policy is not kept.
      if (policy.isRestrictMenus())
         policy.setRolePolicyReferenceName(form.getRolePolicy());
      else
         policy.setRolePolicyReferenceName("");

      return policy;
   }

   private void populateForm(SiteMinderPolicyForm form, SiteMinderPolicy policy)
   {
      // If there was no configuration loaded, then we feed the fields with an empty string.
      byte[] smHostConfig = policy.getSmHostConfig();
      // A null host config becomes an empty string, so the form field never holds null.
      String smHostContent = (smHostConfig == null) ? "" : Base64Codec.encodeToString(smHostConfig);

      form.setUseGlobalConfig(policy.isUseGlobalConfig());
      form.setAdminResource(policy.getAdminResource());
      form.setAdminUrl(policy.getAdminUrl());
      form.setAgentName(policy.getAgentName());
      form.setAdminPolicy(policy.isAdminPolicy());
      form.setAgentType(policy.getAgentVersion());
      form.setServer(policy.getHost());
      form.setAgentSecret(policy.getAgentSecret());
      form.setAuthenticationPort(policy.getAuthenticationPort());
      form.setAuthorizationPort(policy.getAuthorizationPort());
      form.setAccountingPort(policy.getAccountingPort());
      form.setSmHostData(smHostContent);
      form.setSmHostFilename(policy.getSmHostFileName());
      form.setAttributeIdentifier(policy.getAttributeIdentifier());
      form.setAcceptFilter(policy.getAcceptFilter());
      form.setRestrictMenus(policy.isRestrictMenus());
      form.setRolePolicy(policy.getRolePolicyReferenceName());
      // toMinutes truncates: 5,400,000 ms shows as 90, and 90,000 ms shows as 1.
      form.setCacheTimeout(TimeUnit.MILLISECONDS.toMinutes(policy.getCacheTimeout()));

      populateExpressionTable(form, policy);
   }

   /**
    * Rows are sorted by filter, then one blank row is appended so the page always offers an empty
    * row for a new expression.
    */
   private void populateExpressionTable(SiteMinderPolicyForm form, SiteMinderPolicy policy)
   {
      TextMapping[] textMappings = policy.getResponseTextMappings();
      List<SiteMinderPolicyForm.MapElement> list = new ArrayList<>();

      for (TextMapping mapping : textMappings)
      {
         String filter = mapping.getFilter();
         String replace = mapping.getReplace();
         list.add(new SiteMinderPolicyForm.MapElement(filter, replace));
      }

      WebUtils.sortByProperty(list, SiteMinderPolicyForm.MapElement.class, "filter", true);

      list.add(new SiteMinderPolicyForm.MapElement("", ""));
      form.setExpressionList(list);
   }

   /**
    * Rebuilds the whole mapping array from the table rows. In removal mode, rows whose index
    * appears as a string in selectedExpressions are skipped. In both modes, rows with a blank
    * filter, including the trailing empty row, are dropped.
    */
   private void modifyExpressions(SiteMinderPolicyForm form, SiteMinderPolicy policy, ActionErrors errors, boolean removeSelectedOnly)
   {
      try
      {
         List<String> selectedList;

         if (form.getSelectedExpressions() == null)
            selectedList = Collections.emptyList();
         else
            selectedList = Arrays.asList(form.getSelectedExpressions());

         if (removeSelectedOnly && selectedList.isEmpty())
         {
            WebUtils.addMessage(errors, "common.error.nothingSelected");
            return;
         }

         List<SiteMinderPolicyForm.MapElement> expressionList = form.getExpressionList();
         List<TextMapping> mappingList = new ArrayList<>();
         
         for (int i = 0 ; i < expressionList.size() ; i++)
         {
            // For example, with four rows and selection {"0","2"}, rows 1 and 3 are kept.
            if (!removeSelectedOnly || (!selectedList.contains(String.valueOf(i))))
            {
               SiteMinderPolicyForm.MapElement mapping = expressionList.get(i);
               String filter = mapping.getFilter();
               String replace = mapping.getReplace();
               if (!StringUtils.isBlank(filter)) // don't add empty one
                  mappingList.add(new TextMapping(filter, replace));
            }
         }

         policy.setResponseTextMappings(mappingList.toArray(new TextMapping[0]));
      }
      catch (Exception e)
      {
         WebUtils.addError(errors, e);
      }
   }

   /**
    * Runs the same checks as the list page's register, but the result goes into the form as a
    * filename plus Base64 text rather than into the manager. It reaches a policy only when a later
    * save of a non-global, non-4.0 policy reads smHostData.
    */
   private void register(SiteMinderPolicyForm form, ActionErrors errors, ActionMessages messages)
   {
      if (StringUtils.isBlank(form.getServer()))
         errors.add("server", new ActionMessage("common.error.required"));
      else if (!AddressValidator.isHostOrAddress(form.getServer()))
         errors.add("server", new ActionMessage("common.error.invalidHost"));
      
      if (!AddressValidator.isValidPort(form.getAuthenticationPort()))
         errors.add("authenticationPort", new ActionMessage("common.error.port"));
      
      if (StringUtils.isEmpty(form.getHost())) errors.add("host", new ActionMessage("common.error.required"));
      if (StringUtils.isEmpty(form.getHostConfigObject()))
         errors.add("hostConfigObject", new ActionMessage("common.error.required"));
      if (StringUtils.isEmpty(form.getUsername()))
         errors.add("username", new ActionMessage("common.error.required"));
      if (StringUtils.isEmpty(form.getPassword()))
         errors.add("password", new ActionMessage("common.error.required"));

      if (errors.isEmpty())
      {
         try
         {
            byte[] data = SiteMinderSupport.generateSmHostConfig(form.getServer(), form.getAuthenticationPort(),
               form.getHost(), form.getHostConfigObject(), form.getUsername(), form.getPassword());
            // The data is encoded before the length check; for an empty result the encoded string
            // is never used.
            String smHostContent = Base64Codec.encodeToString(data);

            if (data.length == 0)
               errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("siteMinderRegHost.registrationFailed"));
            else
            {
               form.setSmHostFilename("SmHost.conf");
               form.setSmHostData(smHostContent);
               messages.add(ActionMessages.GLOBAL_MESSAGE,
                            new ActionMessage("siteMinderRegHost.registrationSucceeded"));
            }
         }
         catch (IOException e)
         {
            errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
         }
      }
   }

   private void populateDropdowns(SiteMinderPolicyForm form)
   {
      // Filled on every request from the AccessManager's current role policies.
      form.setRolePolicies(WebUtils.getDropdown(AccessManager.getInstance().getRolePolicies()));
   }
}

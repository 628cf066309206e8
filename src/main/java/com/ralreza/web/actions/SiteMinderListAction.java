/*
 * Struts action behind the SiteMinder policy list page. The mapping parameter picks one operation
 * (delete, enable, disable, save/apply or register), which acts either on the selected policies or
 * on the shared policy held by the SiteMinderManager singleton, and records each failure in the
 * request's ActionErrors. After the operation, the shared-policy fields are copied back into the
 * form only when no error was recorded, so a failed submit keeps what the user typed. The policy
 * table is rebuilt on every request, and the password is blanked before forwarding.
 */
package com.ralreza.web.actions;

import com.ralreza.auth.siteminder.SiteMinderManager;
import com.ralreza.auth.siteminder.SiteMinderPolicy;
import com.ralreza.auth.siteminder.SiteMinderSupport;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.SiteMinderListForm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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

public class SiteMinderListAction
   extends Action
{
   /**
    * A missing or unrecognised parameter runs no operation; the request then only refreshes the
    * form fields and the policy table.
    */
   public ActionForward execute(ActionMapping mapping, ActionForm form,
                                HttpServletRequest request, HttpServletResponse response)
      throws Exception
   {
      ActionErrors errors = WebUtils.getOrCreateErrors(request);
      ActionMessages messages = WebUtils.getOrCreateMessages(request);
      SiteMinderListForm listForm = (SiteMinderListForm)form;

      String parameter = mapping.getParameter();
      if ("delete".equals(parameter))
      {
         delete(listForm, errors);
      }
      else if ("enable".equals(parameter))
      {
         enable(listForm, errors);
      }
      else if ("disable".equals(parameter))
      {
         disable(listForm, errors);
      }
      else if ("save".equals(parameter) || "apply".equals(parameter))
      {
         save(listForm, errors);
         // The success message is added only when the errors collection is still empty after save
         // has run.
         if (errors.isEmpty())
            messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("siteMinderConfig.saveSucceeded"));
      }
      else if ("register".equals(parameter))
      {
         register(listForm, errors, messages);
      }

      // On error the reload is skipped, so the submitted values stay in the form for correction;
      // on success the form shows what the manager now holds.
      if (errors.isEmpty())
         populateForm(listForm);

      // The table is rebuilt whether or not errors occurred, so it reflects any removals or
      // toggles that succeeded before a later one failed.
      populatePolicies(listForm);

      // Blanking the password here means the submitted value is never rendered back into the page,
      // in any branch.
      listForm.setPassword("");

      return WebUtils.findForward(request, mapping, errors);
   }

   private void populateForm(SiteMinderListForm form)
   {
      SiteMinderManager smm = SiteMinderManager.getInstance();
      SiteMinderPolicy global = smm.getSharedPolicy();

      form.setAgentVersion(global.getAgentVersion());
      form.setAdminUrl(global.getAdminUrl());
      form.setServer(global.getHost());
      form.setSmHostFilename(global.getSmHostFileName());
      form.setAuthenticationPort(global.getAuthenticationPort());
      form.setHide55Version(true);
   }

   /**
    * Builds one table row per policy. Rows marked to use the global configuration show the shared
    * policy's host instead of their own.
    */
   private void populatePolicies(SiteMinderListForm form)
   {
      SiteMinderManager smm = SiteMinderManager.getInstance();
      SiteMinderPolicy global = smm.getSharedPolicy();
      SiteMinderPolicy[] policies = smm.getSiteMinderPolicies();
      List<SiteMinderListForm.SiteMinderPolicy> list = new ArrayList<>(policies.length);
      for (SiteMinderPolicy policy : policies)
      {
         SiteMinderListForm.SiteMinderPolicy smPolicy = new SiteMinderListForm.SiteMinderPolicy();

         smPolicy.setPolicyName(policy.getReferenceName());
         smPolicy.setEnabled(policy.isEnable());
         smPolicy.setAgentName(policy.getAgentName());
         smPolicy.setAdminResource(policy.getAdminResource());
         // For example, a policy with useGlobalConfig true lists the shared policy's host even if
         // its own host field holds something else.
         if (policy.isUseGlobalConfig())
            smPolicy.setPolicyServer(global.getHost());
         else
            smPolicy.setPolicyServer(policy.getHost());

         list.add(smPolicy);
      }

      WebUtils.sortByProperty(list, SiteMinderListForm.SiteMinderPolicy.class, "policyName", true);
      
      form.setList(list);
   }

   private void delete(SiteMinderListForm form, ActionErrors errors)
   {
      SiteMinderManager smm = SiteMinderManager.getInstance();
      
      // Each selected name is removed on its own. A failure adds a message and the loop continues,
      // so part of the selection may be deleted while the rest remains.
      for (String policyName : form.getSelected())
      {
         try
         {
            smm.removeSiteMinderPolicy(policyName);
         }
         catch (Exception e)
         {
            errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
         }
      }
   }

   private void enable(SiteMinderListForm form, ActionErrors errors)
   {
      modify(form, errors, true);
   }

   private void disable(SiteMinderListForm form, ActionErrors errors)
   {
      modify(form, errors, false);
   }

   /**
    * Shared by enable and disable, with the flag choosing the manager call. The lookup sits
    * outside the try, so only failures from enablePolicy or disablePolicy are caught per policy.
    */
   private void modify(SiteMinderListForm form, ActionErrors errors, boolean enable)
   {
      SiteMinderManager smm = SiteMinderManager.getInstance();

      for (String policyName : form.getSelected())
      {
         SiteMinderPolicy policy = smm.getSiteMinderPolicy(policyName);
         try
         {
            if (enable)
               smm.enablePolicy(policy);
            else
               smm.disablePolicy(policy);
         }
         catch (Exception e)
         {
            errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
         }
      }
   }

   /**
    * The shared policy object is changed field by field while validation runs. Only the final
    * setSharedPolicy call stores it, and that call is made only when no error was recorded.
    */
   private void save(SiteMinderListForm form, ActionErrors errors)
      throws IOException
   {
      SiteMinderManager smm = SiteMinderManager.getInstance();
      SiteMinderPolicy policy = smm.getSharedPolicy();
      FormFile smHostFile = form.getSmHostConfigFile();

      try { policy.setAdminUrl(form.getAdminUrl()); }
      catch (ValidationException e)
      {
         WebUtils.addError(errors, "adminUrl", e);
      }

      policy.setAgentVersion(form.getAgentVersion());

      // With no upload, an already stored host-config filename satisfies the requirement. A new
      // upload replaces both the filename and the file contents.
      if (StringUtils.isEmpty(smHostFile.getFileName()))
      {
         if (StringUtils.isEmpty(form.getSmHostFilename()))
            errors.add("smHostConfigFile", new ActionMessage("common.error.required"));
      }
      else
      {
         policy.setSmHostFileName(smHostFile.getFileName());
         policy.setSmHostConfig(smHostFile.getFileData());
      }

      if (errors.isEmpty())
      {
         try
         {
            smm.setSharedPolicy(policy);
         }
         catch (Exception e)
         {
            WebUtils.addError(errors, e);
         }
      }
   }

   /**
    * Every field check runs, so all missing or invalid fields are reported together. Only when
    * none failed is the host config generated and stored in the shared policy as SmHost.conf.
    */
   private void register(SiteMinderListForm form, ActionErrors errors, ActionMessages messages)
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
            SiteMinderManager smm = SiteMinderManager.getInstance();
            SiteMinderPolicy policy = smm.getSharedPolicy();
            byte[] data = SiteMinderSupport.generateSmHostConfig(form.getServer(), form.getAuthenticationPort(),
               form.getHost(), form.getHostConfigObject(), form.getUsername(), form.getPassword());
            // An empty result counts as a failed registration, and the shared policy is left
            // unchanged.
            if (data.length == 0)
               errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("siteMinderRegHost.registrationFailed"));
            else
            {
               policy.setSmHostFileName("SmHost.conf");
               policy.setSmHostConfig(data);
               smm.setSharedPolicy(policy);
               messages.add(ActionMessages.GLOBAL_MESSAGE,
                            new ActionMessage("siteMinderRegHost.registrationSucceeded"));
            }
         }
         catch (IOException | ManagerException e)
         {
            errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
         }
      }
   }
}

/*
 * Serves the managed machine edit page as a Struts action: execute loads the saved
 * ManagedMachinePolicy by the form's reference name, or starts an empty one when the name is
 * empty, and the mapping parameter then chooses to show, save or test it. Save and test both copy
 * the form into the policy through populatePolicy, which records a field-keyed error for each bad
 * field instead of stopping, and go on only when no errors exist. A placeholder password travels
 * both ways: populateForm puts it in the form for existing machines and populatePolicy skips the
 * password while the form still holds it, so a password is only set when the user typed a new one.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.gdm.GdmManager;
import com.ralreza.server.gdm.ManagedMachinePolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.ManagedMachineForm;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Action class to perform operations when administrating managed machine entities.
 *
 */
public final class ManagedMachineAction extends Action
{
   /**
    * Audit Logger.
    */
   private static final TypedLogger logger
      = LoggingManager.getInstance().getAuditLogger();

   /**
    * Constructor.
    */
   public ManagedMachineAction()
   {
      super();
   }

   /**
    * Executes this action.
    *
    * @param mapping The ActionMapping used to select this instance
    * @param form The optional ActionForm bean for this request (if any)
    * @param request The HTTP request we are processing
    * @param response The HTTP response we are creating
    *
    * @return a <code>ActionForward</code> instance describing where and how
    *         control should be forwarded.
    */
   @Override
   public final ActionForward execute(ActionMapping mapping, ActionForm form,
                                HttpServletRequest request,
                                HttpServletResponse response)
      throws Exception
   {
      // Extract attributes we will need
      ManagedMachineForm managedMachineForm = (ManagedMachineForm) form;
      ActionErrors errors = WebUtils.getOrCreateErrors(request);
      ActionMessages messages = WebUtils.getOrCreateMessages(request);

      GdmManager manager = GdmManager.getInstance();

      ManagedMachinePolicy managedMachinePolicy;
      String machineReferenceName = managedMachineForm.getReferenceName();
      // An empty reference name means the form describes a machine not yet saved.
      if (StringUtils.isEmpty(machineReferenceName)) {
         // No reference name: start from an empty policy
         managedMachinePolicy = new ManagedMachinePolicy();
      } else {
         // Otherwise load the saved policy
         managedMachinePolicy = manager.getManagedMachinePolicy(machineReferenceName);
      }

      // The mapping parameter selects the operation.
      String action = mapping.getParameter();

      if ("new".equals(action)) {
         // newMachine is set before populateForm so a new machine gets no placeholder password.
         managedMachineForm.setNewMachine(true);
         populateForm(managedMachineForm, managedMachinePolicy);
      } else if ("save".equals(action)) {
         save(managedMachineForm, managedMachinePolicy, manager, errors);
      } else if ("test".equals(action)) {
         test(managedMachineForm, managedMachinePolicy, errors, messages);
      } else {
         populateForm(managedMachineForm, managedMachinePolicy);
      }
      return WebUtils.findForward(request, mapping, errors);
   }

   private final void populateForm(ManagedMachineForm managedMachineForm, ManagedMachinePolicy policy) {
      managedMachineForm.setDisplayName(policy.getDisplayName());
      managedMachineForm.setHost(policy.getHostName());
      // Ports become strings here and are parsed back by populatePolicy. Example: 8443 becomes
      // "8443".
      managedMachineForm.setWebAdminPort("" + policy.getWebAdminPort());
      managedMachineForm.setGdmPort("" + policy.getGdmPort());
      managedMachineForm.setGdmUser(policy.getGdmUser());
      //Set a hidden password here
      if (!managedMachineForm.isNewMachine()) {
      	 managedMachineForm.setGdmPassword("HIDDEN_PASSWORD");
      }
      managedMachineForm.setSslInitiationPolicy(policy.getSslInitiationPolicy());
      managedMachineForm.setExcludeAgents(policy.isExcludeAgents());
   }

   private final void save(ManagedMachineForm managedMachineForm, ManagedMachinePolicy managedMachinePolicy,
		   GdmManager manager, ActionErrors errors) 
   {  
      // populatePolicy may add errors; any error at all stops the add or modify call.
      populatePolicy(managedMachinePolicy, managedMachineForm, errors);

      if (errors.isEmpty()) {
         try {
            if (managedMachineForm.isNewMachine()) {
               logger.finer("adding new managed machine");
               // The display name also serves as the reference name.
               managedMachinePolicy.setReferenceName(managedMachinePolicy.getDisplayName());
               manager.addManagedMachinePolicy(managedMachinePolicy);
            } else {
               logger.finer("saving existing managed machine");
               manager.modifyManagedMachinePolicy(managedMachinePolicy);
            }
            // Writing the reference name back makes the next request load this saved policy
            // instead of starting a new one.
            managedMachineForm.setReferenceName(managedMachinePolicy.getReferenceName());

         } catch (ManagerException | ValidationException e) {
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
         }
      }
   }

   private final void test(ManagedMachineForm managedMachineForm, ManagedMachinePolicy managedMachinePolicy,
		   ActionErrors errors, ActionMessages messages) 
   {
      populatePolicy(managedMachinePolicy, managedMachineForm, errors);
      if (errors.isEmpty()) {
         try {
            // The policy is checked with the form's values without any add or modify call here.
            GdmManager manager = GdmManager.getInstance();
            manager.applySystemInfo(managedMachinePolicy);
            String messageKey =  "gdmManagedMachine.test.success";
            messages.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage(messageKey));
         } catch (ManagerException | IOException |ValidationException e) {
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("gdmManagedMachine.test.failure", e.getMessage()));
         }
      }
   }

   /**
    * Each field is set in its own try block, so one bad value does not stop the rest, and every
    * error is keyed by its field name so the page can show it next to that input.
    */
   private final void populatePolicy(ManagedMachinePolicy managedMachinePolicy, ManagedMachineForm managedMachineForm, ActionErrors errors) 
   {
        try
        {
            String displayName = managedMachineForm.getDisplayName();
            
            // A blank display name is raised as a ValidationException with text from the logging
            // bundle so it shares the catch below.
            if (StringUtils.isBlank(displayName))
            {
                String logKeyMessage = ResourceBundleWrapper.LOGGING.getString("MOU_ERROR_BLANK_NAME");
                throw new ValidationException(logKeyMessage);
            }
            
            managedMachinePolicy.setDisplayName(displayName);
        }
        catch (ValidationException ex) 
        {
            errors.add("displayName", new ActionMessage("common.msg", ex.getMessage()));
        }
      try
      {
         managedMachinePolicy.setHostName(managedMachineForm.getHost());
      } catch (ValidationException e) {
         errors.add("host", new ActionMessage("common.msg", e.getMessage()));
      }
      try
      {
         // A non-numeric or missing value makes parseInt throw NumberFormatException, reported as
         // common.error.port; a number the setter rejects gets the setter's own message. Example:
         // "80a" gives common.error.port.
         int webAdminPort =
            Integer.parseInt(managedMachineForm.getWebAdminPort());
         managedMachinePolicy.setWebAdminPort(webAdminPort);
      } catch (ValidationException e) {
         errors.add("webAdminPort", new ActionMessage("common.msg", e.getMessage()));
      } catch (NumberFormatException e) {
         errors.add("webAdminPort", new ActionMessage("common.error.port"));
      }
      try
      {
         int gdmPort = Integer.parseInt(managedMachineForm.getGdmPort());
         managedMachinePolicy.setGdmPort(gdmPort);
      } catch (ValidationException e) {
         errors.add("gdmPort", new ActionMessage("common.msg", e.getMessage()));
      } catch (NumberFormatException e) {
         errors.add("gdmPort", new ActionMessage("common.error.port"));
      }
      try
      {
         managedMachinePolicy.setGdmUser(managedMachineForm.getGdmUser());
      } catch (ValidationException e) {
         errors.add("gdmUser", new ActionMessage("common.msg", e.getMessage()));
      }
      // The placeholder means the password field was left unchanged, so no password is added.
      if (!"HIDDEN_PASSWORD".equals(managedMachineForm.getGdmPassword())) {
         try
         {
            managedMachinePolicy.addGdmPassword(managedMachineForm.getGdmPassword());
         } catch (ValidationException e) {
            errors.add("gdmPassword", new ActionMessage("common.msg", e.getMessage()));
         }
      }
      String sslInitiationPolicy = managedMachineForm.getSslInitiationPolicy();
      // An empty SSL initiation policy is required input; the setter is not called in that case.
      if (StringUtils.isEmpty(sslInitiationPolicy)) {
         errors.add("sslInitiationPolicy", new ActionMessage("common.error.required"));
      } else {
         managedMachinePolicy.setSslInitiationPolicy(sslInitiationPolicy);
      }
      // Copied without checks, since a boolean needs no validation.
      managedMachinePolicy.setExcludeAgents(managedMachineForm.isExcludeAgents());
   }
}

/*
 * Carries out the shutdown and reboot commands of the control page, picked by the mapping
 * parameter; any other parameter does nothing before forwarding. Each command first checks the
 * caller's menu permission on the control menu and turns a denial into a global error message
 * instead of an exception. Reboot also needs the server to run as an appliance. The errors and
 * messages collections are taken from the request, so whatever the commands add there is what the
 * forwarded page can show.
 */
package com.ralreza.web.actions;

import com.ralreza.server.XmlServer;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.util.SystemUtil;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.ControlForm;
import com.ralreza.web.menus.MenuId;
import com.ralreza.web.menus.MenuManager;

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
 * Struts action for processing controls.
 *
 */
public class ControlAction
   extends Action
{
   /** Name of web administration service. */
   private static final String WEB_ADMIN = "WebAdmin";


   /** Type-safe logging object. */
   private static final TypedLogger logger =
      LoggingManager.getInstance().getAuditLogger();


   @Override
   public ActionForward execute(
      final ActionMapping mapping,
      final ActionForm form,
      final HttpServletRequest request,
      final HttpServletResponse response)
      throws Exception
   {
      final ActionErrors errors = WebUtils.getOrCreateErrors(request);
      final ActionMessages messages = WebUtils.getOrCreateMessages(request);
      final String parameter = mapping.getParameter();
      // Only the reboot branch casts the form to ControlForm, so a shutdown mapping does not
      // depend on that form type.
      if ("shutdown".equals(parameter)) {
         shutdown(errors, messages);
      } else if ("reboot".equals(parameter)) {
         reboot(errors, (ControlForm)form);
      }
      return WebUtils.findForward(request, mapping, errors);
   }


   /**
    * Shuts down the application server.
    *
    * @param errors <code>ActionErrors</code>
    * @param messages <code>ActionMessages</code>
    */
   private void shutdown(
      final ActionErrors errors,
      final ActionMessages messages)
   {
      // Check that the user has menu permission for shutdown on the control page.
      final AccessManager accessManager = AccessManager.getInstance();
      final MenuManager menuManager = MenuManager.getInstance();
      // The same permission check, level 1 on the control menu, guards reboot as well, so changing
      // it here alone leaves the two commands out of step.
      if (accessManager.hasMenuPermission(menuManager.getMenu(MenuId.CONTROL), 1)) {
         logger.info("XS_INFO_SHUTDOWN_REQUESTED_FROM", WEB_ADMIN);
         // The confirmation message is added only after this call returns normally; if it throws,
         // the exception leaves execute with no message added.
         XmlServer.shutdownServer();
         messages.add(
            ActionMessages.GLOBAL_MESSAGE,
            new ActionMessage("control.shuttingdown"));
      } else {
         errors.add(
            ActionMessages.GLOBAL_MESSAGE,
            new ActionMessage("control.shutdownRequiresPrivilegedAccess"));
      }
   }


   /**
    * Reboots the application server appliance.
    *
    * @param errors <code>ActionErrors</code>
    * @param form <code>ControlForm</code>
    */
   private void reboot(
      final ActionErrors errors,
      final ControlForm form)
   {
      // Check that the user has menu permission for reboot on the control page.
      final MenuManager menuManager = MenuManager.getInstance();
      final AccessManager accessManager = AccessManager.getInstance();
      if (accessManager.hasMenuPermission(menuManager.getMenu(MenuId.CONTROL), 1)) {
         // Permission alone is not enough: off an appliance the request is refused with its own
         // error rather than attempting a reboot.
         if (SystemUtil.isAppliance()) {
            logger.info("XS_INFO_REBOOT_REQUESTED_FROM", WEB_ADMIN);
            XmlServer.reboot();
         } else {
            errors.add(
               ActionMessages.GLOBAL_MESSAGE,
               new ActionMessage("control.rebootNotSupported"));
         }
      } else {
         errors.add(
            ActionMessages.GLOBAL_MESSAGE,
            new ActionMessage("control.rebootRequiresPrivilegedAccess"));
      }
      form.setRebooting(true);
   }
}

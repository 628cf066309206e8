/*
 * Edits and tests the single CoreSV partner policy, found through the key name that CoreSvService
 * supplies. The form holds the service address as separate host, port and path fields, which
 * populateForm splits out of the stored URL. save and test both join those fields back into an
 * http URL. Saving writes the shared policy and then re-reads it into the form. Testing builds a
 * throwaway policy from the form, so nothing is stored.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ManagerException;
import com.ralreza.server.partner.CoreSvPolicy;
import com.ralreza.server.partner.CoreSvService;
import com.ralreza.server.partner.PartnerManager;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.CoreSvForm;

import java.net.URL;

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
 * CoreSV action for handling CoreSV service.
 *
 */
public class CoreSvAction extends Action {

  public ActionForward execute(ActionMapping mapping,
                               ActionForm form,
                               HttpServletRequest request,
                               HttpServletResponse response) throws Exception
  {
    CoreSvForm fg = (CoreSvForm)form;
    ActionErrors ae = WebUtils.getOrCreateErrors(request);

    String op = mapping.getParameter();
    if ("save".equals(op)) {
      save(fg, ae);
      populateForm(fg, ae);
    } else if ("test".equals(op)) {
      test(fg, ae);
    } else {
      populateForm(fg, ae);
    }
    return WebUtils.findForward(request, mapping, ae);
  }


  private CoreSvPolicy getPolicy() {
    // Lookup by the getKeyName
    CoreSvPolicy cp = (CoreSvPolicy)PartnerManager.getInstance().getPartnerPolicy(CoreSvService.getKeyName());

    // When no policy is registered yet, a default one is created and added; a failure to add is
    // ignored and the unregistered policy is still returned.
    if (cp == null) {
      // Some how, this has not been created yet
      cp = new CoreSvPolicy();
      try {
        PartnerManager.getInstance().addPartnerPolicy(cp);
      } catch (ManagerException e) { }
    }
    return cp;
  }


  private void populateForm(CoreSvForm fg, ActionErrors ae) {
    CoreSvPolicy p = getPolicy();
    fg.setEnabled(p.isEnabled());
    fg.setComponentID(p.getComponentID());

    // Disassemble the CoreSvUrl
    try {
      // A null or malformed stored URL throws here and blanks all three fields. A URL with no
      // explicit port yields -1 from getPort, so the form shows "-1".
      URL url = new URL(p.getCoresvUrl());

      fg.setHost(url.getHost());
      fg.setPort(url.getPort() + "");
      fg.setPath(url.getPath());

    } catch (Exception ex) {
      fg.setHost("");
      fg.setPort("");
      fg.setPath("");
    }
  }


  private void save(CoreSvForm fg, ActionErrors ae) {

    CoreSvPolicy p = getPolicy();

    String coresvUrl = "http://" + fg.getHost() + ":"
                       + fg.getPort()
                       + fg.getPath();
    String componentID = fg.getComponentID();
    if (componentID == null) {
      componentID = "";
    }

    p.setCoresvUrl(coresvUrl);
    p.setComponentID(componentID);
    p.setEnabled(fg.isEnabled());

    try {
      PartnerManager.getInstance().modifyPartnerPolicy(p);
    } catch (ManagerException e) {
      WebUtils.addError(ae, e);
    }
  }


  private void test(CoreSvForm fg, ActionErrors ae) {
    // Make up a fake policy
    CoreSvPolicy p = new CoreSvPolicy();

    String coresvUrl = "http://" + fg.getHost() + ":"
                       + fg.getPort()
                       + fg.getPath();
    String componentID = fg.getComponentID();
    if (componentID == null) {
      componentID = "";
    }

    p.setCoresvUrl(coresvUrl);
    p.setComponentID(componentID);
    p.setEnabled(fg.isEnabled());

    // Test the Service
    final String result = CoreSvService.testConnection(p);
    // The test result goes into the errors collection under a global key, so it is shown through
    // the error channel whether or not the connection worked.
    ae.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("coresv.check", result));
  }
}

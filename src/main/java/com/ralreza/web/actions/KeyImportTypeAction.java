/*
 * Chooses the next step of the key import flow from the form type: PKCS12 and JKS go directly to
 * the import forward, and every other type, including a null type, goes to the forward where the
 * input method is chosen.
 */
package com.ralreza.web.actions;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.KeyImportForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class KeyImportTypeAction extends Action {

    public static final TypedLogger logger = LoggingManager.getInstance().getAuditLogger();

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        KeyImportForm keyImportForm = (KeyImportForm) form;
        String type = keyImportForm.getType();
        String forwardAction;
        if ("PKCS12".equals(type)) {
            forwardAction = "import";
        } else if("JKS".equals(type)) {
            forwardAction = "import";
        } else {
            forwardAction = "method";
        }
        // No errors container is passed, since this step adds no validation messages.
        return WebUtils.findForward(request, mapping, forwardAction, null);
    }

}

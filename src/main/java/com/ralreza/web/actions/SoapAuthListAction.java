/*
 * Shows the list of SOAP authentication policies. Before showing it, the action can delete, enable
 * or disable the selected entries, depending on the Struts mapping parameter. execute picks the
 * operation, and every bulk operation writes per-item failures into the one ActionErrors
 * collection without stopping the loop. populateForm runs last on every path, so the page reflects
 * the manager's state after the change. Enable and disable both go through modify, which differs
 * only by the flag it sets.
 */
package com.ralreza.web.actions;

import com.ralreza.auth.soap.SoapAuthManager;
import com.ralreza.auth.soap.SoapAuthPolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.SoapAuthListForm;

import java.util.ArrayList;
import java.util.Collection;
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

public class SoapAuthListAction extends Action {

    protected static final TypedLogger logger = LoggingManager.getInstance().getAuditLogger();

    /* (non-Javadoc)
     * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws Exception {
        ActionErrors errors = WebUtils.getOrCreateErrors(req);
        SoapAuthListForm lform = (SoapAuthListForm)form;

        // The parameter comes from the mapping configuration, not from the request; any other
        // value, null included, only refreshes the list.
        String action = mapping.getParameter();
        if ("delete".equals(action)) {
            delete(lform, errors);
        } else if ("enable".equals(action)) {
            enable(lform, errors);
        } else if ("disable".equals(action)) {
            disable(lform, errors);
        }

        // Rebuilding after the operation makes deleted policies disappear and toggled ones show
        // their new enabled flag.
        populateForm(lform);
        return WebUtils.findForward(req, mapping, errors);
    }

    @SuppressWarnings("unchecked")
    private void populateForm(SoapAuthListForm form) {
        SoapAuthManager mgr = SoapAuthManager.getInstance();
        Collection<SoapAuthPolicy> pols = mgr.getSoapAuthPolicyList();
        List<SoapAuthListForm.SoapAuthPolicy> list = new ArrayList<SoapAuthListForm.SoapAuthPolicy>(pols.size());
        for (SoapAuthPolicy pol : pols) {
            SoapAuthListForm.SoapAuthPolicy listpol = new SoapAuthListForm.SoapAuthPolicy();
            listpol.setDisplayName(pol.getDisplayName());
            listpol.setReferenceName(pol.getReferenceName());
            listpol.setRemotePolicyName(pol.getRemotePolicyName());
            listpol.setRemotePath(pol.getRemotePath());
            listpol.setEnabled(pol.isEnabled());
            // List rows are always built with this flag false.
            listpol.setEnabledNotActive(false);
            list.add(listpol);
        }
        // Rows are ordered on the displayName property of the form-side objects before they are
        // set on the form.
        WebUtils.sortByProperty(list, SoapAuthListForm.SoapAuthPolicy.class, "displayName", true);
        form.setList(list);
    }

    private void delete(SoapAuthListForm form, ActionErrors errors) {
        SoapAuthManager mgr = SoapAuthManager.getInstance();
        String[] selected = form.getSelected();
        // Each selected reference name is removed on its own; a failure adds a global message with
        // the exception text and the loop goes on with the rest.
        for (String sel : selected) {
            try {
                mgr.removeSoapAuthPolicy(sel);
            } catch (Exception e) {
                errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
            }
        }
    }

    private void enable(SoapAuthListForm form, ActionErrors errors) {
        modify(form, errors, true);
    }

    private void disable(SoapAuthListForm form, ActionErrors errors) {
        modify(form, errors, false);
    }

    /**
     * Looks up each selected policy by reference name, sets its enabled flag and passes it back to
     * the manager to store. A failure in either step is recorded per entry, as in delete, without
     * aborting the remaining entries.
     */
    private void modify(SoapAuthListForm form, ActionErrors errors, boolean enabled) {
        SoapAuthManager mgr = SoapAuthManager.getInstance();
        String[] selected = form.getSelected();
        for (String sel : selected) {
            SoapAuthPolicy pol = mgr.getSoapAuthPolicy(sel);
            try {
                pol.setEnabled(enabled);
                mgr.modifySoapAuthPolicy(pol);
            } catch (Exception e) {
                errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
            }
        }
    }
}

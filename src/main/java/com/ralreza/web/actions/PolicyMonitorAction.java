/*
 * Fills the policy monitoring page: whether monitoring is licensed, the timespan choices from
 * PerfMonitoringAction, incoming log counts per gateway, and the policies for the selected gateway
 * and display field. A ProcessException from the monitoring manager becomes an error on the
 * request instead of leaving execute.
 */
package com.ralreza.web.actions;

import com.ralreza.server.monitoring.MonitoringManager;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.restapi.jaxrs.Display;
import com.ralreza.util.EnumUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.PolicyMonitorForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class PolicyMonitorAction extends Action {
    public ActionForward execute(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        ActionErrors errors = WebUtils.getOrCreateErrors(request);

        PolicyMonitorForm policyForm = (PolicyMonitorForm)form;
        try {
            populateForm(policyForm);
        } catch (ProcessException e) {
            WebUtils.addError(errors, e);
        }

        return WebUtils.findForward(request, mapping, errors);
    }

    private void populateForm(PolicyMonitorForm policyForm)
            throws ProcessException
    {
        MonitoringManager mgr = MonitoringManager.getInstance();
        // The licensing check is static on MonitoringManager and sets the central console flag.
        policyForm.setCentralConsole(MonitoringManager.isLicensed());
        policyForm.setTimespanDropdown(PerfMonitoringAction.getTimespanDropdown());
        policyForm.setGateways(mgr.getIncomingLogCounts());

        // The form's field is read as a Display constant, with LAST_HOUR passed as the fallback
        // value.
        Display d = EnumUtils.getEnum(Display.class, policyForm.getField(), Display.LAST_HOUR);
        policyForm.setPolicies(mgr.listPolicies(policyForm.getGateway(), d));
    }
}

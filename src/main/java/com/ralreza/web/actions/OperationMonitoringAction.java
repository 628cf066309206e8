/*
 * Fills the operation monitoring page: populateForm takes the console mode, policy and gateway
 * lists and the operations for the chosen timespan, gateway and policy from MonitoringManager, and
 * execute turns a ProcessException into an error before choosing the forward.
 */
package com.ralreza.web.actions;

import com.ralreza.server.monitoring.MonitoringManager;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.restapi.jaxrs.Display;
import com.ralreza.util.EnumUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.OperationMonitoringForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class OperationMonitoringAction extends Action {
	/**
	 * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm,
	 *      javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public ActionForward execute( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) throws Exception {
		ActionErrors errors = WebUtils.getOrCreateErrors( request );

		OperationMonitoringForm omForm = (OperationMonitoringForm) form;

		try {
			populateForm( omForm );

		} catch ( ProcessException e ) {
			WebUtils.addError( errors, e );
		}

		return WebUtils.findForward( request, mapping, errors );
	}

	private void populateForm( OperationMonitoringForm form ) throws ProcessException {
		MonitoringManager mmgr = MonitoringManager.getInstance();

		// A licensed monitoring manager means this node runs as a central console.
		boolean consoleMode = MonitoringManager.isLicensed();
		form.setCentralConsole( consoleMode );

		// policy list depends on whether this is a central console
		form.setPolicies( consoleMode ? mmgr.getOutgoingLogCounts() : mmgr.getPolicyNames() );

		// Taken from PerfMonitoringAction so both pages offer the same timespans for the same
		// license state.
		form.setTimespanDropdown( PerfMonitoringAction.getTimespanDropdown() );

		// get a list of the gateway Info objects
		form.setGateways( mmgr.getIncomingLogCounts() );

		// The form's field is read as a Display value, with LAST_HOUR given as the default, and
		// operations are filtered by the selected gateway and policy.
		form.setOperations( mmgr.listOperations( EnumUtils.getEnum( Display.class, form.getField(), Display.LAST_HOUR ),
				form.getGateway(), form.getPolicy() ) );
	}
}

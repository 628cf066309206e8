/*
 * Shows gateway performance statistics for a chosen timespan and, when the mapping parameter is
 * "reset", first purges stored statistics in that timespan. execute runs the purge before
 * populateForm, so the list shown already reflects the deletion; a ProcessException from either
 * step becomes an error on the request.
 */
package com.ralreza.web.actions;

import com.ralreza.server.monitoring.MonitoringManager;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.restapi.jaxrs.Display;
import com.ralreza.util.EnumUtils;
import com.ralreza.util.Pair;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.PerfMonitoringForm;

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

public class PerfMonitoringAction extends Action {
	@Override
	public ActionForward execute( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response ) throws Exception {
		ActionErrors errors = WebUtils.getOrCreateErrors( request );
		ActionMessages msgs = WebUtils.getOrCreateMessages( request );

		PerfMonitoringForm pmForm = (PerfMonitoringForm) form;

		try {
			final String action = mapping.getParameter();
			if( "reset".equals( action ) ) {
				// Runs before populateForm so the gateway list is read after rows are deleted.
				resetStats( pmForm, msgs );
			}

			populateForm( pmForm );
		} catch ( ProcessException e ) {
			WebUtils.addError( errors, e );
		}

		return WebUtils.findForward( request, mapping, errors );
	}

	private void resetStats( PerfMonitoringForm form, ActionMessages msgs ) throws ProcessException {
		MonitoringManager mmgr = MonitoringManager.getInstance();
		// The form's field is read as a Display value, with LAST_HOUR given as the default; its
		// first and last entries are the start and end of the range to purge.
		long[] range = EnumUtils.getEnum( Display.class, form.getField(), Display.LAST_HOUR ).getStartEnd();
		long entriesDeleted = mmgr.purgeStats( range[ 0 ], range[ 1 ] );
		// The deleted row count is shown as an informational message, not an error.
		msgs.add( ActionMessages.GLOBAL_MESSAGE,
					new ActionMessage("perfMonitor.rowsDeleted", Long.valueOf( entriesDeleted ) ) );
	}

	private void populateForm( PerfMonitoringForm form ) throws ProcessException {
		form.setTimespanDropdown( getTimespanDropdown() );
		// The same Display parsing as resetStats, so reset and display use the same timespan.
		form.setGateways( MonitoringManager.listGateways( EnumUtils.getEnum( Display.class, form.getField(), Display.LAST_HOUR ) ) );
	}

	/**
	 * Package-visible so OperationMonitoringAction can share it. A licensed manager gets seven
	 * spans, from a minute up to a year; otherwise only four, up to a day.
	 */
	static List<Pair<String, Integer>> getTimespanDropdown() {
		Display[] choices;
		if ( MonitoringManager.isLicensed() ) {
			choices = new Display[] { Display.LAST_MINUTE, Display.LAST_FIVE_MINUTES, Display.LAST_HOUR, Display.LAST_DAY, Display.LAST_WEEK, Display.LAST_MONTH, Display.LAST_YEAR };
		} else {
			choices = new Display[] { Display.LAST_MINUTE, Display.LAST_FIVE_MINUTES, Display.LAST_HOUR, Display.LAST_DAY };
		}
		return WebUtils.getDropdownWithInteger( choices );
	}
}

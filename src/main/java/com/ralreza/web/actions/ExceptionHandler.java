/*
 * Struts exception handler that logs every unhandled exception at severe level to the audit
 * logger. It shows the most specific available message as a global error and forwards either to
 * the path configured for the exception or back to the mapping's input page.
 */
package com.ralreza.web.actions;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.web.WebUtils;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.config.ExceptionConfig;

/**
 * Custom struts exception handler.
 */
public class ExceptionHandler extends org.apache.struts.action.ExceptionHandler {
	private static final TypedLogger exceptionLogger = LoggingManager.getInstance().getAuditLogger();

	/* (non-Javadoc)
	 * @see org.apache.struts.action.ExceptionHandler#execute(java.lang.Exception, org.apache.struts.config.ExceptionConfig, org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public ActionForward execute(Exception ex, ExceptionConfig ae,
			ActionMapping mapping, ActionForm formInstance,
			HttpServletRequest request, HttpServletResponse response) throws ServletException {
		
		Throwable t = ex;
		if (t == null) {
		    // When Struts passes no exception, it falls back to the request attribute "exception".
		    t = (Throwable) request.getAttribute("exception");
		}
		
		exceptionLogger.severe("EH_UNHANDLE_EXCEPTION", t);
		Throwable cause = t.getCause();
		
		
		String msg;
		// Only one level of cause is inspected. A wrapper whose cause says "disk full" shows "disk
		// full", while a cause that has a null message shows nothing.
		if (cause == null)
			msg = t.getMessage();
		else
			msg = cause.getMessage();
		
		ActionErrors errors = WebUtils.getOrCreateErrors(request);
		
		if (msg != null)
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", msg));
		
		ActionForward forward;
        // A path configured on the exception element wins. Otherwise the user goes back to the
        // input form of the failing mapping.
        if (ae.getPath() != null) {
            forward = new ActionForward(ae.getPath());
        } else {
            forward = mapping.getInputForward();
        }

        return forward;
	}
	
}

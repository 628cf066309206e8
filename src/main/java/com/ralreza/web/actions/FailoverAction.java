/*
 * Reads and saves the failover mode and can trigger a synchronize, depending on the mapping
 * parameter. The current policy is fetched once per request and may be null when none exists. save
 * then creates a new one, and display leaves the form's mode untouched. Manager failures from
 * saving or synchronizing become global messages.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ManagerException;
import com.ralreza.server.failover.FailoverManager;
import com.ralreza.server.failover.FailoverManagerException;
import com.ralreza.server.failover.FailoverPolicy;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.FailoverForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * The failover action.
 */
public class FailoverAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {

		FailoverForm ff = (FailoverForm) form;
		ActionErrors errors = WebUtils.getOrCreateErrors(request);
		// May be null when no policy has been saved yet, and both populateForm and save handle
		// that case.
		FailoverPolicy fp = FailoverManager.getInstance().getFailoverPolicy();
		
		String task = mapping.getParameter();
		if ("save".equals(task)) {
			
			save(ff, fp, errors);
			
		} else if ("synchronize".equals(task)) {
			
			synchronize(errors);
			
		} else {
			
			
			// When fp is null the form keeps whatever mode it already holds.
			populateForm(ff, fp);

		}
		
		return WebUtils.findForward(request, mapping, errors);
	}
	
	/** Synchronize. */
	private void synchronize(ActionErrors errors) {
		FailoverManager fm = FailoverManager.getInstance();
		
		try {
			fm.synchronize();
		} catch (FailoverManagerException e) {
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
		}
	}

	/** Populate form. */
	private void populateForm(FailoverForm ff, FailoverPolicy fp) {
		if (fp != null)
			ff.setMode(fp.getMode());
	}
	
	/** Save. */
	private void save(FailoverForm ff, FailoverPolicy fp, ActionErrors errors) {
		// Only the local reference is replaced, so a new policy reaches the manager only through
		// savePolicy.
		if (fp == null)
			fp = new FailoverPolicy();
		
		FailoverManager fm = FailoverManager.getInstance();
		
		fp.setMode(ff.getMode());
		
		try {
			fm.savePolicy(fp);
		} catch (ManagerException e) {
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
		}
	}
}

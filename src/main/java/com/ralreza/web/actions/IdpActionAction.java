/*
 * Struts action behind the IDP action pages; the mapping parameter picks one of four paths. Every
 * path puts problems into the request's shared errors and confirmations into its messages, then
 * returns the same success forward. Saving copies the form's strings and booleans onto an
 * IdpAction, parsing numbers and enum names, and hands it to IdpManager. Showing, or starting a
 * new action, runs the reverse copy through populateForm, so the two copies must list the same
 * fields.
 */
package com.ralreza.web.actions;

import com.ralreza.server.idp.IdpAction;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.IdpActionForm;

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
 * Shows, creates, saves and deletes IDP actions. The mapping parameter picks the operation; without
 * one the action named by the form's referenceId is shown. The manager checks the values.
 */
public class IdpActionAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		final IdpActionForm form = (IdpActionForm) actionForm;
		final ActionErrors errors = WebUtils.getOrCreateErrors(request);
		final ActionMessages messages = WebUtils.getOrCreateMessages(request);
		final IdpManager manager = IdpManager.getInstance();
		final String parameter = mapping.getParameter();

		if ("new".equals(parameter)) {
			form.setNewForm(true);
			// A fresh IdpAction supplies the defaults a new form starts with.
			populateForm(form, new IdpAction());
		} else if ("save".equals(parameter)) {
			// Any lookup, parse or setter that throws ends the save at that point. The catch turns
			// it into one error, and nothing is stored, because add or modify is the last step.
			try {
				// Edits go onto a clone of the stored action, which reaches the manager only
				// through modifyIdpAction at the end. If referenceId names no action, cloning null
				// throws and the catch reports it.
				IdpAction action = form.isNewForm() ? new IdpAction() : manager.getIdpAction(form.getReferenceId()).clone();
				action.setDisplayName(form.getDisplayName().trim());
				action.setDescription(form.getDescription());
				action.setAbort(form.isAbort());
				action.setStealth(form.isStealth());
				action.setLogging(form.isLogging());
				action.setLoggingWait(toInt(form.getLoggingWait()));
				action.setUseAlert(form.isUseAlert());
				action.setUserPolicy(form.getUserPolicy());
				action.setAlertWait(toInt(form.getAlertWait()));
				action.setSnmpTrapAlert(form.isSnmpTrapAlert());
				action.setSnmpTrapWait(toInt(form.getSnmpTrapWait()));
				action.setProcessAlert(form.isProcessAlert());
				// valueOf needs the exact constant name and otherwise throws
				// IllegalArgumentException, which the catch reports.
				action.setProcessType(ProcessType.valueOf(form.getProcessType()));
				action.setProcessName(form.getProcessName());
				action.setUseQuarantineToDatabase(form.isUseQuarantineToDatabase());
				action.setQuarantineDatabasePolicy(form.getQuarantineDatabasePolicy());
				action.setUseQuarantineToRemotePolicy(form.isUseQuarantineToRemotePolicy());
				action.setQuarantineRemotePolicy(form.getQuarantineRemotePolicy());
				action.setQuarantineRemotePolicyPath(form.getQuarantineRemotePolicyPath());
				action.setUseAuditDatabase(form.isUseAuditDatabase());
				action.setAuditDatabasePolicy(form.getAuditDatabasePolicy());
				action.setAccessRestrictionEnum(IdpAction.Restriction.valueOf(form.getAccessRestriction()));
				action.setAccessRestrictionPeriod(toInt(form.getAccessRestrictionPeriod()));
				action.setThrottlePercent(toInt(form.getThrottlePercent()));
				if (form.isNewForm()) {
					// A new action's reference name is its trimmed display name. After adding, the
					// form switches to edit mode under that name, so the next save modifies the
					// action instead of adding it again.
					action.setReferenceName(action.getDisplayName());
					manager.addIdpAction(action);
					form.setNewForm(false);
					form.setReferenceId(action.getReferenceName());
				} else {
					manager.modifyIdpAction(action);
				}
				messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("idpAction.message.saved"));
			} catch (Exception e) {
				WebUtils.addError(errors, e);
			}
		} else if ("delete".equals(parameter)) {
			// With nothing selected the parameter is absent and no removal runs. Each name is
			// removed on its own, so a failure is reported and the remaining names are still
			// removed.
			String[] selected = request.getParameterValues("selected");
			for (String name : selected == null ? new String[0] : selected) {
				try {
					manager.removeIdpAction(name);
				} catch (Exception e) {
					WebUtils.addError(errors, e);
				}
			}
		} else {
			// If no action matches, an error naming the referenceId is added and the form keeps
			// its values.
			IdpAction action = manager.getIdpAction(form.getReferenceId());
			if (action == null) {
				errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("common.error.exist.struts", form.getReferenceId()));
			} else {
				populateForm(form, action);
			}
		}
		return WebUtils.findForward(request, mapping, WebUtils.SUCCESS, errors);
	}

	/**
	 * Trims before parsing, so " 30 " gives 30. A null or non-numeric value throws, and the save's
	 * catch reports it.
	 */
	private static int toInt(String value) {
		return Integer.parseInt(value.trim());
	}

	/**
	 * Numbers become decimal strings and enums become their constant names, the forms that save
	 * parses back.
	 */
	private void populateForm(IdpActionForm form, IdpAction action) {
		form.setReferenceId(action.getReferenceName());
		form.setDisplayName(action.getDisplayName());
		form.setDescription(action.getDescription());
		form.setAbort(action.isAbort());
		form.setStealth(action.isStealth());
		form.setLogging(action.isLogging());
		form.setLoggingWait(String.valueOf(action.getLoggingWait()));
		form.setUseAlert(action.isUseAlert());
		form.setUserPolicy(action.getUserPolicy());
		form.setAlertWait(String.valueOf(action.getAlertWait()));
		form.setSnmpTrapAlert(action.isSnmpTrapAlert());
		form.setSnmpTrapWait(String.valueOf(action.getSnmpTrapWait()));
		form.setProcessAlert(action.isProcessAlert());
		form.setProcessType(action.getProcessType().name());
		form.setProcessName(action.getProcessName());
		form.setUseQuarantineToDatabase(action.isUseQuarantineToDatabase());
		form.setQuarantineDatabasePolicy(action.getQuarantineDatabasePolicy());
		form.setUseQuarantineToRemotePolicy(action.isUseQuarantineToRemotePolicy());
		form.setQuarantineRemotePolicy(action.getQuarantineRemotePolicy());
		form.setQuarantineRemotePolicyPath(action.getQuarantineRemotePolicyPath());
		form.setUseAuditDatabase(action.isUseAuditDatabase());
		form.setAuditDatabasePolicy(action.getAuditDatabasePolicy());
		form.setAccessRestriction(action.getAccessRestrictionEnum().name());
		form.setAccessRestrictionPeriod(String.valueOf(action.getAccessRestrictionPeriod()));
		form.setThrottlePercent(String.valueOf(action.getThrottlePercent()));
	}
}

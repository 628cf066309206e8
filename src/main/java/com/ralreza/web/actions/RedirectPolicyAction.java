/*
 * Struts action for the redirect policies kept by CommunicationManager. A policy covers four
 * cases: no credentials, failed authentication, successful authentication and error. Each case has
 * a redirect flag, a URI, a use-host flag, a process name and an optional process type; the policy
 * also holds the URI parameter name and whether the original URI is included. Save copies the form
 * onto a new policy or a clone of the stored one, then adds or modifies it; populateForm makes the
 * reverse copy.
 */
package com.ralreza.web.actions;

import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.http.RedirectPolicy;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.RedirectPolicyForm;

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
 * Shows, creates, saves and deletes redirect policies. The mapping parameter picks the operation;
 * without one the policy named by the form's referenceId is shown.
 */
public class RedirectPolicyAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		final RedirectPolicyForm form = (RedirectPolicyForm) actionForm;
		final ActionErrors errors = WebUtils.getOrCreateErrors(request);
		final ActionMessages messages = WebUtils.getOrCreateMessages(request);
		final CommunicationManager manager = CommunicationManager.getInstance();
		final String parameter = mapping.getParameter();

		if ("new".equals(parameter)) {
			form.setNewForm(true);
			populateForm(form, new RedirectPolicy());
		} else if ("save".equals(parameter)) {
			try {
				// Changes go onto a clone of the stored policy; if referenceId names none, cloning
				// null throws and the catch reports it. Any exception from here up to the store
				// ends the save with nothing stored.
				RedirectPolicy policy = form.isNewForm() ? new RedirectPolicy() : manager.getRedirectPolicy(form.getReferenceId()).clone();
				// The form's display name must not be null, or trim throws and the save is
				// reported as failed.
				policy.setDisplayName(form.getDisplayName().trim());
				policy.setDescription(form.getDescription());
				policy.setRedirectNoCredentials(form.isRedirectNoCredentials());
				policy.setNoCredentialsUri(form.getNoCredentialsUri());
				policy.setUseHostOnNoCredentials(form.isUseHostOnNoCredentials());
				policy.setProcessNameOnNoCredentials(form.getProcessNameOnNoCredentials());
				// Each of the four process types is optional: a blank field clears it instead of
				// failing.
				policy.setProcessTypeOnNoCredentials(toProcessType(form.getProcessTypeOnNoCredentials()));
				policy.setRedirectOnAuthFails(form.isRedirectOnAuthFails());
				policy.setOnAuthFailsUri(form.getOnAuthFailsUri());
				policy.setUseHostOnAuthFails(form.isUseHostOnAuthFails());
				policy.setProcessNameOnAuthFails(form.getProcessNameOnAuthFails());
				policy.setProcessTypeOnAuthFails(toProcessType(form.getProcessTypeOnAuthFails()));
				policy.setRedirectOnAuthSuccess(form.isRedirectOnAuthSuccess());
				policy.setOnAuthSucceedsUri(form.getOnAuthSucceedsUri());
				policy.setUseHostOnAuthSucceeds(form.isUseHostOnAuthSucceeds());
				policy.setProcessNameOnAuthSuccess(form.getProcessNameOnAuthSuccess());
				policy.setProcessTypeOnAuthSuccess(toProcessType(form.getProcessTypeOnAuthSuccess()));
				policy.setRedirectOnError(form.isRedirectOnError());
				policy.setOnErrorUri(form.getOnErrorUri());
				policy.setUseHostOnError(form.isUseHostOnError());
				policy.setProcessNameOnError(form.getProcessNameOnError());
				policy.setProcessTypeOnError(toProcessType(form.getProcessTypeOnError()));
				policy.setUriParameterName(form.getUriParameterName());
				policy.setIncludeOriginalUri(form.isIncludeOriginalUri());
				if (form.isNewForm()) {
					// A new policy's reference name is its trimmed display name. The form then
					// switches to edit mode under that name, so a second save modifies the policy
					// rather than adding it.
					policy.setReferenceName(policy.getDisplayName());
					manager.addRedirectPolicy(policy);
					form.setNewForm(false);
					form.setReferenceId(policy.getReferenceName());
				} else {
					manager.modifyRedirectPolicy(policy);
				}
				messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("redirectPolicy.message.saved"));
			} catch (Exception e) {
				WebUtils.addError(errors, e);
			}
		} else if ("delete".equals(parameter)) {
			// With no selection nothing is removed. Each removal is tried on its own, so a failure
			// does not stop the rest.
			String[] selected = request.getParameterValues("selected");
			for (String name : selected == null ? new String[0] : selected) {
				try {
					manager.removeRedirectPolicy(name);
				} catch (Exception e) {
					WebUtils.addError(errors, e);
				}
			}
		} else {
			// If no policy matches, the form keeps its values and an error naming the referenceId
			// is added.
			RedirectPolicy policy = manager.getRedirectPolicy(form.getReferenceId());
			if (policy == null) {
				errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("common.error.exist.struts", form.getReferenceId()));
			} else {
				populateForm(form, policy);
			}
		}
		return WebUtils.findForward(request, mapping, WebUtils.SUCCESS, errors);
	}

	private void populateForm(RedirectPolicyForm form, RedirectPolicy policy) {
		form.setReferenceId(policy.getReferenceName());
		form.setDisplayName(policy.getDisplayName());
		form.setDescription(policy.getDescription());
		form.setRedirectNoCredentials(policy.isRedirectNoCredentials());
		form.setNoCredentialsUri(policy.getNoCredentialsUri());
		form.setUseHostOnNoCredentials(policy.isUseHostOnNoCredentials());
		form.setProcessNameOnNoCredentials(policy.getProcessNameOnNoCredentials());
		// A missing process type becomes a null field, which toProcessType reads back as null on
		// the next save.
		form.setProcessTypeOnNoCredentials(policy.getProcessTypeOnNoCredentials() == null ? null : policy.getProcessTypeOnNoCredentials().name());
		form.setRedirectOnAuthFails(policy.isRedirectOnAuthFails());
		form.setOnAuthFailsUri(policy.getOnAuthFailsUri());
		form.setUseHostOnAuthFails(policy.isUseHostOnAuthFails());
		form.setProcessNameOnAuthFails(policy.getProcessNameOnAuthFails());
		form.setProcessTypeOnAuthFails(policy.getProcessTypeOnAuthFails() == null ? null : policy.getProcessTypeOnAuthFails().name());
		form.setRedirectOnAuthSuccess(policy.isRedirectOnAuthSuccess());
		form.setOnAuthSucceedsUri(policy.getOnAuthSucceedsUri());
		form.setUseHostOnAuthSucceeds(policy.isUseHostOnAuthSucceeds());
		form.setProcessNameOnAuthSuccess(policy.getProcessNameOnAuthSuccess());
		form.setProcessTypeOnAuthSuccess(policy.getProcessTypeOnAuthSuccess() == null ? null : policy.getProcessTypeOnAuthSuccess().name());
		form.setRedirectOnError(policy.isRedirectOnError());
		form.setOnErrorUri(policy.getOnErrorUri());
		form.setUseHostOnError(policy.isUseHostOnError());
		form.setProcessNameOnError(policy.getProcessNameOnError());
		form.setProcessTypeOnError(policy.getProcessTypeOnError() == null ? null : policy.getProcessTypeOnError().name());
		form.setUriParameterName(policy.getUriParameterName());
		form.setIncludeOriginalUri(policy.isIncludeOriginalUri());
	}

	/**
	 * Null, empty or whitespace gives null. Otherwise the untrimmed value goes to valueOf, so it
	 * must match a ProcessType constant name exactly; " X " with surrounding spaces throws
	 * IllegalArgumentException.
	 */
	private static ProcessType toProcessType(String value) {
		return value == null || value.trim().length() == 0 ? null : ProcessType.valueOf(value);
	}
}

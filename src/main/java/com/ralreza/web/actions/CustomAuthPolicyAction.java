/*
 * Runs the custom authentication policy pages through a single execute method chosen by the
 * mapping parameter. "new" fills the form from a fresh policy and marks it new, "save" copies
 * every form field onto a new or cloned policy and adds or modifies it, "delete" removes the
 * selected names, and any other value shows a stored policy. The form's newForm flag and
 * referenceId carry state between requests, and a successful first save turns them into those of
 * the stored policy.
 */
package com.ralreza.web.actions;

import com.ralreza.auth.custom.CustomAuthManager;
import com.ralreza.auth.custom.CustomAuthPolicy;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.CustomAuthPolicyForm;

import java.util.concurrent.TimeUnit;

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
 * Shows, creates, saves and deletes custom authentication policies. The mapping parameter picks
 * the operation; without one the policy named by the form's referenceId is shown.
 */
public class CustomAuthPolicyAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		final CustomAuthPolicyForm form = (CustomAuthPolicyForm) actionForm;
		final ActionErrors errors = WebUtils.getOrCreateErrors(request);
		final ActionMessages messages = WebUtils.getOrCreateMessages(request);
		final CustomAuthManager manager = CustomAuthManager.getInstance();
		final String parameter = mapping.getParameter();

		if ("new".equals(parameter)) {
			form.setNewForm(true);
			populateForm(form, new CustomAuthPolicy());
		} else if ("save".equals(parameter)) {
			try {
				// When an existing policy can no longer be found, clone fails on null; the catch
				// below turns that into a page error.
				CustomAuthPolicy policy = form.isNewForm() ? new CustomAuthPolicy() : manager.getCustomAuthPolicy(form.getReferenceId()).clone();
				// A display name missing from the form also fails here and is reported the same
				// way.
				policy.setDisplayName(form.getDisplayName().trim());
				policy.setDescription(form.getDescription());
				policy.setEnabled(form.isEnabled());
				// The form holds minutes and the policy holds milliseconds: "15" gives 900000.
				// Text that is not a number throws, and the catch reports it.
				policy.setCacheTimeout(TimeUnit.MINUTES.toMillis(Long.parseLong(form.getCacheTimeout().trim())));
				policy.setCookieName(form.getCookieName());
				// The form value must match a ProcessType constant exactly; any other value
				// throws, and the error is reported.
				policy.setRequestProcessType(ProcessType.valueOf(form.getRequestProcessType()));
				policy.setRequestProcessName(form.getRequestProcessName());
				policy.setUserNameParameter(form.getUserNameParameter());
				policy.setPasswordParameter(form.getPasswordParameter());
				policy.setCookieNameParameter(form.getCookieNameParameter());
				policy.setCookieValueParameter(form.getCookieValueParameter());
				policy.setEmailParameter(form.getEmailParameter());
				policy.setSha1Parameter(form.getSha1Parameter());
				policy.setCertParameter(form.getCertParameter());
				policy.setDnParameter(form.getDnParameter());
				policy.setRestrictMenus(form.isRestrictMenus());
				// Without menu restriction the role policy is saved as an empty string, whatever
				// the form holds.
				policy.setRolePolicyReferenceName(form.isRestrictMenus() ? form.getRolePolicy() : "");
				if (form.isNewForm()) {
					// As with other policies, a new policy takes its display name as its reference
					// name.
					policy.setReferenceName(policy.getDisplayName());
					manager.addCustomAuthPolicy(policy);
					// These two updates let the next save of the same form modify the stored
					// policy instead of adding it again.
					form.setNewForm(false);
					form.setReferenceId(policy.getReferenceName());
				} else {
					manager.modifyCustomAuthPolicy(policy);
				}
				messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("customAuthPolicy.message.saved"));
			} catch (Exception e) {
				WebUtils.addError(errors, e);
			}
		} else if ("delete".equals(parameter)) {
			String[] selected = request.getParameterValues("selected");
			// No selection means nothing is removed.
			for (String name : selected == null ? new String[0] : selected) {
				// Each removal has its own try, so one failure is reported without stopping the
				// rest.
				try {
					manager.removeCustomAuthPolicy(name);
				} catch (Exception e) {
					WebUtils.addError(errors, e);
				}
			}
		} else {
			CustomAuthPolicy policy = manager.getCustomAuthPolicy(form.getReferenceId());
			if (policy == null) {
				errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("common.error.exist.struts", form.getReferenceId()));
			} else {
				populateForm(form, policy);
			}
		}
		return WebUtils.findForward(request, mapping, WebUtils.SUCCESS, errors);
	}

	private void populateForm(CustomAuthPolicyForm form, CustomAuthPolicy policy) {
		form.setReferenceId(policy.getReferenceName());
		form.setDisplayName(policy.getDisplayName());
		form.setDescription(policy.getDescription());
		form.setEnabled(policy.isEnabled());
		// Converting to minutes truncates, so 90000 ms shows as 1.
		form.setCacheTimeout(String.valueOf(TimeUnit.MILLISECONDS.toMinutes(policy.getCacheTimeout())));
		form.setCookieName(policy.getCookieName());
		form.setRequestProcessType(policy.getRequestProcessType() == null ? null : policy.getRequestProcessType().name());
		form.setRequestProcessName(policy.getRequestProcessName());
		form.setUserNameParameter(policy.getUserNameParameter());
		form.setPasswordParameter(policy.getPasswordParameter());
		form.setCookieNameParameter(policy.getCookieNameParameter());
		form.setCookieValueParameter(policy.getCookieValueParameter());
		form.setEmailParameter(policy.getEmailParameter());
		form.setSha1Parameter(policy.getSha1Parameter());
		form.setCertParameter(policy.getCertParameter());
		form.setDnParameter(policy.getDnParameter());
		form.setRestrictMenus(policy.isRestrictMenus());
		form.setRolePolicy(policy.getRolePolicyReferenceName());
	}
}

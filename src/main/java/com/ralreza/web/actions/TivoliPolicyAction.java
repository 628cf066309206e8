/*
 * Handles the Tivoli policy page by doing one operation per call, chosen by the mapping's
 * parameter. It moves values between TivoliPolicyForm and TivoliPolicy objects held by the
 * TivoliManager singleton. "new" fills the form from a fresh policy through populateForm, "save"
 * copies the form into a new or cloned policy and adds or modifies it, and "delete" removes each
 * selected name. Every branch reports into the request's shared errors and messages, and the
 * forward is chosen with those errors.
 */
package com.ralreza.web.actions;

import com.ralreza.auth.tivoli.TivoliManager;
import com.ralreza.auth.tivoli.TivoliPolicy;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.TivoliPolicyForm;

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
 * Shows, creates, saves and deletes Tivoli Access Manager policies. The mapping parameter picks the
 * operation; without one the policy named by the form's policyName is shown.
 */
public class TivoliPolicyAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		final TivoliPolicyForm form = (TivoliPolicyForm) actionForm;
		// These are the request's own collections, so what this call adds joins anything already
		// recorded and reaches the forward and the page.
		final ActionErrors errors = WebUtils.getOrCreateErrors(request);
		final ActionMessages messages = WebUtils.getOrCreateMessages(request);
		final TivoliManager manager = TivoliManager.getInstance();
		final String parameter = mapping.getParameter();

		if ("new".equals(parameter)) {
			// Marks the form as new so that the next save adds a policy instead of modifying one.
			form.setNewForm(true);
			populateForm(form, new TivoliPolicy());
		} else if ("save".equals(parameter)) {
			try {
				// An existing policy is edited as a clone, and the manager receives the changed
				// copy through modifyTivoliPolicy. If no policy has that name, the lookup gives
				// null and clone throws, which the catch below reports.
				TivoliPolicy policy = form.isNewForm() ? new TivoliPolicy() : manager.getTivoliPolicy(form.getPolicyName()).clone();
				policy.setDisplayName(form.getPolicyName().trim());
				policy.setHost(form.getHost().trim());
				// The port text is trimmed before parsing, so " 8080 " gives 8080. Non-numeric
				// text throws NumberFormatException, which is caught below, and nothing is saved.
				policy.setPort(Integer.parseInt(form.getPort().trim()));
				policy.setResourceName(form.getResourceName());
				policy.setSecureHttp(form.isSecureHttp());
				policy.setSslPolicy(form.getSslPolicy());
				policy.setRestrictMenus(form.isRestrictMenus());
				// The role policy is kept only while menus are restricted; otherwise the empty
				// string clears it.
				policy.setRolePolicyReferenceName(form.isRestrictMenus() ? form.getRolePolicy() : "");
				if (form.isNewForm()) {
					// A new policy's reference name is taken from its display name when it is
					// first added.
					policy.setReferenceName(policy.getDisplayName());
					manager.addTivoliPolicy(policy);
					// Cleared only after a successful add, so saving the same form again modifies
					// the policy instead of adding a second one.
					form.setNewForm(false);
				} else {
					manager.modifyTivoliPolicy(policy);
				}
				messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("tivoli.message.saved"));
			} catch (Exception e) {
				WebUtils.addError(errors, e);
			}
		} else if ("delete".equals(parameter)) {
			String[] selected = request.getParameterValues("selected");
			// With no "selected" parameter, the loop runs over an empty array and removes nothing.
			for (String name : selected == null ? new String[0] : selected) {
				// Each name has its own try, so one failed removal is recorded and the remaining
				// names are still removed.
				try {
					manager.removeTivoliPolicy(name);
				} catch (Exception e) {
					WebUtils.addError(errors, e);
				}
			}
		} else {
			TivoliPolicy policy = manager.getTivoliPolicy(form.getPolicyName());
			if (policy == null) {
				errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("common.error.exist.struts", form.getPolicyName()));
			} else {
				populateForm(form, policy);
			}
		}
		return WebUtils.findForward(request, mapping, WebUtils.SUCCESS, errors);
	}

	/**
	 * Copies a policy into the form, turning the port into decimal text (443 gives "443"). The
	 * form's policyName receives the reference name, which a later save uses to look the policy
	 * up.
	 */
	private void populateForm(TivoliPolicyForm form, TivoliPolicy policy) {
		form.setPolicyName(policy.getReferenceName());
		form.setHost(policy.getHost());
		form.setPort(String.valueOf(policy.getPort()));
		form.setResourceName(policy.getResourceName());
		form.setSecureHttp(policy.isSecureHttp());
		form.setSslPolicy(policy.getSslPolicy());
		form.setRestrictMenus(policy.isRestrictMenus());
		form.setRolePolicy(policy.getRolePolicyReferenceName());
	}
}

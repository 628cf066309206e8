/*
 * Handles the XACML policy page by doing one operation per call, chosen by the mapping's
 * parameter. It moves values between XacmlPolicyForm and XacmlPolicy objects held by the
 * XacmlManager singleton. "new" fills the form from manager.createXacmlPolicy, "save" copies the
 * form into a new or cloned policy and adds or modifies it, and "delete" removes the selected
 * names one by one. Cache timeouts are entered in seconds but stored in milliseconds, and the
 * version is carried as an enum constant name. Errors and messages go into the request's shared
 * collections, and the forward is chosen with the errors.
 */
package com.ralreza.web.actions;

import com.ralreza.server.security.xacml.XacmlManager;
import com.ralreza.server.security.xacml.XacmlPolicy;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.XacmlPolicyForm;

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
 * Shows, creates, saves and deletes XACML policies. The mapping parameter picks the operation;
 * without one the policy named by the form's referenceId is shown.
 */
public class XacmlPolicyAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		final XacmlPolicyForm form = (XacmlPolicyForm) actionForm;
		final ActionErrors errors = WebUtils.getOrCreateErrors(request);
		final ActionMessages messages = WebUtils.getOrCreateMessages(request);
		final XacmlManager manager = XacmlManager.getInstance();
		final String parameter = mapping.getParameter();

		if ("new".equals(parameter)) {
			form.setNewForm(true);
			// The form starts from the policy the manager creates, not from a bare constructor, so
			// the manager's starting values appear on the page.
			populateForm(form, manager.createXacmlPolicy());
		} else if ("save".equals(parameter)) {
			try {
				// An existing policy is edited as a clone and handed to modifyXacmlPolicy. If the
				// referenceId names no policy, the lookup gives null, clone throws, and the catch
				// below reports it.
				XacmlPolicy policy = form.isNewForm() ? new XacmlPolicy() : (XacmlPolicy) manager.getXacmlPolicy(form.getReferenceId()).clone();
				policy.setDisplayName(form.getDisplayName().trim());
				policy.setDescription(form.getDescription());
				// The form's text must be the exact name of an XacmlVersion constant; any other
				// text, or null, makes valueOf throw, and the catch reports it.
				policy.setVersion(XacmlPolicy.XacmlVersion.valueOf(form.getVersion()));
				policy.setRemotePolicyName(form.getRemotePolicyName());
				policy.setRemotePath(form.getRemotePath());
				policy.setSamlIssuer(form.getSamlIssuer());
				policy.setConsent(form.getConsent());
				policy.setSubjectDataType(form.getSubjectDataType());
				policy.setResourceDataType(form.getResourceDataType());
				policy.setActionDataType(form.getActionDataType());
				// Seconds become milliseconds: "30" (after trimming) gives 30000. Non-numeric text
				// throws NumberFormatException, and nothing is saved.
				policy.setCacheTimeout(TimeUnit.SECONDS.toMillis(Long.parseLong(form.getCacheTimeout().trim())));
				if (form.isNewForm()) {
					// A new policy's reference name is taken from its display name when it is
					// first added.
					policy.setReferenceName(policy.getDisplayName());
					manager.addXacmlPolicy(policy);
					form.setNewForm(false);
					// After an add, the form names the stored policy and is no longer new, so
					// saving again looks that policy up and modifies it.
					form.setReferenceId(policy.getReferenceName());
				} else {
					manager.modifyXacmlPolicy(policy);
				}
				messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("xacmlPolicy.message.saved"));
			} catch (Exception e) {
				// Any failure becomes an error, and the saved message above is never added.
				WebUtils.addError(errors, e);
			}
		} else if ("delete".equals(parameter)) {
			String[] selected = request.getParameterValues("selected");
			// With no "selected" parameter, nothing is removed. Each name has its own try, so one
			// failure does not stop the rest.
			for (String name : selected == null ? new String[0] : selected) {
				try {
					manager.removeXacmlPolicy(name);
				} catch (Exception e) {
					WebUtils.addError(errors, e);
				}
			}
		} else {
			XacmlPolicy policy = manager.getXacmlPolicy(form.getReferenceId());
			if (policy == null) {
				// The shown policy is missing, so an error naming the referenceId is added and the
				// form is left as it was.
				errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("common.error.exist.struts", form.getReferenceId()));
			} else {
				populateForm(form, policy);
			}
		}
		return WebUtils.findForward(request, mapping, WebUtils.SUCCESS, errors);
	}

	private void populateForm(XacmlPolicyForm form, XacmlPolicy policy) {
		form.setReferenceId(policy.getReferenceName());
		form.setDisplayName(policy.getDisplayName());
		form.setDescription(policy.getDescription());
		// Stored as the constant's name, which valueOf in the save branch turns back into the same
		// version.
		form.setVersion(policy.getVersion().name());
		form.setRemotePolicyName(policy.getRemotePolicyName());
		form.setRemotePath(policy.getRemotePath());
		form.setSamlIssuer(policy.getSamlIssuer());
		form.setConsent(policy.getConsent());
		form.setSubjectDataType(policy.getSubjectDataType());
		form.setResourceDataType(policy.getResourceDataType());
		form.setActionDataType(policy.getActionDataType());
		// Milliseconds become whole seconds, dropping any remainder: 30000 gives "30", and 1500
		// gives "1".
		form.setCacheTimeout(String.valueOf(TimeUnit.MILLISECONDS.toSeconds(policy.getCacheTimeout())));
	}
}

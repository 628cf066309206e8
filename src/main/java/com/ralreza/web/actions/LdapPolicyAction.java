/*
 * Struts action for LDAP authentication policies; setAdvanceView from AuthPolicyAction runs first
 * on every request. Save and test both build a policy from the form through populatePolicy, which
 * reports every refused field at once. Save then adds or modifies the policy through LdapManager.
 * Test only opens a connection with it.
 */
package com.ralreza.web.actions;

import com.ralreza.auth.ldap.LdapManager;
import com.ralreza.auth.ldap.LdapPolicy;
import com.ralreza.server.ValidationException;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.LdapPolicyForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Shows, creates, saves, tests and deletes LDAP policies. The mapping parameter picks the operation;
 * without one the policy named by the form's policyName is shown.
 */
public class LdapPolicyAction extends AuthPolicyAction {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		final LdapPolicyForm form = (LdapPolicyForm) actionForm;
		final ActionErrors errors = WebUtils.getOrCreateErrors(request);
		final ActionMessages messages = WebUtils.getOrCreateMessages(request);
		final LdapManager manager = LdapManager.getInstance();
		final String parameter = mapping.getParameter();
		setAdvanceView(form, request, response, "ldapPolicyAdvancedView");

		if ("new".equals(parameter)) {
			form.setNewForm(true);
			populateForm(form, new LdapPolicy());
		} else if ("save".equals(parameter)) {
			// Nothing is stored when any field was refused, and the form keeps the entered values
			// for correction.
			LdapPolicy policy = populatePolicy(form, manager, errors);
			if (errors.isEmpty()) {
				try {
					if (form.isNewForm()) {
						manager.addLdapPolicy(policy);
						form.setNewForm(false);
					} else {
						manager.modifyLdapPolicy(policy);
					}
					// The form is pointed at the stored reference name, so after a new policy is
					// added the next save modifies it.
					form.setPolicyName(policy.getReferenceName());
					messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("ldap.message.saved"));
				} catch (Exception e) {
					WebUtils.addError(errors, e);
				}
			}
		} else if ("test".equals(parameter)) {
			// The policy built from the form is tried and never stored.
			LdapPolicy policy = populatePolicy(form, manager, errors);
			if (errors.isEmpty()) {
				try {
					LdapManager.testConnection(policy);
					messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("ldap.message.connectionSucceeded"));
				} catch (Exception e) {
					// The exception's text goes into the message, so the page shows why the
					// connection failed.
					errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("ldap.error.connectionFailed", String.valueOf(e)));
				}
			}
		} else if ("delete".equals(parameter)) {
			// Each selected policy is removed on its own, so a failure is reported and the rest
			// are still removed.
			for (String name : form.getSelected()) {
				try {
					manager.removeLdapPolicy(name);
				} catch (Exception e) {
					WebUtils.addError(errors, e);
				}
			}
		} else {
			LdapPolicy policy = manager.getLdapPolicy(form.getPolicyName());
			if (policy == null) {
				errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("common.error.exist.struts", form.getPolicyName()));
			} else {
				populateForm(form, policy);
			}
		}
		return WebUtils.findForward(request, mapping, WebUtils.SUCCESS, errors);
	}

	/**
	 * The password is never copied into the form, so saving with the password left blank keeps the
	 * stored one.
	 */
	private void populateForm(LdapPolicyForm form, LdapPolicy policy) {
		form.setPolicyName(policy.getReferenceName());
		form.setDisplayName(policy.getDisplayName());
		form.setHost(policy.getHost());
		form.setPort(String.valueOf(policy.getPort()));
		form.setPrincipal(policy.getPrincipal());
		form.setContext(policy.getContext());
		form.setUserId(policy.getUserId());
		form.setGroupId(policy.getGroupId());
		form.setUseSsl(policy.isUseSsl());
		form.setEnabled(policy.isEnabled());
	}

	/**
	 * A copy of the stored policy (or a new one) with the form's values; each refused value is
	 * reported under its field. A blank password keeps the stored one.
	 */
	private LdapPolicy populatePolicy(LdapPolicyForm form, LdapManager manager, ActionErrors errors) {
		// If the form is not new but its policyName is no longer stored, a fresh LdapPolicy is
		// filled instead.
		LdapPolicy stored = form.isNewForm() ? null : manager.getLdapPolicy(form.getPolicyName());
		LdapPolicy policy = stored == null ? new LdapPolicy() : stored.clone();
		try {
			policy.setDisplayName(StringUtils.trimToNull(form.getDisplayName()));
		} catch (ValidationException e) {
			WebUtils.addError(errors, "displayName", e);
		}
		if (form.isNewForm()) {
			// Only a new policy takes a reference name from the form; an existing one keeps its
			// own.
			setReferenceName(form, errors, policy);
		}
		try {
			policy.setHost(StringUtils.trimToNull(form.getHost()));
		} catch (ValidationException e) {
			WebUtils.addError(errors, "host", e);
		}
		try {
			// A blank port becomes null, and parseInt then throws NumberFormatException. So blank
			// and non-numeric ports both give common.error.port. A number the setter refuses gives
			// the setter's own text.
			policy.setPort(Integer.parseInt(StringUtils.trimToNull(form.getPort())));
		} catch (NumberFormatException e) {
			errors.add("port", new ActionMessage("common.error.port"));
		} catch (ValidationException e) {
			WebUtils.addError(errors, "port", e);
		}
		try {
			policy.setPrincipal(StringUtils.trimToNull(form.getPrincipal()));
		} catch (ValidationException e) {
			WebUtils.addError(errors, "principal", e);
		}
		// The password is neither trimmed nor validated here, and an empty one leaves the stored
		// password in place.
		if (!StringUtils.isEmpty(form.getPassword())) {
			policy.setPassword(form.getPassword());
		}
		try {
			policy.setContext(StringUtils.trimToNull(form.getContext()));
		} catch (ValidationException e) {
			WebUtils.addError(errors, "context", e);
		}
		// A field absent from the form (null) keeps the stored value. Both ids share one try, so
		// an error from either is reported under userId, and a refused userId skips groupId.
		try {
			if (form.getUserId() != null) {
				policy.setUserId(StringUtils.trimToNull(form.getUserId()));
			}
			if (form.getGroupId() != null) {
				policy.setGroupId(StringUtils.trimToNull(form.getGroupId()));
			}
		} catch (ValidationException e) {
			WebUtils.addError(errors, "userId", e);
		}
		policy.setUseSsl(form.isUseSsl());
		policy.setEnabled(form.isEnabled());
		return policy;
	}
}

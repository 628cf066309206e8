/*
 * Struts action that copies the JMX remote policy into the form for display. On save it copies the
 * form onto a clone of that policy and passes the clone back to JmxRemoteManager. Every path
 * refills the SSL policy dropdown from SecurityPolicyManager's termination policies, so the page
 * can be drawn again after a failed save.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.jmxremote.JmxRemoteManager;
import com.ralreza.server.jmxremote.JmxRemotePolicy;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.JmxRemoteForm;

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
 * Struts action of the JMX remote page: shows and saves the local JMX remote policy through the
 * JmxRemoteManager, which restarts the connector. The mapping parameter "save" saves; anything else
 * shows.
 */
public class JmxRemoteAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ActionErrors errors = WebUtils.getOrCreateErrors(request);
		ActionMessages messages = WebUtils.getOrCreateMessages(request);
		JmxRemoteForm jmxForm = (JmxRemoteForm) form;
		JmxRemoteManager manager = JmxRemoteManager.getInstance();

		if ("save".equals(mapping.getParameter())) {
			// Changes go onto a clone; the manager's policy is replaced only through
			// modifyJmxRemotePolicy.
			JmxRemotePolicy policy = manager.getJmxRemotePolicy().clone();
			policy.setEnabled(jmxForm.isEnabled());
			// A refused port is reported under its own field. The remaining settings are still
			// applied, so all field errors show at once.
			try {policy.setPort(jmxForm.getPort());} catch (ValidationException e) {errors.add("port", new ActionMessage("common.msg", e.getMessage()));}
			try {policy.setSecondaryPort(jmxForm.getSecondaryPort());} catch (ValidationException e) {errors.add("secondaryPort", new ActionMessage("common.msg", e.getMessage()));}
			policy.setUseSsl(jmxForm.isUseSsl());
			// A missing SSL policy is stored as an empty string, while a missing URL suffix keeps
			// the stored one.
			policy.setSslPolicy(jmxForm.getSslPolicy() == null ? "" : jmxForm.getSslPolicy());
			policy.setUseBasicAuth(jmxForm.isUseBasicAuth());
			if (jmxForm.getUrlSuffix() != null) {
				policy.setUrlSuffix(jmxForm.getUrlSuffix());
			}
			// The policy reaches the manager only if no error is recorded, including any that were
			// already in the request.
			if (errors.isEmpty()) {
				try {
					manager.modifyJmxRemotePolicy(policy);
					messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("jmxRemote.saveSucceeded"));
				} catch (ManagerException e) {
					WebUtils.addError(errors, e);
				}
			}
		} else {
			JmxRemotePolicy policy = manager.getJmxRemotePolicy();
			jmxForm.setEnabled(policy.isEnabled());
			jmxForm.setPort(policy.getPort());
			jmxForm.setSecondaryPort(policy.getSecondaryPort());
			jmxForm.setUseSsl(policy.isUseSsl());
			jmxForm.setSslPolicy(policy.getSslPolicy());
			jmxForm.setUseBasicAuth(policy.isUseBasicAuth());
			jmxForm.setUrlSuffix(policy.getUrlSuffix());
		}
		// This runs after either branch, so the dropdown is present whether the page shows, saves
		// or fails.
		jmxForm.setSslPolicyDropdown(WebUtils.getDropdown(SecurityPolicyManager.getInstance().getSslTerminationPolicies()));
		return WebUtils.findForward(request, mapping, errors);
	}
}

/*
 * Serves both the REST API and portal API settings pages from one execute method. The mapping
 * parameter picks the API by its prefix and the save step by its suffix. Saving edits a clone of
 * the manager's default policy and hands the clone to the manager, while showing copies the stored
 * policy into the form. Both paths then refill the drop-downs, so the page can render again after
 * a failed save.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ManagerException;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.management.AbstractApiPolicy;
import com.ralreza.server.portalapi.PortalApiManager;
import com.ralreza.server.portalapi.PortalApiPolicy;
import com.ralreza.server.restapi.RestApiManager;
import com.ralreza.server.restapi.RestApiPolicy;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.ApiPolicyForm;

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
 * Struts action of the REST API and portal API pages: enables the default API policy with its
 * listener and domain, saved through its manager, which adds the API's context to the listener.
 * The mapping parameter names the API ("rest" or "portal"), followed by ".save" to save.
 */
public class ApiPolicyAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ActionErrors errors = WebUtils.getOrCreateErrors(request);
		ActionMessages messages = WebUtils.getOrCreateMessages(request);
		ApiPolicyForm apiForm = (ApiPolicyForm) form;
		String parameter = mapping.getParameter();
		// Any parameter that does not start with "portal" is treated as the REST API.
		boolean portal = parameter.startsWith("portal");
		AbstractApiPolicy stored = portal ? PortalApiManager.getInstance().getDefaultPolicy()
				: RestApiManager.getInstance().getDefaultPolicy();

		if (parameter.endsWith(".save")) {
			// The stored default is cloned, so it stays unchanged unless the manager accepts the
			// modified copy.
			AbstractApiPolicy policy = (AbstractApiPolicy) stored.clone();
			policy.setEnabled(apiForm.isEnabled());
			policy.setListenerPolicy(apiForm.getListenerPolicy());
			policy.setDomainPolicy(apiForm.getDomainPolicy());
			// Marks the domain policy as set explicitly, even when the form's value is empty.
			policy.setDomainPolicySet(true);
			try {
				// The portal policy alone carries a database and an ACL policy; the casts rely on
				// each manager's default being its own policy type.
				if (portal) {
					((PortalApiPolicy) policy).setDatabasePolicyName(apiForm.getDatabasePolicyName());
					((PortalApiPolicy) policy).setAclPolicyName(apiForm.getAclPolicyName());
					PortalApiManager.getInstance().modifyPortalApiPolicy((PortalApiPolicy) policy);
				} else {
					RestApiManager.getInstance().modifyRestApiPolicy((RestApiPolicy) policy);
				}
				messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("apiPolicy.saveSucceeded"));
			} catch (ManagerException e) {
				WebUtils.addError(errors, e);
			}
		} else {
			// Without ".save" the form just mirrors the stored default.
			apiForm.setEnabled(stored.isEnabled());
			apiForm.setListenerPolicy(stored.getListenerPolicy());
			apiForm.setDomainPolicy(stored.getDomainPolicy());
			if (portal) {
				apiForm.setDatabasePolicyName(((PortalApiPolicy) stored).getDatabasePolicyName());
				apiForm.setAclPolicyName(((PortalApiPolicy) stored).getAclPolicyName());
			}
		}
		// The drop-downs are rebuilt on both paths, so the form's submitted values can be shown
		// again after a failed save.
		apiForm.setPortal(portal);
		apiForm.setListenerDropdown(WebUtils.getDropdown(CommunicationManager.getInstance().getHttpListenerPolicies()));
		apiForm.setDomainDropdown(WebUtils.getDropdown(AccessManager.getInstance().getDomainPolicies()));
		if (portal) {
			apiForm.setDatabaseDropdown(WebUtils.getDropdown(DatabaseManager.getInstance().getDatabasePolicies()));
			apiForm.setAclDropdown(WebUtils.getDropdown(AccessManager.getInstance().getAclPolicies()));
		}
		return WebUtils.findForward(request, mapping, errors);
	}
}

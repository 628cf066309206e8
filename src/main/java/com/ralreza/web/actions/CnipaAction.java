/*
 * Handles the CNIPA partner page with one policy looked up by the module's key name. With no
 * policy an error is shown, "update" saves the enabled flag through a clone, and every other
 * parameter copies the flag into the form.
 */
package com.ralreza.web.actions;

import com.ralreza.server.partner.PartnerManager;
import com.ralreza.server.partner.cnipa.CnipaPartner;
import com.ralreza.server.partner.cnipa.CnipaPolicy;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.CnipaForm;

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
 * Shows and updates the policy of the CNIPA eGov partner module, which the module makes under its
 * key name when it is loaded.
 */
public class CnipaAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		final CnipaForm form = (CnipaForm) actionForm;
		final ActionErrors errors = WebUtils.getOrCreateErrors(request);
		final ActionMessages messages = WebUtils.getOrCreateMessages(request);
		final PartnerManager manager = PartnerManager.getInstance();
		// The cast assumes the partner policy stored under this key is a CnipaPolicy.
		final CnipaPolicy policy = (CnipaPolicy) manager.getPartnerPolicy(CnipaPartner.getKeyName());

		if (policy == null) {
			errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("common.error.policyNotFound", CnipaPartner.getKeyName()));
		} else if ("update".equals(mapping.getParameter())) {
			try {
				// Only the enabled flag is changed; every other setting is carried over by the
				// clone.
				CnipaPolicy changed = policy.clone();
				changed.setEnabled(form.isEnabled());
				manager.modifyPartnerPolicy(changed);
				messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("cnipa.message.saved"));
			} catch (Exception e) {
				WebUtils.addError(errors, e);
			}
		} else {
			form.setEnabled(policy.isEnabled());
		}
		// Always forwards to success, with any errors attached to the request.
		return WebUtils.findForward(request, mapping, WebUtils.SUCCESS, errors);
	}
}

/*
 * Shows and saves the SNMP agent settings held by SNMPManager. On "save", the current policy is
 * cloned and fillPolicy copies the form onto the clone, collecting field errors; modifySNMPPolicy
 * is called only when there are none. Any other parameter fills the form from the manager's policy
 * through populateForm. Every request then loads the authentication and encryption choices, using
 * the FIPS lists when FIPS mode is on.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.fips.FipsManager;
import com.ralreza.server.snmp.SNMPManager;
import com.ralreza.server.snmp.SNMPPolicy;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.SnmpForm;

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
 * Struts action of the SNMP agent settings page: shows and saves the local SNMP policy through the
 * SNMPManager, which restarts the agent. The mapping parameter "save" saves; anything else shows.
 */
public class SnmpAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ActionErrors errors = WebUtils.getOrCreateErrors(request);
		ActionMessages messages = WebUtils.getOrCreateMessages(request);
		SnmpForm snmpForm = (SnmpForm) form;
		SNMPManager manager = SNMPManager.getInstance();

		if ("save".equals(mapping.getParameter())) {
			// Edits go to the clone, which is passed to modifySNMPPolicy only when every field
			// passed.
			SNMPPolicy policy = manager.getSNMPPolicy().clone();
			fillPolicy(snmpForm, policy, errors);
			if (errors.isEmpty()) {
				try {
					manager.modifySNMPPolicy(policy);
					messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("snmp.saveSucceeded"));
				} catch (ManagerException e) {
					WebUtils.addError(errors, e);
				}
			}
		} else {
			// Only this path reads the policy into the form; after a save, the form shows what was
			// submitted.
			populateForm(snmpForm, manager.getSNMPPolicy());
		}
		// This runs on every request, saves included, so the selects offer the lists that match
		// the current FIPS mode.
		boolean fips = FipsManager.getInstance().isFipsMode();
		snmpForm.setAuthTypes(fips ? SNMPPolicy.AUTH_LIST_FIPS : SNMPPolicy.AUTH_LIST);
		snmpForm.setEncTypes(fips ? SNMPPolicy.ENC_LIST_FIPS : SNMPPolicy.ENC_LIST);
		return WebUtils.findForward(request, mapping, errors);
	}

	private void populateForm(SnmpForm form, SNMPPolicy policy) {
		form.setEnabled(policy.isEnabled());
		form.setListenerPort(policy.getListenerPort());
		form.setCommunityString(policy.getCommunityString());
		form.setLocation(policy.getLocation());
		form.setContact(policy.getContact());
		form.setTrapDestinations(policy.getTrapDestinations());
		form.setMaxTransferSize(policy.getMaxTransferSize());
		form.setV1Enabled(policy.isV1Enabled());
		form.setV2cEnabled(policy.isV2cEnabled());
		form.setV3Enabled(policy.isV3Enabled());
		form.setSnmpV3Secure(policy.isSnmpV3Secure());
		form.setAuthType(policy.getAuthType());
		form.setEncType(policy.getEncType());
		form.setLoggingEnabled(policy.isLoggingEnabled());
	}

	private void fillPolicy(SnmpForm form, SNMPPolicy policy, ActionErrors errors) {
		policy.setEnabled(form.isEnabled());
		// Each checked setter has its own try, so all failing fields are reported in one pass
		// under their own names.
		try {policy.setListenerPort(form.getListenerPort());} catch (ValidationException e) {errors.add("listenerPort", new ActionMessage("common.msg", e.getMessage()));}
		policy.setCommunityString(form.getCommunityString());
		// A null form value becomes "" before the setter sees it, so an absent field sets an empty
		// value.
		try {policy.setLocation(form.getLocation() == null ? "" : form.getLocation());} catch (ValidationException e) {errors.add("location", new ActionMessage("common.msg", e.getMessage()));}
		try {policy.setContact(form.getContact() == null ? "" : form.getContact());} catch (ValidationException e) {errors.add("contact", new ActionMessage("common.msg", e.getMessage()));}
		try {policy.setTrapDestinations(form.getTrapDestinations() == null ? "" : form.getTrapDestinations());} catch (ValidationException e) {errors.add("trapDestinations", new ActionMessage("common.msg", e.getMessage()));}
		try {policy.setMaxTransferSize(form.getMaxTransferSize());} catch (ValidationException e) {errors.add("maxTransferSize", new ActionMessage("common.msg", e.getMessage()));}
		policy.setV1Enabled(form.isV1Enabled());
		policy.setV2cEnabled(form.isV2cEnabled());
		policy.setV3Enabled(form.isV3Enabled());
		policy.setSnmpV3Secure(form.isSnmpV3Secure());
		// A null type leaves the cloned policy's current type in place; the same holds for the
		// encryption type below.
		if (form.getAuthType() != null) {
			policy.setAuthType(form.getAuthType());
		}
		if (form.getEncType() != null) {
			policy.setEncType(form.getEncType());
		}
		policy.setLoggingEnabled(form.isLoggingEnabled());
	}
}

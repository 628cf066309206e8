/*
 * Struts action for the single IDP configuration that IdpManager returns. Showing copies that
 * configuration into the form, or a new IdpConfig's defaults when there is none. Saving applies
 * the form to a copy and writes the copy through IdpConfigStore rather than through the manager.
 */
package com.ralreza.web.actions;

import com.ralreza.server.idp.IdpConfig;
import com.ralreza.server.idp.IdpConfigStore;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.IdpConfigForm;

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
 * Shows and saves the IDP configuration (the manager's default one), through its store.
 */
public class IdpConfigAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		final IdpConfigForm form = (IdpConfigForm) actionForm;
		final ActionErrors errors = WebUtils.getOrCreateErrors(request);
		final ActionMessages messages = WebUtils.getOrCreateMessages(request);
		final IdpConfig current = IdpManager.getInstance().getIdpConfig();

		if ("save".equals(mapping.getParameter())) {
			try {
				// With no stored configuration, a new one is named
				// IdpManager.DEFAULT_CONFIG_REFERENCE_NAME. An existing one is cloned, so the
				// form's values go onto a copy.
				IdpConfig config = current == null ? new IdpConfig() : (IdpConfig) current.clone();
				if (current == null) {
					config.setReferenceName(IdpManager.DEFAULT_CONFIG_REFERENCE_NAME);
				}
				// An operation mode that is not an exact constant name throws, and the catch
				// reports it before anything is saved.
				config.setOperationMode(IdpConfig.OperationMode.valueOf(form.getOperationMode()));
				config.setListenerPolicyName(form.getListenerPolicyName());
				config.setRemotePolicyName(form.getRemotePolicyName());
				config.setIgnoreFailures(form.isIgnoreFailures());
				config.setQuotaIncludesLocalErrors(form.isQuotaIncludesLocalErrors());
				new IdpConfigStore().save(config);
				messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("idpConfig.message.saved"));
			} catch (Exception e) {
				WebUtils.addError(errors, e);
			}
		} else {
			// The current object is only read here, so no copy is taken.
			IdpConfig config = current == null ? new IdpConfig() : current;
			form.setOperationMode(config.getOperationMode().name());
			form.setListenerPolicyName(config.getListenerPolicyName());
			form.setRemotePolicyName(config.getRemotePolicyName());
			form.setIgnoreFailures(config.isIgnoreFailures());
			form.setQuotaIncludesLocalErrors(config.isQuotaIncludesLocalErrors());
		}
		return WebUtils.findForward(request, mapping, WebUtils.SUCCESS, errors);
	}
}

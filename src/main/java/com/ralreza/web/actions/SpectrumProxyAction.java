/*
 * Shows and updates the partner policy that PartnerManager holds under the Spectrum proxy module's
 * key name. "update" copies the form's flags, destination list and SSL initiation settings onto
 * that policy and stores it only if no error was collected. Any other parameter loads the policy
 * into the form. Destination rows are checked one by one, and errors are keyed by the row's index
 * so each can be shown beside its row.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.partner.Destination;
import com.ralreza.server.partner.PartnerManager;
import com.ralreza.server.partner.SpectrumProxyModule;
import com.ralreza.server.partner.SpectrumProxyPolicy;
import com.ralreza.util.AddressValidator;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.SpectrumProxyForm;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class SpectrumProxyAction extends Action {

    public ActionForward execute(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        ActionMessages messages = WebUtils.getOrCreateMessages(request);
        ActionErrors errors = WebUtils.getOrCreateErrors(request);

        String action = mapping.getParameter();
        SpectrumProxyForm spectrumForm = (SpectrumProxyForm)form;

        if ("update".equals(action)) {
            update(spectrumForm, errors, messages);
        } else {
            populateForm(spectrumForm);
        }

        return WebUtils.findForward(request, mapping, errors);
    }

    private void populateForm(SpectrumProxyForm form) {
        PartnerManager partnerManager = PartnerManager.getInstance();
        // The cast requires the policy under this key to be a SpectrumProxyPolicy.
        SpectrumProxyPolicy sProxyPolicy = (SpectrumProxyPolicy)
                partnerManager.getPartnerPolicy(SpectrumProxyModule.getKeyName());

        form.setEnabled(sProxyPolicy.isEnabled());
        form.setEnableDiagnostics(sProxyPolicy.isEnableDiagnostics());

        List<SpectrumProxyForm.UiDestination> uiDestinationList = new ArrayList<SpectrumProxyForm.UiDestination>();
        for (Destination destination : sProxyPolicy.getDestinationList()) {
            // UiDestination is an inner class of the form, so instances are created through it;
            // the port becomes text because update parses and checks it.
            SpectrumProxyForm.UiDestination uiDestination = form.new UiDestination();
            uiDestination.setHost(destination.getHost());
            uiDestination.setPort(Integer.toString(destination.getPort()));
            uiDestinationList.add(uiDestination);
        }
        form.setDestinationList(uiDestinationList);
        
        form.setUseSslInitiationPolicy(sProxyPolicy.isUseSslInitiationPolicy());
        // The name is copied only when the flag is set; otherwise the form keeps whatever name it
        // had.
        if ( sProxyPolicy.isUseSslInitiationPolicy() ) {
            form.setSslInitiationPolicyName(sProxyPolicy.getSslInitiationPolicyName());
        }
    }

    private void update(SpectrumProxyForm form, ActionErrors errors, ActionMessages messages) {
        PartnerManager partnerManager = PartnerManager.getInstance();
        SpectrumProxyPolicy sProxyPolicy = (SpectrumProxyPolicy)
                partnerManager.getPartnerPolicy(SpectrumProxyModule.getKeyName());

        sProxyPolicy.setEnabled(form.isEnabled());
        sProxyPolicy.setEnableDiagnostics(form.isEnableDiagnostics());

        List<SpectrumProxyForm.UiDestination> uiDestinationList = form.getDestinationList();
        List<Destination> destinationList = new ArrayList<Destination>();
        if (uiDestinationList != null) {
            for (SpectrumProxyForm.UiDestination uiDestination : uiDestinationList) {

                Destination dest = new Destination();
                // The index comes from the UI row, not the loop position, and goes into keys such
                // as "port[2]".
                int i = uiDestination.getIndex();

                // Set host.
                try {
                    // A host failure is recorded and the row still goes through the port and
                    // duplicate checks.
                    dest.setHost(uiDestination.getHost());
                } catch (ValidationException e) {
                    errors.add("host[" + i + "]", new ActionMessage("common.msg", e.getMessage()));
                }

                // Set port.
                String portString = uiDestination.getPort();
                // An invalid port, e.g. "abc", leaves the port unset and adds
                // common.error.invalidPort under port[i].
                if (AddressValidator.isValidPortString(portString)) {
                    dest.setPort(Integer.parseInt(portString));
                } else {
                    ActionMessage error = new ActionMessage("common.error.invalidPort");
                    errors.add("port[" + i + "]", error);
                }

                // Add to list.
                if (destinationList.contains(dest)) {
                    ActionMessage error = new ActionMessage("spectrumProxy.duplicateDestination");
                    errors.add("destination[" + i + "]", error);
                } else {
                    destinationList.add(dest);
                }
            }
        }

        // At least one destination is required.
        if (destinationList.size() < 1) {
            // With no rows at all the policy keeps its existing destination list and a global
            // error blocks the save.
            ActionMessage error = new ActionMessage("spectrumProxy.singleDestination.required");
            errors.add(ActionMessages.GLOBAL_MESSAGE, error);
        } else {
            sProxyPolicy.setDestinationList(destinationList);
        }

        // set ssl initiation
        sProxyPolicy.setUseSslInitiationPolicy(form.isUseSslInitiationPolicy());
        if ( form.isUseSslInitiationPolicy() ) {
            sProxyPolicy.setSslInitiationPolicyName(form.getSslInitiationPolicyName());
        } else {
            // Turning the option off also clears the stored policy name.
            sProxyPolicy.setSslInitiationPolicyName(null);
        }

        try {
            // Any error collected above means nothing is stored; a ManagerException from storing
            // becomes an error too.
            if (errors.isEmpty()) {
                partnerManager.modifyPartnerPolicy(sProxyPolicy);

                messages.add(ActionMessages.GLOBAL_MESSAGE,
                        new ActionMessage("spectrumProxy.configurationSaved"));
            }
        } catch (ManagerException e) {
            WebUtils.addError(errors, e);
        }
    }
}

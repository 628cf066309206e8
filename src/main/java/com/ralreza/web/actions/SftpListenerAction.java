/*
 * Handles the SFTP listener policy edit page. execute picks an operation from the action mapping's
 * parameter and creates or looks up an SftpListenerPolicy. save copies the form's values into that
 * policy and populateForm copies the policy's values back into the form. save records a validation
 * error per field and commits to the CommunicationManager only when no errors are present, either
 * adding a new policy or applying a change to an existing one. Every path that reaches the end
 * fills the dropdowns; the static builders list SSH key names and authorized-keys policy names in
 * natural order.
 */
package com.ralreza.web.actions;

import com.ralreza.server.GlobalVariables;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.error.ErrorManager;
import com.ralreza.server.listener.sftp.SftpListenerPolicy;
import com.ralreza.server.listener.sftp.SftpRemotePolicy;
import com.ralreza.server.security.ssh.AuthorizedSshKeys;
import com.ralreza.server.security.ssh.SshKey;
import com.ralreza.server.security.ssh.SshKeyManager;
import com.ralreza.util.NaturalOrderComparator;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.SftpListenerForm;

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

import static org.apache.struts.action.ActionMessages.GLOBAL_MESSAGE;

public class SftpListenerAction extends Action {

    /**
     * "new" shows a blank policy with the device IP on, and "create" saves a fresh policy and
     * shows it. Every other operation needs an existing policy named by the form's reference name;
     * if it is missing, a message page leading back to the server list is returned. "save" does
     * not refill the form from the policy, "apply" saves and then refills it, and any other
     * operation only loads the policy into the form.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        SftpListenerForm sftpForm = (SftpListenerForm) form;
        ActionErrors errors = WebUtils.getOrCreateErrors(request);
        ActionMessages messages = WebUtils.getOrCreateMessages(request);
        SftpListenerPolicy policy = null;

        String operation = mapping.getParameter();

        if ("new".equals(operation)) {
            sftpForm.setNew(true);
            sftpForm.setUseDeviceIp(true);
            policy = new SftpListenerPolicy();
            populateForm(sftpForm, policy);
        } else if ("create".equals(operation)) {
            policy = new SftpListenerPolicy();
            save(sftpForm, policy, errors, messages);
            populateForm(sftpForm, policy);
        } else {
            final CommunicationManager manager = CommunicationManager.getInstance();

            try {
                policy = manager.requirePolicyOfType(sftpForm.getReferenceName(), SftpListenerPolicy.class);
            } catch (PolicyNotFoundException e) {
                // handled below
            }

            if (policy == null)
                return WebUtils.message(request, "serverList.title", "showServerList.do", "sftpPolicy.title", "sftpListener.error.missingPolicy", new Object[]{sftpForm.getDisplayName()}, mapping);

            if ("save".equals(operation))
                save(sftpForm, policy, errors, messages);
            else if ("apply".equals(operation)) {
                save(sftpForm, policy, errors, messages);
                populateForm(sftpForm, policy);
            } else
                populateForm(sftpForm, policy);
        }

        // Dropdowns are filled on every path except the missing-policy return, including when save
        // reported errors.
        populateDropdowns(sftpForm);

        return WebUtils.findForward(request, mapping, errors);
    }

    private void populateForm(SftpListenerForm form, SftpListenerPolicy policy) {
        form.setReferenceName(policy.getReferenceName());
        form.setDisplayName(policy.getDisplayName());

        List<String> labels = policy.getLabels();
        // When the policy has no labels, the form's labels field is left untouched.
        if (labels != null)
            form.setLabels(StringUtils.join(labels));

        form.setUseDeviceIp(policy.isUseDeviceIp());
        form.setListenerIp(policy.getListenerIp());
        // The numeric port is turned into text for the form field.
        form.setListenerPort(Integer.toString(policy.getListenerPort()));
        form.setListenerSshKey(policy.getSshKey());
        form.setIpAclPolicy(policy.getIpAclPolicy());
        form.setErrorTemplate(policy.getErrorTemplateName());
        form.setSendResponseToClient(policy.isSendResponseToClient());
        form.setSftpRemotePolicy(policy.getSftpRemotePolicy());
        form.setBanner(policy.getBanner());
        form.setAllowClientPasswordAuth(policy.isAllowClientPasswordAuth());
        form.setLocalAcl(policy.getAcl());
        form.setAllowClientPublicKey(policy.isAllowClientPublicKey());
        form.setAuthorizedSshKeys(policy.getAuthorizedSshKeys());
    }


    private void populateDropdowns(SftpListenerForm form) {
        form.setAclsDropdown(AclListAction.getAclPolicyDropdown());
        form.setSshPrivateKeysDropdown(getSshKeysDropdown());
        form.setAuthorizedKeysDropdown(getAuthorizedSshKeysDropdown());
        form.setIpAclPolicyDropdown(IpAclListAction.getIpAclDropdown());
        form.setErrorTemplateDropdown(ErrorManager.getInstance().listTemplateNames());
        form.setSftpRemoteDropdown(WebUtils.getDropdown(CommunicationManager.getInstance().listPoliciesOfType(SftpRemotePolicy.class)));
    }


    /**
     * Returns the reference names of all authorized-keys policies, sorted with the natural-order
     * comparator.
     */
    public static List<String> getAuthorizedSshKeysDropdown() {
        SshKeyManager manager = SshKeyManager.getInstance();

        List<String> dropdown = new ArrayList<>();
        AuthorizedSshKeys[] policies = manager.getAuthorizedSshKeysPolicies();
        for (AuthorizedSshKeys policy : policies) {
            dropdown.add(policy.getReferenceName());
        }

        dropdown.sort(NaturalOrderComparator.NATURAL);

        return dropdown;
    }

    public static List<String> getSshKeysDropdown() {
        SshKeyManager manager = SshKeyManager.getInstance();
        List<String> dropdown = new ArrayList<>();

        // Only private keys are listed. The private key names that GlobalVariables adds are then
        // appended, and the combined list is sorted.
        for (SshKey key : manager.getSshKeys()) {
            if (key.isPrivate())
                dropdown.add(key.getReferenceName());
        }

        GlobalVariables.addPrivateKeyNames(dropdown);

        dropdown.sort(NaturalOrderComparator.NATURAL);

        return dropdown;
    }


    /**
     * Copies form fields into the policy, recording each validation failure under its field name
     * and carrying on, so one submit can report several field errors. The policy is committed only
     * when the errors collection is empty, and that collection may already hold errors from
     * earlier in the request.
     */
    private void save(SftpListenerForm sForm, SftpListenerPolicy policy, ActionErrors errors, ActionMessages messages) {
        final CommunicationManager manager = CommunicationManager.getInstance();

        // ----- Saves all values from the form into the policy object -----

        try {
            // Only a new policy takes its reference name from the display name. An existing policy
            // keeps its reference name and changes only its display name.
            if (sForm.isNew())
                policy.setReferenceName(sForm.getDisplayName());
            policy.setDisplayName(sForm.getDisplayName());
        } catch (ValidationException e) {
            errors.add("displayName", new ActionMessage("common.msg", e.getMessage()));
        }

        String labels = sForm.getLabels();
        try {
            policy.setLabels(WebUtils.getLabelList(labels));
        } catch (ValidationException e) {
            WebUtils.addError(errors, "labels", e);
        }

        policy.setUseDeviceIp(sForm.isUseDeviceIp());

        // With the device IP on, the stored listener IP is not overwritten and keeps its previous
        // value.
        if (!sForm.isUseDeviceIp()) {
            try {
                policy.setListenerIp(sForm.getListenerIp());
            } catch (ValidationException e) {
                errors.add("listenerIp", new ActionMessage("common.msg", e.getMessage()));
            }
        }
        try {
            policy.setListenerPort(sForm.getListenerPort());
        } catch (ValidationException e) {
            errors.add("listenerPort", new ActionMessage("common.msg", e.getMessage()));
        }

        policy.setSshKey(sForm.getListenerSshKey());

        policy.setIpAclPolicy(sForm.getIpAclPolicy());
        policy.setErrorTemplateName(sForm.getErrorTemplate());
        policy.setSendResponseToClient(sForm.isSendResponseToClient());
        // When responses are not sent to the client, the remote policy is cleared to an empty
        // string instead of keeping its old value. Authorized keys are cleared the same way when
        // public key authentication is off.
        if (sForm.isSendResponseToClient()) {
            policy.setSftpRemotePolicy(sForm.getSftpRemotePolicy());
        } else {
            policy.setSftpRemotePolicy("");
        }
        policy.setBanner(sForm.getBanner());
        policy.setAllowClientPasswordAuth(sForm.isAllowClientPasswordAuth());
        policy.setAcl(sForm.getLocalAcl());
        policy.setAllowClientPublicKey(sForm.isAllowClientPublicKey());
        if (policy.isAllowClientPublicKey()) {
            policy.setAuthorizedSshKeys(sForm.getAuthorizedSshKeys());
        } else {
            policy.setAuthorizedSshKeys("");
        }

        if (errors.isEmpty()) {
            // A new policy is enabled and added, and the form is marked not new so that the next
            // submit modifies this policy instead of adding it again. An existing policy is
            // updated by its reference name, and a success message is added.
            if (sForm.isNew()) {
                try {
                    policy.setEnabled(true);
                    manager.addNetworkPolicy(policy);
                    sForm.setNew(false);
                } catch (Exception e) {
                    // Any failure while adding becomes a global error, and the form stays marked
                    // new.
                    errors.add(GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
                }
            } else {
                try {
                    manager.applyModification(policy.getReferenceName(), policy);
                    messages.add(GLOBAL_MESSAGE, new ActionMessage("sftpPolicy.saveSucceeded"));
                } catch (Exception e) {
                    errors.add(GLOBAL_MESSAGE, new ActionMessage("common.msg", e.getMessage()));
                }
            }
        }
    }

}

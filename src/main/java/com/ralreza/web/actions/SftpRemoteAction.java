/*
 * Serves the SFTP remote policy page with the same operations as the SFTP policy page. "new" fills
 * the form from a default SftpRemotePolicy, "create" builds a fresh policy and adds it, "save"
 * edits a clone of the stored policy, and other values only display it. save copies the form onto
 * the policy, checking each field on its own, and stores the policy only when no errors were
 * collected; populateForm reads a policy back into the form. Only the SSH key and known hosts
 * dropdowns are loaded, on every path except a missing policy.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.sftp.RemoteAuth;
import com.ralreza.server.listener.sftp.SftpRemotePolicy;
import com.ralreza.server.listener.sftp.TransferMode;
import com.ralreza.server.security.ssh.SshKeyManager;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.SftpRemoteForm;

import java.util.Arrays;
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

/**
 * Struts action for the SFTP remote policy form. The mapping parameter selects new, create, save
 * or plain display of an existing policy.
 */
public class SftpRemoteAction extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        SftpRemoteForm sForm = (SftpRemoteForm) form;
        ActionErrors errors = WebUtils.getOrCreateErrors(request);
        ActionMessages messages = WebUtils.getOrCreateMessages(request);
        SftpRemotePolicy policy = null;

        String operation = mapping.getParameter();

        // Unlike the SFTP policy page, nothing beyond the default policy's values is set for a new
        // form.
        if ("new".equals(operation)) {
            sForm.setNew(true);
            populateForm(sForm, new SftpRemotePolicy());
        } else if ("create".equals(operation)) {
            policy = new SftpRemotePolicy();
            save(sForm, policy, errors, messages);
            // After a failed create, the form stays as typed so the user can correct it.
            if (errors.isEmpty())
                populateForm(sForm, policy);
        } else {
            try {
                // An unknown name throws PolicyNotFoundException, which leaves policy null for the
                // check below.
                policy = CommunicationManager.getInstance().requirePolicyOfType(sForm.getReferenceName(), SftpRemotePolicy.class).clone();
            } catch (PolicyNotFoundException e) {
                // handled below
            }
            // No dropdowns are loaded on this path, because it leaves for the message page.
            if (policy == null)
                return WebUtils.message(request, "serverList.title", "showServerList.do", "sftpRemote.title", "sftpRemote.error.missingPolicy", new Object[]{sForm.getReferenceName()}, mapping);

            if ("save".equals(operation))
                save(sForm, policy, errors, messages);
            else
                populateForm(sForm, policy);
        }

        sForm.setSshKeysDropdown(SftpListenerAction.getSshKeysDropdown());
        sForm.setKnownHostsDropdown(Arrays.asList(SshKeyManager.getInstance().getKnownHostsNames()));

        return WebUtils.findForward(request, mapping, errors);
    }

    private void populateForm(SftpRemoteForm form, SftpRemotePolicy policy) {
        form.setReferenceName(policy.getReferenceName());
        form.setDisplayName(policy.getDisplayName());
        List<String> labels = policy.getLabels();
        if (labels != null)
            form.setLabels(StringUtils.join(labels));
        form.setRemoteServerIp(policy.getRemoteServerIp());
        form.setRemoteServerPort(Integer.toString(policy.getRemoteServerPort()));
        form.setDirectory(policy.getDirectory());
        // Enum names are written here so that save can turn them back with valueOf; changing
        // either side alone breaks that round trip.
        form.setTransferMode(policy.getTransferMode().name());
        form.setRemoteAuth(policy.getRemoteAuth().name());
        form.setUsername(policy.getUsername());
        // A set password is shown only as WebUtils.DUMMY_PASSWORD, and save keeps the stored
        // password when that value comes back unchanged.
        form.setPassword(StringUtils.isEmpty(policy.getPassword()) ? "" : WebUtils.DUMMY_PASSWORD);
        form.setSshKeyUsername(policy.getSshKeyUsername());
        form.setRemoteSshKey(policy.getRemoteSshKey());
        form.setVerifyServerKey(policy.isVerifyServerKey());
        form.setKnownHosts(policy.getKnownHosts());
    }

    /**
     * Each field is checked on its own so that all errors show at once; the policy is stored only
     * when there are none.
     */
    private void save(SftpRemoteForm sForm, SftpRemotePolicy policy, ActionErrors errors, ActionMessages messages) {
        final CommunicationManager manager = CommunicationManager.getInstance();

        try {
            // Only a new policy takes its reference name from the display name; an existing policy
            // keeps its own, which later keys applyModification.
            if (sForm.isNew())
                policy.setReferenceName(sForm.getDisplayName());
            policy.setDisplayName(sForm.getDisplayName());
        } catch (ValidationException e) {
            WebUtils.addError(errors, "displayName", e, false);
        }
        try {
            policy.setLabels(WebUtils.getLabelList(sForm.getLabels()));
        } catch (ValidationException e) {
            WebUtils.addError(errors, "labels", e, false);
        }
        try {
            policy.setRemoteServerIp(sForm.getRemoteServerIp());
        } catch (ValidationException e) {
            WebUtils.addError(errors, "remoteServerIp", e, false);
        }
        try {
            // The port goes to the policy as the form's text, so parsing and range checks are left
            // to the setter.
            policy.setRemoteServerPort(sForm.getRemoteServerPort());
        } catch (ValidationException e) {
            WebUtils.addError(errors, "remoteServerPort", e, false);
        }
        policy.setDirectory(sForm.getDirectory());
        // Enum.valueOf throws on any text that is not a constant name, so these form values must
        // be the names populateForm wrote.
        policy.setTransferMode(TransferMode.valueOf(sForm.getTransferMode()));
        policy.setRemoteAuth(RemoteAuth.valueOf(sForm.getRemoteAuth()));
        policy.setUsername(sForm.getUsername());
        // Example: a stored password shown as the dummy and submitted unchanged is kept. A new
        // value replaces it, and an empty field sets it to empty.
        if (!WebUtils.DUMMY_PASSWORD.equals(sForm.getPassword()))
            policy.setPassword(sForm.getPassword());
        policy.setSshKeyUsername(sForm.getSshKeyUsername());
        policy.setRemoteSshKey(sForm.getRemoteSshKey());
        policy.setVerifyServerKey(sForm.isVerifyServerKey());
        policy.setKnownHosts(sForm.getKnownHosts());

        // The fields were set on the policy object above, but the policy is added or applied only
        // when every field passed.
        if (errors.isEmpty()) {
            try {
                if (sForm.isNew()) {
                    manager.addNetworkPolicy(policy);
                    // After a successful add, this makes the next save on the same form apply a
                    // modification instead.
                    sForm.setNew(false);
                } else {
                    manager.applyModification(policy.getReferenceName(), policy);
                }
                messages.add(GLOBAL_MESSAGE, new ActionMessage("sftpRemote.saveSucceeded"));
            } catch (Exception e) {
                // Any manager failure becomes a global error in place of the success message.
                WebUtils.addError(errors, GLOBAL_MESSAGE, e, false);
            }
        }
    }
}

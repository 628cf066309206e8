/*
 * Serves the SFTP policy page for four operations chosen by the mapping parameter. "new" fills the
 * form from a default SftpPolicy, "create" validates the form into a fresh policy and adds it,
 * "save" validates into a clone of the stored policy and applies it as a modification, and any
 * other value only shows the stored policy. save copies every form field onto the policy, checking
 * each field and collecting errors, and stores the policy only when there are none; populateForm
 * goes the other way. Each path that reaches the page then loads the dropdown lists and chooses
 * the forward from the collected errors.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.sftp.RemoteAuth;
import com.ralreza.server.listener.sftp.SftpPolicy;
import com.ralreza.server.security.ssh.SshKeyManager;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.SftpPolicyForm;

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
 * Struts action for the SFTP policy form: an SFTP listener that holds the remote SFTP server it
 * logs in to. The mapping parameter selects new, create, save or plain display of an existing
 * policy.
 */
public class SftpPolicyAction extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        SftpPolicyForm sForm = (SftpPolicyForm) form;
        ActionErrors errors = WebUtils.getOrCreateErrors(request);
        ActionMessages messages = WebUtils.getOrCreateMessages(request);
        SftpPolicy policy = null;

        String operation = mapping.getParameter();

        // The new flag set here is what later makes save take the reference name from the display
        // name and call addNetworkPolicy instead of applyModification.
        if ("new".equals(operation)) {
            sForm.setNew(true);
            populateForm(sForm, new SftpPolicy());
            // Set after populateForm, so a new policy's page starts with the device IP chosen,
            // whatever the default policy holds.
            sForm.setUseDeviceIp(true);
        } else if ("create".equals(operation)) {
            policy = new SftpPolicy();
            save(sForm, policy, errors, messages);
            // On errors the form is left as submitted, so the user sees the values they typed next
            // to the messages; the policy is read back into the form only after a successful
            // create.
            if (errors.isEmpty())
                populateForm(sForm, policy);
        } else {
            try {
                // An unknown reference name ends in PolicyNotFoundException, which is caught and
                // left to the null check below. Edits go to the returned clone and reach the
                // manager only through save.
                policy = CommunicationManager.getInstance().requirePolicyOfType(sForm.getReferenceName(), SftpPolicy.class).clone();
            } catch (PolicyNotFoundException e) {
                // handled below
            }
            // Returns the message page that links back to the server list; the dropdowns below are
            // skipped because there is no policy to show.
            if (policy == null)
                return WebUtils.message(request, "serverList.title", "showServerList.do", "sftpPolicy.title", "sftpPolicy.error.missingPolicy", new Object[]{sForm.getReferenceName()}, mapping);

            if ("save".equals(operation))
                save(sForm, policy, errors, messages);
            else
                populateForm(sForm, policy);
        }

        // The lists are loaded after every branch, failed saves included, so the selects have
        // their options again whenever the page is shown.
        sForm.setSshKeysDropdown(SftpListenerAction.getSshKeysDropdown());
        sForm.setAuthorizedKeysDropdown(SftpListenerAction.getAuthorizedSshKeysDropdown());
        sForm.setKnownHostsDropdown(Arrays.asList(SshKeyManager.getInstance().getKnownHostsNames()));
        sForm.setAclsDropdown(AclListAction.getAclPolicyDropdown());
        sForm.setIpAclPolicyDropdown(IpAclListAction.getIpAclDropdown());

        return WebUtils.findForward(request, mapping, errors);
    }

    private void populateForm(SftpPolicyForm form, SftpPolicy policy) {
        form.setReferenceName(policy.getReferenceName());
        form.setDisplayName(policy.getDisplayName());
        List<String> labels = policy.getLabels();
        // When the policy has no labels, the form's labels are left unchanged.
        if (labels != null)
            form.setLabels(StringUtils.join(labels));
        form.setUseDeviceIp(policy.isUseDeviceIp());
        form.setListenerIp(policy.getListenerIp());
        // Ports are held as text on the form; save parses the remote port itself but passes the
        // listener port to the policy as text.
        form.setListenerPort(Integer.toString(policy.getListenerPort()));
        form.setListenerSshKey(policy.getListenerSshKey());
        form.setIpAclPolicy(policy.getIpAclPolicy());
        form.setBanner(policy.getBanner());
        form.setAllowClientPasswordAuth(policy.isAllowClientPasswordAuth());
        form.setAcl(policy.getAcl());
        form.setAllowClientPublicKey(policy.isAllowClientPublicKey());
        form.setAuthorizedSshKeys(policy.getAuthorizedSshKeys());
        form.setSkipLocalAuth(policy.isSkipLocalAuth());
        form.setProcess(policy.isProcess());
        form.setRemoteServerIp(policy.getRemoteServerIp());
        form.setRemoteServerPort(Integer.toString(policy.getRemoteServerPort()));
        form.setVerifyServerKey(policy.isVerifyServerKey());
        form.setKnownHosts(policy.getKnownHosts());
        // The enum constant's name is written here because RemoteAuth.valueOf in save needs that
        // exact text to read it back.
        form.setRemoteAuth(policy.getRemoteAuth().name());
        form.setRemoteUser(policy.getRemoteUser());
        form.setRemoteUsername(policy.getRemoteUsername());
        // The stored password never reaches the page: a set password shows as
        // WebUtils.DUMMY_PASSWORD and an empty one as "". save treats an unchanged dummy as
        // keeping the current password.
        form.setRemotePassword(StringUtils.isEmpty(policy.getRemotePassword()) ? "" : WebUtils.DUMMY_PASSWORD);
        form.setRemoteSshKeyUsername(policy.getRemoteSshKeyUsername());
        form.setRemoteSshKey(policy.getRemoteSshKey());
    }

    /**
     * Each field is checked on its own so that all errors show at once; the policy is stored only
     * when there are none.
     */
    private void save(SftpPolicyForm sForm, SftpPolicy policy, ActionErrors errors, ActionMessages messages) {
        final CommunicationManager manager = CommunicationManager.getInstance();

        try {
            // Only a new policy takes its reference name from the display name; an existing policy
            // keeps its own, which save later uses as the key for applyModification. Both setters
            // share one try, so a failure in either is reported under displayName.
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
        policy.setUseDeviceIp(sForm.isUseDeviceIp());
        // While the device IP is used, the listener IP is neither read nor checked, and the policy
        // keeps whatever listener IP it had.
        if (!sForm.isUseDeviceIp()) {
            try {
                policy.setListenerIp(sForm.getListenerIp());
            } catch (ValidationException e) {
                WebUtils.addError(errors, "listenerIp", e, false);
            }
        }
        try {
            policy.setListenerPort(sForm.getListenerPort());
        } catch (ValidationException e) {
            WebUtils.addError(errors, "listenerPort", e, false);
        }
        policy.setListenerSshKey(sForm.getListenerSshKey());
        policy.setIpAclPolicy(sForm.getIpAclPolicy());
        policy.setBanner(sForm.getBanner());
        policy.setAllowClientPasswordAuth(sForm.isAllowClientPasswordAuth());
        policy.setAcl(sForm.getAcl());
        policy.setAllowClientPublicKey(sForm.isAllowClientPublicKey());
        // Authorized keys are cleared when client public keys are not allowed, so the disabled
        // option leaves no keys on the policy.
        policy.setAuthorizedSshKeys(sForm.isAllowClientPublicKey() ? sForm.getAuthorizedSshKeys() : "");
        policy.setSkipLocalAuth(sForm.isSkipLocalAuth());
        policy.setProcess(sForm.isProcess());
        try {
            policy.setRemoteServerIp(sForm.getRemoteServerIp());
        } catch (ValidationException e) {
            WebUtils.addError(errors, "remoteServerIp", e, false);
        }
        try {
            // Example: " 2222 " is trimmed and parsed to 2222 before the policy validates it.
            // "abc" fails to parse and gets the port range message instead.
            policy.setRemoteServerPort(Integer.parseInt(sForm.getRemoteServerPort().trim()));
        } catch (NumberFormatException e) {
            errors.add("remoteServerPort", new ActionMessage("common.msg", ResourceBundleWrapper.LOGGING.getString("CM_SP_PORT_RANGE")));
        } catch (ValidationException e) {
            WebUtils.addError(errors, "remoteServerPort", e, false);
        }
        policy.setVerifyServerKey(sForm.isVerifyServerKey());
        policy.setKnownHosts(sForm.getKnownHosts());
        // valueOf needs the exact constant name, which populateForm writes to the form.
        policy.setRemoteAuth(RemoteAuth.valueOf(sForm.getRemoteAuth()));
        policy.setRemoteUser(sForm.getRemoteUser());
        policy.setRemoteUsername(sForm.getRemoteUsername());
        // Only a value other than the dummy replaces the password. Clearing the field submits "",
        // which sets an empty password.
        if (!WebUtils.DUMMY_PASSWORD.equals(sForm.getRemotePassword()))
            policy.setRemotePassword(sForm.getRemotePassword());
        policy.setRemoteSshKeyUsername(sForm.getRemoteSshKeyUsername());
        policy.setRemoteSshKey(sForm.getRemoteSshKey());

        // The errors from every field are checked together at this point. The policy is stored
        // only when all of them passed.
        if (errors.isEmpty()) {
            try {
                if (sForm.isNew()) {
                    // A new policy is enabled before it is added. setNew(false) afterwards makes a
                    // later save on the same form apply a modification rather than add the policy
                    // again.
                    policy.setEnabled(true);
                    manager.addNetworkPolicy(policy);
                    sForm.setNew(false);
                } else {
                    manager.applyModification(policy.getReferenceName(), policy);
                }
                messages.add(GLOBAL_MESSAGE, new ActionMessage("sftpPolicy.saveSucceeded"));
            } catch (Exception e) {
                WebUtils.addError(errors, GLOBAL_MESSAGE, e, false);
            }
        }
    }
}

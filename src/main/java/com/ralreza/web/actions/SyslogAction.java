package com.ralreza.web.actions;

import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.logging.DestinationManager;
import com.ralreza.server.logging.syslog.SyslogClient;
import com.ralreza.server.logging.syslog.SyslogFacility;
import com.ralreza.server.logging.syslog.SyslogPolicy;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.SyslogForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Implements the Syslog edit actions; create, save, apply.
 */
public class SyslogAction extends Action {

    /**
     * Sub actions on the Syslog edit page.
     */
    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response) {

        SyslogForm reportForm = (SyslogForm)form;
        String action = mapping.getParameter();

        // Create the error container
        ActionErrors errors = WebUtils.getOrCreateErrors(request);

        // Retrieve syslog to edit
        DestinationManager manager = DestinationManager.getInstance();
        // A null policy means save() creates a new one instead of modifying.
        SyslogPolicy policy = null;
        if(!StringUtils.isEmpty(reportForm.getOldPolicyName())) {
            policy = manager.getSyslogPolicy(reportForm.getOldPolicyName());
        }

        // A named policy that no longer exists stops the request before any save or populate.
        if (!StringUtils.isEmpty(reportForm.getOldPolicyName()) && policy == null) {
            errors.add(ActionErrors.GLOBAL_MESSAGE,
                       new ActionMessage("syslogList.error.syslogDoesNotExist", reportForm.getOldPolicyName()));
            return WebUtils.findForward(request, mapping, "failure", errors);
        }

        // Whether save() adds or modifies depends on whether the old name resolved, not on which
        // of the three actions was used.
        if("apply".equals(action) || "save".equals(action) || "create".equals(action)) {
            save(reportForm, policy, errors, manager);
        }

        // Create a new syslog add it to the form
        else if("new".equals(action)) {
            // The new policy is only shown, not stored. The flag lets save() set its reference
            // name later.
            reportForm.setNewSyslog(true);
            SyslogPolicy tmpSyslog = manager.createSyslogPolicy();
            populateForm(reportForm, tmpSyslog);
        }

        // Setup form with policy
        else {
            populateForm(reportForm, policy);
        }

        // Get the drop downs
        populateDropdowns(reportForm);

        // Forward to the correct page
        return WebUtils.findForward(request, mapping, errors);
    }

    /**
     * Populate the form from a Syslog
     * @param form reference to the form to populate
     * @param policy reference to a Syslog to populate from
     */
    private void populateForm(SyslogForm form, SyslogPolicy policy) {
        form.setPolicyName(policy.getReferenceName());
        form.setSendAudit(policy.isSendAudit());
        form.setSendSystem(policy.isSendSystem());
        form.setSendAccess(policy.isSendAccess());
        form.setSendAI(policy.isSendAI());
        form.setAuditSevere(policy.isAuditSevere());
        form.setAuditWarning(policy.isAuditWarning());
        form.setAuditInfo(policy.isAuditInfo());
        form.setAuditDebug(policy.isAuditDebug());
        form.setSystemSevere(policy.isSystemSevere());
        form.setSystemWarning(policy.isSystemWarning());
        form.setSystemInfo(policy.isSystemInfo());
        form.setSystemDebug(policy.isSystemDebug());
        form.setAccessSevere(policy.isAccessSevere());
        form.setAccessWarning(policy.isAccessWarning());
        form.setAccessInfo(policy.isAccessInfo());
        form.setAccessDebug(policy.isAccessDebug());
        form.setUdpDestination(policy.getHostName());
        form.setPort(policy.getPort());
        // Enums go into the form by name, so save() can turn them back with valueOf.
        form.setFacilityCode(policy.getFacility().name());
        form.setProtocol(policy.getProtocol().name());
        form.setSyslogVersion(policy.getSyslogVersion().name());
        form.setSslEnabled(policy.isSslEnabled());
        form.setSslPolicy(policy.getSslInitiationPolicy());
    }

    /**
     * Populate required drop down menus on the form
     * @param form the form to populate
     */
    private void populateDropdowns(SyslogForm form) {
        // Populate SSL policies drop down list
        SecurityPolicyManager secPolicyManager = SecurityPolicyManager.getInstance();
        form.setSslPolicyDropdown(WebUtils.getDropdown(secPolicyManager.getSslInitiationPolicies()));
    }

    /**
     * Validates the form and applies it to a new policy or a copy of the given one.
     * If validated calls
     * {@link DestinationManager#addSyslogPolicy(com.ralreza.server.logging.syslog.SyslogPolicy)} or
     * {@link DestinationManager#modifySyslogPolicy(com.ralreza.server.logging.syslog.SyslogPolicy)}
     * @param form reference to a Syslog form.
     * @param policy existing Syslog to edit, or null to create a new one
     * @param errors reference to errors container
     * @param manager reference to the {@link DestinationManager}
     */
    private void save(SyslogForm form, SyslogPolicy policy, ActionErrors errors, DestinationManager manager) {
        // Edits go onto a new or cloned policy, never onto the object returned by getSyslogPolicy.
        // They reach the manager only through add or modify, and only when no errors were
        // recorded.
        boolean isNew = policy == null;

        // If adding a new policy create a new policy
        if(isNew) {
            policy = manager.createSyslogPolicy();
        }
        else {
            policy = policy.clone();
        }

        // Policy name
        try {
            String name = form.getPolicyName();
            if (StringUtils.isEmpty(name))
                errors.add("policyName", new ActionMessage("common.error.required"));
            else {
                // The reference name is set only for a new syslog; an existing one keeps it and
                // only its display name changes.
                if(form.isNewSyslog())
                    policy.setReferenceName(name);
                policy.setDisplayName(name);
            }
        } catch (ValidationException ve) {
            errors.add("policyName", new ActionMessage("common.msg", ve.getMessage()));
        }

        // Log types and levels to send
        policy.setSendAudit(form.isSendAudit());
        policy.setSendSystem(form.isSendSystem());
        policy.setSendAccess(form.isSendAccess());
        policy.setSendAI(form.isSendAI());

        policy.setAuditSevere(form.isAuditSevere());
        policy.setAuditWarning(form.isAuditWarning());
        policy.setAuditInfo(form.isAuditInfo());
        policy.setAuditDebug(form.isAuditDebug());
        policy.setSystemSevere(form.isSystemSevere());
        policy.setSystemWarning(form.isSystemWarning());
        policy.setSystemInfo(form.isSystemInfo());
        policy.setSystemDebug(form.isSystemDebug());
        policy.setAccessSevere(form.isAccessSevere());
        policy.setAccessWarning(form.isAccessWarning());
        policy.setAccessInfo(form.isAccessInfo());
        policy.setAccessDebug(form.isAccessDebug());

        // Host name
        try {
            String host = form.getUdpDestination();
            // Must be a host name or address; otherwise the host is left unchanged and an error is
            // added.
            if (AddressValidator.isHostOrAddress(host)) {
                policy.setHostName(host);
            } else {
                errors.add("udpDestination", new ActionMessage("common.error.invalidHost"));
            }
        } catch (ValidationException ve) {
            errors.add("udpDestination", new ActionMessage("common.msg", ve.getMessage()));
        }

        // Port
        try {
            String port = form.getPort();
            // The port is kept as a string and checked only for being a valid port string.
            if (AddressValidator.isValidPortString(port)) {
                policy.setPort(port);
            } else {
                errors.add("port", new ActionMessage("common.error.port"));
            }
        } catch (ValidationException ve) {
            errors.add("port", new ActionMessage("common.msg", ve.getMessage()));
        }

        // Protocol
        String transport = form.getProtocol();
        try{
            // An unknown or missing protocol name leaves the policy's protocol as it was and adds
            // no error.
            policy.setProtocol(SyslogPolicy.Protocol.valueOf(transport));
        }catch(Exception ex) {
            // Invalid transport specified
        }

        // Syslog version
        String version = form.getSyslogVersion();
        try{
            // An unknown or missing version name leaves the policy's version as it was and adds no
            // error.
            policy.setSyslogVersion(SyslogClient.SyslogVersion.valueOf(version));
        }catch(Exception ex) {
            // Invalid version
        }

        // SSL enabled
        boolean sslEnabled = form.isSslEnabled();
        policy.setSslEnabled(sslEnabled);

        // SSL Policy selection
        if (sslEnabled) {
            String sslPolicy = form.getSslPolicy();
            // An SSL policy is required only with SSL on. With SSL off, the stored SSL policy is
            // left untouched.
            if ( StringUtils.isEmpty(sslPolicy) )
                errors.add("sslPolicy", new ActionMessage("common.error.required"));
            else if ( ! StringUtils.isEmpty(sslPolicy) ) {
                policy.setSslInitiationPolicy(sslPolicy);
            }
        }

        // Syslog facility
        policy.setFacility(SyslogFacility.valueOf(form.getFacilityCode()));

        try {
            // Stores only when no error was recorded, including errors already in the request.
            if(errors.size() == 0) {
                if(isNew) {
                    // New policies always start enabled.
                    policy.setEnabled(true);
                    manager.addSyslogPolicy(policy);
                }
                else {
                    manager.modifySyslogPolicy(policy);
                    form.setOldPolicyName(form.getPolicyName());
                }
            }
        } catch (ManagerException me) {
            // Manager failures become page errors; whatever the form holds stays for the user to
            // correct.
            WebUtils.addError(errors, me);
        }
    }
}

/*
 * Loads the system policy into the administration form, or validates a submitted form and writes
 * it back, and can also send a test alert e-mail after a successful save. execute picks the
 * behaviour from the mapping's parameter, then always refills the dropdown lists. save hands one
 * SystemPolicy object and one ActionErrors collection to a chain of per-section helpers; each
 * helper sets the fields it accepts and adds an error for each one it rejects. The policy is
 * committed only if no errors were added. Stored passwords are never sent to the page: a mask
 * value is sent instead, and on save that mask means the stored value stays as it is.
 */
package com.ralreza.web.actions;

import com.ralreza.auth.Credential;
import com.ralreza.server.GlobalVariables;
import com.ralreza.server.SystemManager;
import com.ralreza.server.SystemPolicy;
import com.ralreza.server.ValidationException;
import com.ralreza.server.alert.EmailAlert;
import com.ralreza.server.listener.AclManager;
import com.ralreza.server.listener.sftp.SshCipher;
import com.ralreza.server.listener.sftp.SshHmac;
import com.ralreza.server.listener.sftp.SshKeyExchanges;
import com.ralreza.server.security.AbstractSslPolicy;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SslInitiationPolicy;
import com.ralreza.server.security.SslTerminationPolicy;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.DomainPolicy;
import com.ralreza.server.security.pki.CAGroup;
import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.SystemForm;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;
import com.ralreza.web.uiobjects.UiSslInitiationPolicy;
import com.ralreza.web.uiobjects.UiSslTerminationPolicy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.mail.MessagingException;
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
 * Struts Action for modifying the system policy.
 */
public final class SystemAction extends Action {
    
    /**
     * Maximum size in characters of the login banner text field.
     */
    private static final int LOGIN_BANNER_MAX_SIZE = 8192 / 4;

    /**
     * {@inheritDoc}
     */
    public final ActionForward execute(final ActionMapping mapping,
        final ActionForm form, final HttpServletRequest request,
        final HttpServletResponse response) {

    	SystemForm myform = (SystemForm) form;
        ActionErrors errors = WebUtils.getOrCreateErrors(request);
        ActionMessages messages = WebUtils.getOrCreateMessages(request);
        // The command comes from the action mapping's parameter, not from the request, so each
        // configured mapping fixes one of three behaviours: "save", "sendTestEmail", or anything
        // else (including null), which loads the stored policy.
        String command = mapping.getParameter();

        if ("save".equals(command)) {
            save(myform, errors, messages, request);
        } else if ("sendTestEmail".equals(command)) {
            // The send happens only if the save added no errors, so a form with any invalid value
            // never triggers a test message.
            save(myform, errors, messages, request);
            if (errors.isEmpty()) {
                sendTestEmail(myform, errors, messages);
            }
        } else {
            // Any other command, such as the first display of the page, copies the stored policy
            // into the form instead of reading the form.
            populateForm(myform);
        }

        // The lists are rebuilt on every branch, so a form shown again after validation errors
        // still has its options.
        populateDropdowns(myform);

        return WebUtils.findForward(request, mapping, errors);
    }

    private void sendTestEmail(SystemForm form, ActionErrors errors,
            ActionMessages messages) {
        // All four required fields are checked before deciding, so every missing one gets its own
        // field error in a single round trip.
        String smtpServer = form.getSmtpServer();
        checkRequiredField(errors, smtpServer, "smtpServer");

        String smtpPort = form.getSmtpPort();
        checkRequiredField(errors, smtpPort, "smtpPort");

        String fromAddress = form.getFromEmail();
        checkRequiredField(errors, fromAddress, "fromEmail");

        String toAddress = form.getAlertsEmail();
        checkRequiredField(errors, toAddress, "alertsEmail");

        if (errors.isEmpty()) {
            String subject =
                ResourceBundleWrapper.WEBADMIN.getString("system.testEmailSubject");
            String body =
                ResourceBundleWrapper.WEBADMIN.getString("system.testEmailBody");

            // The alert carries no attachments, hence the empty list; subject and body come from
            // the WEBADMIN resource bundle.
            EmailAlert ea =
                new EmailAlert(toAddress, subject, body, Collections.emptyList());

            try {
                ea.sendEmail();
                messages.add(ActionMessages.GLOBAL_MESSAGE,
                        new ActionMessage("system.testMessageSent"));
            } catch (MessagingException e) {
                errors.add(ActionMessages.GLOBAL_MESSAGE,
                        new ActionMessage("common.msg", e.getMessage()));
            }
        }
    }

    /*
     * Adds a "field required" error if the string is empty.
     */
    private void checkRequiredField(ActionErrors errors, String value,
            String field) {
        // The error is keyed by the field name, so it is shown against that input rather than as a
        // global message.
        if (StringUtils.isEmpty(value)) {
            errors.add(field, new ActionMessage("common.error.required"));
        }
    }

    /*
     * Helper method to sets up the dropdown menu values.
     */
    private final void populateDropdowns(final SystemForm form) {
        // Both SSL lists are built in this class; the ACL, domain and SSH key lists come from
        // static helpers on their own list actions.
        SystemAction.populateSslTerminationPolicyDropdown(form);
        SystemAction.populateSslInitiationPolicyDropdown(form);

        form.setIpAclPolicyDropdown(IpAclListAction.getIpAclDropdown());
        
        form.setDomainPolicyDropdown(DomainListAction.getDomainPolicyDropdown());

        form.setSshAuthKeysDropdown(SftpListenerAction.getAuthorizedSshKeysDropdown());
    }

    /*
     * Populates the form with the values of the system policy.
     */
    private final void populateForm(final SystemForm form) {
        SystemManager sm = SystemManager.getInstance();
        SystemPolicy sp = sm.getSystemPolicy();
        
        // Numbers are turned into strings because the form holds text; save parses them back and
        // reports any text that fails to parse.
        form.setWebAdminPort(Integer.toString(sp.getWebAdminPort()));
        form.setWebAdminDomain(sp.getWebAdminDomain());
        form.setGdmPort(Integer.toString(sp.getGdmPort()));
        form.setGdmDomain(sp.getGdmAdminDomain());

        form.setSystemName(sp.getSystemName());
        form.setNtpServer(sp.getNtpServer());
        form.setSmtpServer(sp.getSmtpServer());
        form.setSmtpPort(Integer.toString(sp.getSmtpPort()));
        form.setAlertsEmail(sp.getAlertsEmail());
        form.setSmtpEnableSsl(sp.isSmtpEnableSsl());
        form.setSmtpSslInitiationPolicy(sp.getSmtpSslInitiationPolicy());
        form.setSmtpUser(sp.getSmtpUser());
        
        // A stored SMTP password becomes eight asterisks, the same mask validateSmtpFields treats
        // as "unchanged"; an empty one stays empty, so the field shows that no password is set.
        String smtpPassword = sp.getSmtpPassword();
        if (StringUtils.isEmpty(smtpPassword)) {
            smtpPassword = "";
        } else {
            smtpPassword = "********";
        }
        form.setSmtpPassword(smtpPassword);
        
        form.setClockSkew(Integer.toString(sp.getClockSkew()));
        form.setSessionTimeout(Integer.toString(sp.getSessionTimeout()));
        form.setEnableLoginAttempts(sp.isLockoutEnabled());
        form.setLoginAttempts(Integer.toString(sp.getLockoutThreshold()));
    
        form.setSslTerminationPolicy(sp.getSslTerminationPolicy());
        form.setSslInitiationPolicy(sp.getSslInitiationPolicy());
        form.setWebAdminIpAclPolicy(sp.getWebAdminIpAclPolicy());
        form.setGdmIpAclPolicy(sp.getGdmIpAclPolicy());
        form.setSshIpAclPolicy(sp.getSshIpAclPolicy());

        form.setUseConfigurationDatabase(sp.isUseConfigurationDatabase());
        form.setConfigurationDatabasePolicy(sp.getConfigurationDatabasePolicy()); 
        
        form.setUseProxy(sp.isUseHttpProxy());
        form.setProxyHost(sp.getHttpProxyHost());
        form.setHttpsProxyHost(sp.getHttpsProxyHost());        
        form.setNonProxyHosts(sp.getHttpNonProxyHosts());
        form.setProxyPort(sp.getHttpProxyPort());
        form.setHttpsProxyPort(sp.getHttpsProxyPort());
        form.setProxyUser(sp.getHttpProxyUser());
        
        // The proxy password uses a different mask, the literal "HIDDEN_PASSWORD", which
        // setProxySettings swaps back for the stored password.
        if (!StringUtils.isEmpty(sp.getHttpProxyPass())) {
            form.setProxyPassword("HIDDEN_PASSWORD");
        } else {
            form.setProxyPassword("");
        }
        
        form.setAddXForwardedFor(sp.isAddXForwardedFor());
        form.setUseClientIpHeader(sp.isUseClientIpHeader());
        form.setClientIpHeader(sp.getClientIpHeader());
        form.setAddFsHeader(sp.isAddFsHeader());
        form.setAddRequestVia(sp.isAddRequestVia());
        form.setAddResponseVia(sp.isAddResponseVia());
        form.setViaHostAlias(sp.getViaHostAlias());
        form.setProxyClientUserAgent(sp.isProxyClientUserAgent());
        form.setProxyClientHost(sp.isProxyClientHost());
        form.setRequiredAuthentication(sp.isRequireAuthentication());

        form.setFromEmail(sp.getEmailFrom());
        form.setShareSessions(sp.isShareSessions());
        form.setLoginBanner(sp.getLoginBanner());

        form.setSshDomain(sp.getSshAdminDomain());
        form.setSshPort(Integer.toString(sp.getSshPort()));
        form.setSshAuthorizedKeys(sp.getSshAuthorizedKeys());
        
        // The SSH algorithm sets become lists for the form; setSshConfiguration turns them back
        // into enum sets with WebUtils.getEnumSet.
        form.setEnabledCiphers(WebUtils.getEnumList(sp.getEnabledCiphers()));
        form.setEnabledMacs(WebUtils.getEnumList(sp.getEnabledMacs()));
        form.setEnabledKeyExchanges(WebUtils.getEnumList(sp.getEnabledKeyExchanges()));
    }

    /*
     * Saves the values in the SystemForm.
     */
    private void save(final SystemForm form, final ActionErrors errors,
            final ActionMessages messages, HttpServletRequest request) {

        // Every step below writes into this sp and adds to the same errors. All sections are
        // checked even after one fails, so the user sees every problem at once, and
        // modifySystemPolicy runs only if errors is still empty at the end.
        SystemManager sm = SystemManager.getInstance();
        SystemPolicy sp = sm.getSystemPolicy();

        // setPort calls the lambda only after parsing and validatePortAssignment both pass, so an
        // invalid value leaves the web admin port unchanged in sp.
        setPort(errors, sp, form.getWebAdminPort(), SystemPolicy.WEBADMIN_STRING,
            "webAdminPort", (p) -> sp.setWebAdminPort(p));

        String webAdminDomain = form.getWebAdminDomain();
        DomainPolicy webAdminDomainPolicy =
            AccessManager.getInstance().getDomainPolicy(webAdminDomain);
        // An empty domain is accepted with no lockout check. A named domain is rejected if
        // isLockedOut finds that the current user would lose admin permission under it.
        if (StringUtils.isEmpty(webAdminDomain) ||
                !isLockedOut(webAdminDomainPolicy)) {
            sp.setWebAdminDomain(webAdminDomain);
            
            // A domain with no local groups is still stored; it only adds a warning message, so it
            // does not block the commit.
            if (!StringUtils.isEmpty(webAdminDomain) &&
                    !SystemAction.hasLocalGroup(webAdminDomainPolicy)) {
                messages.add(ActionMessages.GLOBAL_MESSAGE,
                        new ActionMessage("common.warning.noLocalGroups"));
            }
        }
        else {
            errors.add("webAdminDomain",
                    new ActionMessage("common.error.domainLocks"));
        }

        setPort(errors, sp, form.getGdmPort(), SystemPolicy.GDM_STRING,
            "gdmPort", (p) -> sp.setGdmPort(p));

        // The GDM domain and NTP server are copied as entered; this method checks neither.
        sp.setGdmAdminDomain(form.getGdmDomain());

        sp.setNtpServer(form.getNtpServer());

        validateSmtpFields(form, errors, sp);
        
        try {
            // Both failures give the same error: "abc" throws NumberFormatException, and "-5"
            // parses but fails the sign check. Zero is accepted.
            int clockSkew = Integer.parseInt(form.getClockSkew());
            if (clockSkew < 0) {
                errors.add("clockSkew",
                        new ActionMessage("common.error.nonNegativeInt"));
            }
            else {
                sp.setClockSkew(clockSkew);
            }
        } catch (NumberFormatException e) {
            errors.add("clockSkew",
                    new ActionMessage("common.error.nonNegativeInt"));
        }

        try {
            sp.setSessionTimeout(Integer.parseInt(form.getSessionTimeout()));
        } catch (NumberFormatException e) {
            errors.add("sessionTimeout",
                       new ActionMessage("common.error.int"));
        } catch (IllegalArgumentException e) {
            errors.add("sessionTimeout",
                       new ActionMessage("common.msg", e.getMessage()));
        }

        setLockoutEnabled(form, errors, sp);
        
        String sslTerminationPolicy = form.getSslTerminationPolicy();
        // The termination policy is stored only if isValid finds that it exists and has no
        // global-variable references.
        if (isValid(sslTerminationPolicy)) {
            sp.setSslTerminationPolicy(sslTerminationPolicy);
        } else {
            errors.add("sslTerminationPolicy",
                       new ActionMessage("common.error.globalVariables"));
        }

        // The initiation policy is stored without checks, and the GDM ACL below is stored the same
        // way.
        sp.setSslInitiationPolicy(form.getSslInitiationPolicy());
        AclManager am = AclManager.getInstance();
        String ipAclName = form.getWebAdminIpAclPolicy();
        String clientIp = HttpUtil.getClientIp(request);
        // The requesting client's own IP must pass the chosen ACL, so an administrator cannot pick
        // a web admin ACL that would shut out the connection making the change.
        if (am.matchesIpAcl(ipAclName, clientIp)) {
            sp.setWebAdminIpAclPolicy(ipAclName);
        } else {
            errors.add("webAdminIpAclPolicy",
                       new ActionMessage("common.error.ipAclBlocks"));
        }
        sp.setGdmIpAclPolicy(form.getGdmIpAclPolicy());
        // Unlike the web admin and GDM ACLs, the SSH ACL turns an empty choice into a named value
        // before storing it.
        ipAclName = form.getSshIpAclPolicy();
        // An empty selection means no restriction
        if (StringUtils.isEmpty(ipAclName)) {
            sp.setSshIpAclPolicy("Unrestricted");
        } else {
            sp.setSshIpAclPolicy(ipAclName);
        }
        
        setProxySettings(form, errors, sp);
        
        // Both addresses are stored even if setProxySettings rejected the alerts address; its
        // error still blocks the commit.
        sp.setEmailFrom(form.getFromEmail());
        sp.setAlertsEmail(form.getAlertsEmail());

        sp.setUseConfigurationDatabase(form.isUseConfigurationDatabase());
        // The database policy name changes only while the option is on, so turning the option off
        // keeps the last policy name in sp.
        if (sp.isUseConfigurationDatabase()) {
            sp.setConfigurationDatabasePolicy(form.getConfigurationDatabasePolicy());
        }

        
        if (form.isSoftwarePort()) {
            String name = form.getSystemName();
            // reloadTop is set only when the name really changes (deepEquals also handles nulls),
            // so the page header is refreshed only when needed.
            form.setReloadTop(!DeepObjects.deepEquals(sp.getSystemName(), name));
            sp.setSystemName(name);
        }
        sp.setShareSessions(form.isShareSessions());
        // The banner is trimmed before the length check, which allows at most 2048 characters
        // (8192 / 4); a 2049-character banner is rejected, but one padded with trailing spaces may
        // pass.
        String banner = form.getLoginBanner().trim();
        if (banner.length() > LOGIN_BANNER_MAX_SIZE) {
            errors.add("loginBanner", new ActionMessage("system.error.loginBanner"));
        } else {
            sp.setLoginBanner(banner);
        }

        // SSH settings are read only on an appliance; elsewhere the form's SSH fields are ignored.
        if (SystemUtil.isAppliance()) {
            setSshConfiguration(form, errors, sp);
        }

        if (errors.isEmpty()) {
            try {
                // Any exception from the commit becomes a form error through WebUtils.addError, so
                // a failed write is reported on the page instead of failing the request.
                sm.modifySystemPolicy(sp);
                messages.add(ActionMessages.GLOBAL_MESSAGE,
                          new ActionMessage("system.saveSucceeded"));
            } catch (Exception e) {
                WebUtils.addError(errors, e);
            }
        }
    }

    
    /**
     * Checks that the named SSL termination policy exists and has no
     * GlobalVariable references.
     * @param policyName
     * @return true if there are no GblVar references, false otherwise
     */
    private boolean isValid(String policyName) {
        
        AbstractSslPolicy sp =
            SecurityPolicyManager.getInstance().getSslTerminationPolicy(policyName);
        if (sp == null) {
            return false;
        }
        
        // If a key pair or signer group is a variable reference, the policy is rejected before the
        // CA group is looked up.
        String keyPair = sp.getKeyPair();
        String signerGroup = sp.getSignerGroup();
        if (GlobalVariables.isVariableReference(keyPair) ||
                GlobalVariables.isVariableReference(signerGroup)) {
            return false;
        }
        
        PKIManager pm = PKIManager.getInstance();
        CAGroup cag = pm.getCAGroup(signerGroup);
        // A signer group that names no CA group skips the certificate scan and the policy passes.
        // If the group exists, any trusted certificate name that is a variable reference makes the
        // policy invalid.
        if (cag != null) {
            String[] certNames = cag.getFSTrustedX509CertificateReferenceNames();
            for (String cn: certNames) {
                if (GlobalVariables.isVariableReference(cn)) {
                    return false;
                }
            }
        }
        
        return true;
    }

    /**
     * Sets the configurable SSH server settings.
     * 
     * @param form  the configuration form
     * @param errors  errors that were generated
     * @param sp  the system policy to update
     */
    private void setSshConfiguration(SystemForm form, ActionErrors errors, SystemPolicy sp) {
        String sshPort = form.getSshPort();

        // The port string is validated before parseInt, so the parse here cannot throw.
        if (AddressValidator.isValidPortString(sshPort)) {
            sp.setSshPort(Integer.parseInt(sshPort));    
        } else {
            errors.add("sshPort", new ActionMessage("common.error.port"));
        }
        
        // The SSH admin domain and authorized keys are stored as entered, with none of the lockout
        // check used for the web admin domain.
        sp.setSshAdminDomain(form.getSshDomain());
        sp.setSshAuthorizedKeys(form.getSshAuthorizedKeys());
        
        Set<SshCipher> ciphers = WebUtils.getEnumSet(form.getEnabledCiphers(), SshCipher.class);
        // Each algorithm set must have at least one entry; an empty choice keeps the previous set
        // in sp and adds an error, which blocks the commit.
        if (ciphers.isEmpty()) {
            errors.add("sshEnabledCiphers", new ActionMessage("system.error.sshCipherRequired"));
        } else {
            sp.setEnabledCiphers(ciphers);
        }
        
        Set<SshHmac> macs = WebUtils.getEnumSet(form.getEnabledMacs(), SshHmac.class);
        if (macs.isEmpty()) {
            errors.add("sshEnabledMacs", new ActionMessage("system.error.sshMacsRequired"));
        } else {
            sp.setEnabledMacs(macs);
        }
        
        Set<SshKeyExchanges> keys = WebUtils.getEnumSet(form.getEnabledKeyExchanges(), SshKeyExchanges.class);
        if (keys.isEmpty()) {
            errors.add("enabledKeyExchanges", new ActionMessage("system.error.sshKeyExchangesRequired"));
        } else {
            sp.setEnabledKeyExchanges(keys);
        }
    }

    /**
     * Sets the proxy, alert e-mail and forwarded header settings.
     * 
     * @param form  the configuration form
     * @param errors  errors that were generated
     * @param sp  the system policy to update
     */
    private void setProxySettings(SystemForm form, ActionErrors errors, SystemPolicy sp) {
        // Proxy authentication is turned on whenever a proxy user is entered; the form has no
        // separate switch for it.
        boolean useProxyAuth = !StringUtils.isEmpty(form.getProxyUser());
        String pass = form.getProxyPassword();
        
        // The mask means "keep the stored password". Any other value, including an empty string,
        // replaces it.
        if ("HIDDEN_PASSWORD".equals(pass)) {
            pass = sp.getHttpProxyPass();
        }
        
        try {
            // Host, port and authentication checks all happen in SystemManager.setHttpProxy; a
            // ValidationException from it becomes a form error, and the remaining settings are
            // still applied.
            SystemManager.setHttpProxy(sp,
                    form.isUseProxy(),
                    form.getProxyHost(), form.getProxyPort(),
                    form.getHttpsProxyHost(), form.getHttpsProxyPort(),
                    useProxyAuth, form.getProxyUser(), pass,
                    form.getNonProxyHosts());
        } catch (ValidationException e) {
            WebUtils.addError(errors, e);
        }
        
        String email = form.getAlertsEmail();
        // An empty alerts address is allowed; only a non-empty one must be well formed.
        if (!StringUtils.isEmpty(email) && !AddressValidator.isValidEmailAddress(email)) {
            errors.add("alertsEmail", new ActionMessage("common.error.emailFormat"));
        }
        
        sp.setAddXForwardedFor(form.isAddXForwardedFor());
        
        boolean useClientIp = form.isUseClientIpHeader();
        sp.setUseClientIpHeader(useClientIp);
        // The header name is required only when the option is on, and isBlank also rejects
        // whitespace. When the option is off, the earlier header name stays in sp.
        if (useClientIp) {
            if (StringUtils.isBlank(form.getClientIpHeader())) {
                errors.add("clientIpHeader", new ActionMessage("common.error.required"));
            } else {
                sp.setClientIpHeader(form.getClientIpHeader());
            }
        }
        sp.setAddFsHeader(form.isAddFsHeader());
        sp.setAddRequestVia(form.isAddRequestVia());
        sp.setAddResponseVia(form.isAddResponseVia());
        sp.setViaHostAlias(form.getViaHostAlias());
        sp.setRequireAuthentication(form.isRequiredAuthentication());
        sp.setProxyClientUserAgent(form.isProxyClientUserAgent());
        sp.setProxyClientHost(form.isProxyClientHost());
    }

    /**
     * Sets the lockout configurations for failed login attempts.
     * 
     * @param form  the configuration form
     * @param errors  errors that were generated
     * @param sp  the system policy to update
     */
    private void setLockoutEnabled(final SystemForm form,
            final ActionErrors errors, final SystemPolicy sp) {
        
        // Turning lockout off keeps the earlier threshold in sp, since only the enabled flag is
        // changed.
        if (form.isEnableLoginAttempts()) {
            sp.setLockoutEnabled(true);
            String attempts = form.getLoginAttempts();
            if (StringUtils.isDigits(attempts)) {
                int temp = Integer.parseInt(attempts);
                // The threshold must be between 3 and 10 inclusive; for example "11" is all digits
                // but fails with an error that names both limits, while a value that is not all
                // digits gets the integer error.
                if ((temp >= 3) && (temp <= 10)) {
                    sp.setLockoutThreshold(temp);
                } else {
                    Object[] args = new Object[] {Integer.valueOf(3), Integer.valueOf(10)};
                    errors.add("loginAttempts", new ActionMessage("common.error.length", args));
                }
            } else {
                errors.add("loginAttempts", new ActionMessage("common.error.int"));
            }
        } else {
            sp.setLockoutEnabled(false);
        }
    }

    /**
     * Sets up a port in the system policy.
     * 
     * @param errors  the error messages to update on failure
     * @param sp  the system policy to update
     * @param portString  the port number as a string
     * @param portName  the name of the port to check
     * @param field  the error message field name
     * @param consumer  the consumer to set the port once it has been validated
     */
    private void setPort(final ActionErrors errors, final SystemPolicy sp,
            final String portString, final String portName, final String field,
            final Consumer<Integer> consumer) {
        
        // The two failures give different messages: text that does not parse gets the generic port
        // error, while a number that validatePortAssignment rejects shows the
        // ValidationException's own message under the given field.
        try {
            int port = Integer.parseInt(portString);
            SystemManager.validatePortAssignment(sp, port, portName, true);
            consumer.accept(port);
        } catch (ValidationException e) {
            errors.add(field, new ActionMessage("common.msg", e.getMessage()));
        } catch (NumberFormatException e) {
            errors.add(field, new ActionMessage("common.error.port"));
        }
    }

    /**
     * Validates the SMTP fields and sets them in the system policy.
     * 
     * @param form  the form to check
     * @param errors  any generated errors
     * @param sp  the policy to update
     */
    private void validateSmtpFields(final SystemForm form,
            final ActionErrors errors, final SystemPolicy sp) {
        try {
            String smtpServer = form.getSmtpServer();
            // The server is stored only after validateSmtpServer accepts it; on rejection sp keeps
            // its earlier server.
            SystemManager.validateSmtpServer(smtpServer);
            sp.setSmtpServer(smtpServer);
        } catch (ValidationException e) {
            errors.add("smtpServer", new ActionMessage("common.msg",
                    e.getMessage()));
        }
        
        try {
            String smtpPort = form.getSmtpPort();
            // An empty port leaves the stored SMTP port unchanged. sendTestEmail still requires a
            // non-empty port before sending.
            if (!StringUtils.isEmpty(smtpPort)) {
                sp.setSmtpPort(Integer.parseInt(smtpPort));
            }
        } catch (NumberFormatException e) {
            errors.add("smtpPort", new ActionMessage("common.error.port"));
        }

        boolean enableSsl = form.isSmtpEnableSsl();
        String policyName;
        // With SSL on, the initiation policy must be named and must exist. With SSL off, the name
        // is cleared to an empty string. The flag and the name are written to sp either way,
        // because the error alone stops the commit.
        if (enableSsl) {
            policyName = form.getSmtpSslInitiationPolicy();
            if (StringUtils.isEmpty(policyName)) {
                errors.add("smtpSslInitiationPolicy",
                        new ActionMessage("common.error.required"));
            } else {
                SecurityPolicyManager spm = SecurityPolicyManager.getInstance();
                SslInitiationPolicy policy =
                    spm.getSslInitiationPolicy(policyName);
                if (policy == null) {
                    errors.add("smtpSslInitiationPolicy", new ActionMessage(
                            "common.policy.notExist"));
                }
            }
        } else {
            policyName = "";
        }
        
        sp.setSmtpEnableSsl(enableSsl);
        sp.setSmtpSslInitiationPolicy(policyName);
        
        sp.setSmtpUser(form.getSmtpUser());
        
        String clearPw = form.getSmtpPassword();
        // Only the exact mask written by populateForm keeps the stored password; an empty
        // submission clears it.
        if (!"********".equals(clearPw)) {
            sp.setSmtpPassword(clearPw);
        }
    }

    /** Determines whether a domain has any local groups.
     * 
     * @param dp DomainPolicy to look in
     * @return true if there are any local groups in this domain, false
     * otherwise
     */
    public static boolean hasLocalGroup(final DomainPolicy dp) {
        // The method returns true as soon as one group is not external; a domain with no groups
        // gives false.
        boolean result = false;
        Set< ? extends String> groupNames = dp.getGroups();
        AccessManager am = AccessManager.getInstance();
        for (String groupName : groupNames) {
            if (!am.getGroupPolicy(groupName).isExternal()) {
                result = true;
                break;
            }
        }
        return result;
    }
    
    /** Determines whether a changing, even temporarily, the selected domain
     * will lock out the current logged in user.  To be more precise, whether
     * the user will no longer be able to administer the system after
     * associating the current session with the selected domain.
     * 
     * @param dp DomainPolicy to test
     * @return true if we'll lose permissions by using the selected domain,
     * false otherwise
     */
    public static boolean isLockedOut(final DomainPolicy dp) {
        // The result defaults to locked out, so a missing credential or a failed authentication
        // both count as a lockout.
        boolean result = true;  // lock out by default
        Credential rawCred = WebUtils.getLoggedUser().getCredential();
        if (rawCred != null) {
            // The check uses a copy, so the domain is switched on the copy and the session's own
            // credential keeps its domain.
            Credential cred = rawCred.copy();
            // swap domain policies
            cred.setDomainPolicy(dp);
            AccessUser au = AccessManager.authenticate(cred);
            if (au != null) {
                // The user is locked out if, once authenticated under the new domain, they lack
                // admin permission at the level passed here.
                result = !AccessManager.getInstance()
                    .hasAdminPermission(au, 1);
            }
            // else result is still true for locked_out
        }
        return result;
    }

    /*
     * Populates the SSL termination policy dropdown template field.
     */
    private static final void populateSslTerminationPolicyDropdown(final SystemForm form) {
      SecurityPolicyManager spm = SecurityPolicyManager.getInstance();

      SslTerminationPolicy[] policies = spm.getSslTerminationPolicies();
      // The factory fills a typed array the same length as the configured policies, so the list is
      // sized one larger to hold the factory default.
      UiSslTerminationPolicy[] uiPolicies = UiManagedObjectFactory.createUiManagedObjects(policies,
              null, null, new UiSslTerminationPolicy[policies.length]);

      List<UiSslTerminationPolicy> list =
          new ArrayList<>(uiPolicies.length + 1);

      list.addAll(Arrays.asList(uiPolicies));

      // The factory policy goes first in the list.
      UiSslTerminationPolicy none = (UiSslTerminationPolicy) UiManagedObjectFactory
          .createUiManagedObject(spm.getFactorySslTerminationPolicy());
      // Inserting at index 0 after addAll moves the configured policies down one place.
      list.add(0, none);

      form.setSslTerminationPolicyDropdown(list);
    }

    /*
     * Populates the SSL initiation policy dropdown template field.
     */
    private static void populateSslInitiationPolicyDropdown(final SystemForm form) {
      SecurityPolicyManager spm = SecurityPolicyManager.getInstance();

      SslInitiationPolicy[] policies = spm.getSslInitiationPolicies();
      // The same pattern as the termination list: one UI object per configured policy, plus one
      // slot for the factory default.
      UiSslInitiationPolicy[] uiPolicies = UiManagedObjectFactory.createUiManagedObjects(policies, null,
              null, new UiSslInitiationPolicy[policies.length]);

      List<UiSslInitiationPolicy> list = new ArrayList<UiSslInitiationPolicy>(uiPolicies.length + 1);

      list.addAll(Arrays.asList(uiPolicies));

      // The factory policy goes first in the list.
      UiSslInitiationPolicy none =
          (UiSslInitiationPolicy) UiManagedObjectFactory
            .createUiManagedObject(spm.getFactorySslInitiationPolicy());
      // The factory initiation policy goes in at index 0, ahead of the configured policies.
      list.add(0, none);

      form.setSslInitiationPolicyDropdown(list);
    }

}

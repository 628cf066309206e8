package com.ralreza.web.actions;

import com.ralreza.server.ManagerException;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.monitoring.MonitoringConfig;
import com.ralreza.server.monitoring.MonitoringManager;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.MonitoringConfigForm;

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
 * Struts action for the performance monitoring settings. The action mapping parameter selects the
 * behavior.
 */
public class MonitoringConfigAction extends Action {

    /**
     * Define our behaviors.
     *
     * <p>Handles <b>save</b>, <b>apply</b> and <b>test</b>; anything else
     * populates the form.</p>
     *
     * @param mapping  The action mapping.
     * @param form     The form.
     * @param request  The request.
     * @param response The response.
     * @return The consequent forward.
     * @throws Exception If anything goes wrong.
     */
    @Override
    public ActionForward execute(final ActionMapping mapping,
                                 final ActionForm form,
                                 final HttpServletRequest request,
                                 final HttpServletResponse response) throws Exception {

        // Get the errors.
        ActionErrors errors = WebUtils.getOrCreateErrors(request);
        ActionMessages messages = WebUtils.getOrCreateMessages(request);

        MonitoringConfigForm monitoringForm = (MonitoringConfigForm)form;
        // The behavior is the mapping's configured parameter, not a request value. Each mapping
        // therefore fixes one behavior.
        final String behavior = mapping.getParameter();

        // save and apply run the same path here.
        if ("save".equals(behavior) || "apply".equals(behavior)) {
            // Trigger a save request.
            save(monitoringForm, errors);
            // If there are no errors, go ahead
            // and display a save succeeded msg.
            if (errors.isEmpty()) {
                // Added only when neither validation in getConfig nor the manager reported an
                // error.
                messages.add(ActionMessages.GLOBAL_MESSAGE,
                        new ActionMessage("monitoringConfig.saveSucceeded"));
            }
        } else if ("test".equals(behavior)) {
            // Trigger the test configuration pathway.
            test(monitoringForm, errors, messages);

        } else {
            // Default or refresh.
            populateForm(monitoringForm);
        }

        // The forward is chosen with the accumulated errors, so validation failures are routed by
        // WebUtils.findForward.
        return WebUtils.findForward(request, mapping, errors);
    }

    /**
     * Provide a round trip test on the proposed configuration.
     *
     * @param monitoringForm The form that an operator is submitting.
     * @param errors         Accumulators for any trouble uncovered in the
     *                       round trip.
     * @param messages       Result of the round trip test.
     */
    private void test(final MonitoringConfigForm monitoringForm,
                      final ActionErrors errors,
                      final ActionMessages messages) {

        // Stays false unless a probe runs and succeeds. This covers validation errors, a disabled
        // form, a null probe result and any exception.
        boolean success = false;
        String msg = "";

        // Extract config to be tested.
        MonitoringConfig monitoringConfig = getConfig(monitoringForm, errors);
        // When getConfig reported errors, no probe runs and the failed message is added alongside
        // those errors.
        if (errors.isEmpty()) {
            try {
                // Skip testing a disabled config.
                if (monitoringForm.isEnabled()) {
                    ProcessState processState
                            = MonitoringManager.probeConfig(monitoringConfig);

                    // A null result means the remote policy is disabled.
                    if (processState == null) {
                        success = false;
                        msg = WebUtils.lookupMessage("monitoringConfig.remotePolicyDisabled");
                    } else {
                        success = HttpServletResponse.SC_OK == processState.getContentLength();
                    }
                } else {
                    // A disabled form is reported as a failed test carrying the "disabled" text.
                    msg = WebUtils.lookupMessage("monitoringConfig.disabled");
                }
            } catch (Exception ex) {
                success = false;
                // Any exception from the probe counts as a failure; its message, possibly null,
                // becomes the message argument.
                msg = ex.getMessage();
            }
        }

        // Exactly one of the two test messages is always added.
        String key = null;
        if (success) {
            key = "monitoringConfig.test.success";
            messages.add(ActionMessages.GLOBAL_MESSAGE,
                         new ActionMessage(key));
        } else {
            key = "monitoringConfig.test.failed";
            messages.add(ActionMessages.GLOBAL_MESSAGE,
                         new ActionMessage(key, msg));
        }

    }

    /**
     * Update the configuration with whatever is coming
     * in via the form.
     * @param form   The form that an operator is submitting.
     * @param errors Accumulators for any trouble uncovered.
     */
    private void save(MonitoringConfigForm form,
                      final ActionErrors errors) {
        // The modified configuration is only handed to the manager when validation added no
        // errors. A ManagerException is turned into a form error rather than propagated.
        MonitoringConfig monitoringConfig = getConfig(form, errors);
        if (errors.isEmpty()) {
            try {
                MonitoringManager.getInstance()
                        .modifyMonitoringConfig(monitoringConfig);
            } catch (ManagerException ex) {
                WebUtils.addError(errors, ex);
            }
        }
    }

    /**
     * Populate the form with the existing configuration.
     *
     * @param form The form to be populated.
     */
    private void populateForm(MonitoringConfigForm form) {
        MonitoringManager manager = MonitoringManager.getInstance();
        // The same configuration name is read in getConfig; both must stay in step.
        MonitoringConfig config =
                manager.getMonitoringConfig("Performance Monitoring");

        form.setEnabled(config.isEnabled());
        form.setSendStatsToCentralConsole(config.isSendStatsToCentralConsole());
        form.setAcceptIncomingStats(config.isAcceptIncomingStats());

        // The licensed flag decides which form fields getConfig reads back.
        final boolean centralConsole = MonitoringManager.isLicensed();
        form.setCentralConsole(centralConsole);

        final String listener =
                centralConsole
                        ? "AdminListener"
                        : config.getRemote();
        form.setListener("AdminListener");

        form.setRemote(config.getRemote());

        form.setDataSource(config.getDataSource());

        CommunicationManager communicationManager = CommunicationManager.getInstance();
        // Only an enabled configuration gets the enabled-but-not-active flag. If the network
        // policy is not found, the flag is left untouched.
        if (form.isEnabled()) {
            try {
                form.setEnabledNotActive(
                        !communicationManager.getNetworkPolicy(listener)
                                .isEnabled());
            } catch (PolicyNotFoundException ex) {
                // Don't worry about this exception.
            }
        }
    }

    /**
     * Get the presented configuration.
     *
     * @param form   Form containing the state an operator just presented.
     * @param errors Accumulators for any trouble uncovered.
     * @return A configuration ready to be updated.
     */
    private MonitoringConfig getConfig(MonitoringConfigForm form,
                                       ActionErrors errors) {

        // Starts from the configuration under this name and overwrites only the fields the form
        // branch covers. For example, unchecking enabled changes only the enabled flag, and every
        // other stored setting keeps its value.
        MonitoringManager manager = MonitoringManager.getInstance();
        MonitoringConfig monitoringConfig =
                manager.getMonitoringConfig("Performance Monitoring");

        boolean centralConsole = MonitoringManager.isLicensed();

        boolean enabled = form.isEnabled();
        monitoringConfig.setEnabled(enabled);
        // A disabled configuration is not validated at all, so it always passes.
        if (enabled) {
            if (centralConsole) {
                String dataSource = form.getDataSource();

                monitoringConfig.setAcceptIncomingStats(form.isAcceptIncomingStats());
                monitoringConfig.setListener("AdminListener");
                // An empty data source and one naming no database policy report the same
                // "common.error.required" error on the "dataSource" field.
                if (StringUtils.isEmpty((CharSequence) dataSource)) {
                    errors.add("dataSource", new ActionMessage("common.error.required"));
                } else {
                    if (DatabaseManager.getInstance().getDatabasePolicy(dataSource) == null) {
                        errors.add("dataSource", new ActionMessage("common.error.required"));
                    } else {
                        monitoringConfig.setDataSource(dataSource);
                    }
                }
            } else {
                // In this branch acceptIncomingStats and the data source are not read from the
                // form.
                boolean sendStatsToCentralConsole = form.isSendStatsToCentralConsole();
                monitoringConfig.setSendStatsToCentralConsole(sendStatsToCentralConsole);
                // A remote is required only when stats are sent to the central console.
                if (sendStatsToCentralConsole) {
                    String remote = form.getRemote();
                    if (StringUtils.isEmpty((CharSequence) remote)) {
                        errors.add("remote",
                                new ActionMessage("common.error.required"));
                    } else {
                        monitoringConfig.setRemote(remote);
                    }
                }
            }
        }
        // Returned even when errors were added. Callers must check errors before using it.
        return monitoringConfig;
    }

}

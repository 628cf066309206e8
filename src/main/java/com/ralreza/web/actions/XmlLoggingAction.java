/*
 * Shows and saves the per-policy log settings of an XML policy node, found by the form's policy
 * ID. In save mode, execute copies the form values into the node's log configuration, persists the
 * node and queues a success message. In every mode it then reloads the node into the form, so the
 * page shows what is stored. Errors and messages go into collections held on the request, which
 * findForward receives.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ValidationException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.PolicyLogConfig;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.XmlLoggingForm;
import com.ralreza.web.uiobjects.UiFSProjectNode;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;

import java.util.Arrays;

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
 * Action for viewing/editing the log configuration for an XML policy.
 *
 */
public class XmlLoggingAction extends Action {

    /**
     * Audit logger for recording operational failures
     */
    private static final TypedLogger AUDIT_LOG = LoggingManager.getInstance().getAuditLogger();

    @Override
    public ActionForward execute(final ActionMapping mapping, final ActionForm uiForm,
            final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        ActionErrors errors = WebUtils.getOrCreateErrors(request);
        ActionMessages messages = WebUtils.getOrCreateMessages(request);
        XmlLoggingForm form = (XmlLoggingForm) uiForm;
        String mode = mapping.getParameter();

        if ("save".equals(mode)) {
            save(form, errors, messages);
        }
        // populateForm overwrites the form fields with the stored node, so if the persist fails
        // the page shows the stored values rather than the rejected input.
        populateForm(form, errors);

        return WebUtils.findForward(request, mapping, errors);
    }

    /**
     * add all log configuration information to the action form.
     *
     * @param form
     *            the XML Logging action form.
     * @param errors
     *            if there's an exception populating the form.        
     */
    private void populateForm(XmlLoggingForm form, ActionErrors errors) {
        try {
            // The cast to FSProjectNode is inside the try, so an ID that resolves to another node
            // type is reported as a page error instead of being thrown.
            FSProjectNode fspn = (FSProjectNode) NamespaceManager.getNodeCopy(form.getPolicyID(), false);
            form.setUiFSProjectNode((UiFSProjectNode) UiManagedObjectFactory.createUiManagedObject(fspn));
            form.setOverrideLogSettings(fspn.isOverrideLogSettings());
            PolicyLogConfig logging = fspn.getPolicyLogConfig();
            form.setPolicyName(fspn.getDisplayName());
            form.setLogLevel(logging.getPolicyLogLevel());
            form.setIncludeCodes(logging.isLogMessageCodes());
            form.setFilterCodes(logging.isFilterCodes());
            // The codes are joined with ", " for one text field; save splits them back apart.
            form.setCodes(StringUtils.join(logging.getErrorCodes(), ", "));
            form.setPatternMatch(logging.getPatternMatch());
            form.setEventLogEnabled(logging.isEventLogEnabled());
            form.setFilterEvents(logging.isFilterEvents());
            form.setHttpCodes(StringUtils.join(logging.getHttpCodes(), ", "));
            form.setObfuscateLogs(logging.isObfuscateLogs());
            form.setObfuscatePatternMatch(logging.getObfuscatePatternMatch());
        } catch (Exception e) {
            WebUtils.addError(errors, e);
        }
        // This line is outside the try, so the pattern dropdown is filled even when loading the
        // node failed.
        form.setRegexpDropdown(LogConfigAction.getPatternMatchDropdown());
    }

    /**
     * Save log configuration information from the action form.
     *
     * @param form
     *            the Log Configuration action form.
     * @param errors
     *            return any validation errors.
     * @param msgs
     *            return operation messages.
     */
    private void save(XmlLoggingForm form, ActionErrors errors, ActionMessages msgs) {
        NamespaceManager manager = NamespaceManager.getInstance();
        // Unlike populateForm, this lookup is not guarded, so a failure here propagates out of
        // execute.
        FSProjectNode fspn = (FSProjectNode) NamespaceManager.getNodeCopy(form.getPolicyID(), false);
        // The override flag is stored even when false; in that case the existing log configuration
        // is left as it was.
        fspn.setOverrideLogSettings(form.isOverrideLogSettings());
        
        if (form.isOverrideLogSettings()) {
            PolicyLogConfig logging = fspn.getPolicyLogConfig();
            logging.setEnabled(true);
            logging.setPolicyLogLevel(form.getLogLevel());
            logging.setLogMessageCodes(form.isIncludeCodes());
            logging.setFilterCodes(form.isFilterCodes());

            String codes = form.getCodes();
            // A null codes value leaves the previous error codes in place; a validation failure is
            // recorded, but the remaining settings are still applied.
            if (codes != null) {
                try {
                    logging.setErrorCodes(PolicyLogConfig.getErrorCodesList(codes));
                } catch (ValidationException e) {
                    errors.add("codes", new ActionMessage("common.msg", e.getMessage()));
                }
            }
            logging.setPatternMatch(form.getPatternMatch());
            logging.setEventLogEnabled(form.isEventLogEnabled());
            logging.setFilterEvents(form.isFilterEvents());
            String httpCodes = form.getHttpCodes();
            // An empty value keeps the previous HTTP codes. Otherwise the text is split on runs of
            // whitespace and commas, so "200, 404 500" gives ["200", "404", "500"], while a
            // leading separator gives an empty first element.
            if (!StringUtils.isEmpty(httpCodes)) {
                try {
                    logging.setHttpCodes(Arrays.asList(httpCodes.split("[\\s,]+")));
                } catch (ValidationException vex) {
                    errors.add("httpCodes", new ActionMessage("common.msg", vex.getMessage()));
                }
            }

            boolean obfuscate = form.isObfuscateLogs();
            logging.setObfuscateLogs(obfuscate);
            String pattern = obfuscate ? form.getObfuscatePatternMatch() : "";
            if (obfuscate && StringUtils.isEmpty(pattern)) {
                errors.add("obfuscateLogs", new ActionMessage("common.error.required"));
            }
            logging.setObfuscatePatternMatch(pattern);
        }

        try {
            manager.persistNode(fspn);

            String type = fspn.getDisplayType();
            msgs.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(getSaveSucceededKey(), type));
            // The message code cache is cleared only after a successful persist.
            LoggingManager.getInstance().clearMessageCodeCache();
        } catch (Exception e) {
            // Only the exception's cause is logged, at finest level; the exception itself goes to
            // the page errors.
            AUDIT_LOG.finest("cause of exception is " + e.getCause());
            WebUtils.addError(errors, e);
        }

    }

    /**
     * This is public and not final, so a subclass can replace the message key used for the success
     * message.
     */
    public String getSaveSucceededKey() {
        return "xmlPolicy.saveSucceeded";
    }
}

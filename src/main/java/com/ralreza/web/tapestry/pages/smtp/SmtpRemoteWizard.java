/*
 * Edits one SmtpRemotePolicy through the step wizard inherited from AbstractNetworkPolicyWizard.
 * This class creates, holds and types the managed object, lists the step order, and narrows those
 * steps by sub-type. Host name, port and recipient are typed into page fields as raw text and
 * reach the policy only in applyCheckedSettings, which runs on the form's validate event and
 * copies just the current step's value through the policy's own setter. registerSummaries reads
 * the finished policy to build the summary rows.
 */
package com.ralreza.web.tapestry.pages.smtp;

import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.smtp.SmtpRemotePolicy;
import com.ralreza.web.tapestry.base.wizard.AbstractNetworkPolicyWizard;
import com.ralreza.web.tapestry.commons.wizard.core.Step;
import com.ralreza.web.tapestry.commons.wizard.model.StepModel;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryFactory;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryModel;
import com.ralreza.web.tapestry.internal.LocalizableSelectModel;

import org.apache.tapestry5.SelectModel;
import org.apache.tapestry5.ValidationTracker;
import org.apache.tapestry5.annotations.Environmental;
import org.apache.tapestry5.annotations.OnEvent;
import org.apache.tapestry5.annotations.Property;

/**
 * The wizard of the SMTP remote policies (/webadmin/smtp/smtpRemoteWizard).
 */
public class SmtpRemoteWizard extends AbstractNetworkPolicyWizard<SmtpRemotePolicy> {

    @Property
    private SmtpRemotePolicy smtpRemotePolicy;

    /**
     * The form's validation tracker, which Tapestry provides only while the form is being
     * processed; it is used only to report a value the policy refuses.
     */
    @Environmental
    private ValidationTracker _tracker;

    /**
     * Stays null until the user submits the field, so the getter falls back to the policy's stored
     * value.
     */
    private String hostName;

    /**
     * Kept as text rather than a number, so parsing and range checks are left to
     * setRemoteServerPort, which may throw ValidationException.
     */
    private String port;

    private String toAddress;

    @Override
    public SmtpRemotePolicy createManagedObject() {
        return new SmtpRemotePolicy();
    }

    @Override
    public SmtpRemotePolicy getManagedObject() {
        return smtpRemotePolicy;
    }

    @Override
    public void setManagedObject(SmtpRemotePolicy policy) {
        smtpRemotePolicy = policy;
    }

    @Override
    public Class<SmtpRemotePolicy> getManagedObjectClass() {
        return SmtpRemotePolicy.class;
    }

    @Override
    public void registerSteps(StepModel<SmtpRemotePolicy> steps) {
        // The wizard walks these steps in this order; isStepAllowed can still skip the recipient
        // and subject.
        steps.registerSteps(Step.POLICY_NAME, Step.SUB_TYPE, Step.HOST_NAME, Step.PORT, Step.FROM_ADDRESS,
                Step.TO_ADDRESS, Step.SUBJECT, Step.FINISH);
    }

    /**
     * A response policy answers the sender of the request, so it asks for no recipient or subject.
     */
    @Override
    public boolean isStepAllowed(Step step, SmtpRemotePolicy policy) {
        if (step == Step.TO_ADDRESS || step == Step.SUBJECT) {
            // For these two steps the superclass is never consulted: an SMTP_RESPONSE policy
            // returns false, and any other sub-type returns true.
            return policy.getSubTypeEnum() != SmtpRemotePolicy.SubType.SMTP_RESPONSE;
        }
        return super.isStepAllowed(step, policy);
    }

    @Override
    public void registerSummaries(SummaryModel summaries) {
        // All seven rows are added for every sub-type, in the same order as the steps, including
        // recipient and subject.
        summaries.add(SummaryFactory.createPolicyNameSummary(smtpRemotePolicy));
        summaries.add(SummaryFactory.createSubTypeSummary(smtpRemotePolicy.getSubTypeEnum()));
        summaries.add(SummaryFactory.createHostNameSummary(smtpRemotePolicy.getRemoteServerIp()));
        summaries.add(SummaryFactory.createPortSummary(smtpRemotePolicy.getRemoteServerPort()));
        summaries.add(SummaryFactory.createFromAddressSummary(smtpRemotePolicy));
        summaries.add(SummaryFactory.createToAddressSummary(smtpRemotePolicy));
        summaries.add(SummaryFactory.createSubjectSummary(smtpRemotePolicy));
    }

    public SelectModel getSubTypeModel() {
        // Offers exactly three sub-types in this order; the string passed first is the key prefix
        // for their labels.
        return new LocalizableSelectModel<>("wizard.step.subType", SmtpRemotePolicy.SubType.SMTP_ONLY_REMOTE,
                SmtpRemotePolicy.SubType.PROTOCOL_MIX_REMOTE, SmtpRemotePolicy.SubType.SMTP_RESPONSE);
    }

    /** The checked fields show the policy's values until the user enters one. */
    public String getHostName() {
        return hostName != null ? hostName : smtpRemotePolicy.getRemoteServerIp();
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getPort() {
        // Falls back to the policy's port as a string, so the field and the policy value have the
        // same type.
        return port != null ? port : smtpRemotePolicy.getRemoteServerPortStr();
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getToAddress() {
        return toAddress != null ? toAddress : smtpRemotePolicy.getToAddress();
    }

    public void setToAddress(String toAddress) {
        this.toAddress = toAddress;
    }

    /**
     * The checked settings are set on the policy through its own checks; a refused value is shown
     * on the form.
     */
    @OnEvent(value = "validate", component = "form")
    void applyCheckedSettings() {
        try {
            // Only the three free-text steps are applied here; every other step falls through to
            // the default and changes nothing.
            switch (getStep()) {
            case HOST_NAME:
                smtpRemotePolicy.setRemoteServerIp(hostName);
                break;
            case PORT:
                // Hands the raw text to the policy, which is expected to parse and check it.
                smtpRemotePolicy.setRemoteServerPort(port);
                break;
            case TO_ADDRESS:
                smtpRemotePolicy.setToAddress(toAddress);
                break;
            default:
                break;
            }
        } catch (ValidationException e) {
            // The refused value's message is recorded as a form-level error, not tied to a field,
            // so the form fails validation and is shown again.
            _tracker.recordError(e.getMessage());
        }
    }
}

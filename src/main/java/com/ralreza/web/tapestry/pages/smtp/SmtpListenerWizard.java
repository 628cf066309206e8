/*
 * Builds an SMTP listener policy. The base wizard holds the policy in smtpListenerPolicy, walks
 * the registered steps in order and lists the summaries at the end. The validate event acts on two
 * steps. On SSL termination, it moves a port still at a default to match the SSL flag. On response
 * handling, it passes the chosen response policy to the policy's setter and records any refusal on
 * the form. The name getters fill the select lists from the managers' current contents.
 */
package com.ralreza.web.tapestry.pages.smtp;

import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.error.ErrorManager;
import com.ralreza.server.listener.smtp.SmtpListenerPolicy;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.web.tapestry.base.wizard.AbstractNetworkPolicyWizard;
import com.ralreza.web.tapestry.commons.wizard.core.Step;
import com.ralreza.web.tapestry.commons.wizard.model.StepModel;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryFactory;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.tapestry5.ValidationTracker;
import org.apache.tapestry5.annotations.Environmental;
import org.apache.tapestry5.annotations.OnEvent;
import org.apache.tapestry5.annotations.Property;

/**
 * The wizard of the SMTP listener policies (/webadmin/smtp/smtpListenerWizard).
 */
public class SmtpListenerWizard extends AbstractNetworkPolicyWizard<SmtpListenerPolicy> {

    /**
     * The policy this wizard edits; all steps share it.
     */
    @Property
    private SmtpListenerPolicy smtpListenerPolicy;

    /**
     * The form's validation tracker; an error recorded on it fails the submit and keeps the
     * current step.
     */
    @Environmental
    private ValidationTracker _tracker;

    /**
     * The response policy from the last submit; null until sent, which makes the getter fall back
     * to the policy.
     */
    private String responsePolicy;

    @Override
    public SmtpListenerPolicy createManagedObject() {
        // A fresh policy with the class's own defaults.
        return new SmtpListenerPolicy();
    }

    @Override
    public SmtpListenerPolicy getManagedObject() {
        return smtpListenerPolicy;
    }

    @Override
    public void setManagedObject(SmtpListenerPolicy policy) {
        smtpListenerPolicy = policy;
    }

    @Override
    public Class<SmtpListenerPolicy> getManagedObjectClass() {
        return SmtpListenerPolicy.class;
    }

    @Override
    public void registerSteps(StepModel<SmtpListenerPolicy> steps) {
        // The registration order is the walk order, with SSL termination before response handling.
        steps.registerSteps(Step.POLICY_NAME, Step.APPLIANCE_ADDRESS, Step.SSL_TERMINATION, Step.RESPONSE_HANDLING,
                Step.ERROR_HANDLING_DETAILS, Step.ACL, Step.FINISH);
    }

    @Override
    public void registerSummaries(SummaryModel summaries) {
        summaries.add(SummaryFactory.createPolicyNameSummary(smtpListenerPolicy));
        // The appliance address summary gets no host here, only the policy.
        summaries.add(SummaryFactory.createApplianceAddressSummary(smtpListenerPolicy, null));
        // With SSL off, the summary gets an empty name, so a stored SSL policy name is not shown.
        summaries.add(SummaryFactory.createSslTerminationSummary(smtpListenerPolicy.isSslEnabled()
                ? smtpListenerPolicy.getSslTerminationPolicy() : ""));
        // The summary shows the name stored on the policy, not the submitted field.
        summaries.add(SummaryFactory.createResponseHandlingSummary(smtpListenerPolicy.getResponsePolicyName()));
        summaries.add(SummaryFactory.createErrorHandlingDetailsSummary(smtpListenerPolicy));
        summaries.add(SummaryFactory.createAclSummary(smtpListenerPolicy));
    }

    /** The response policy field shows the policy's value until the user picks one. */
    public String getResponsePolicy() {
        return responsePolicy != null ? responsePolicy : smtpListenerPolicy.getResponsePolicyName();
    }

    public void setResponsePolicy(String responsePolicy) {
        this.responsePolicy = responsePolicy;
    }

    /**
     * A port still at a default follows the SSL choice, and the response policy is set through the
     * policy's own check; a refused value is shown on the form.
     */
    @OnEvent(value = "validate", component = "form")
    void applyStep() {
        // Each branch acts only on a submit of its own step, so other steps leave the port and
        // response policy alone.
        if (getStep() == Step.SSL_TERMINATION) {
            // These default constants are passed as they are, with no parsing. The SSL flag
            // decides which default a port still at the other one moves to.
            setDefaultPort(smtpListenerPolicy, SmtpListenerPolicy.DEFAULT_LISTENER_PORT,
                    SmtpListenerPolicy.DEFAULT_LISTENER_SSL_PORT, smtpListenerPolicy.isSslEnabled(), _tracker);
        } else if (getStep() == Step.RESPONSE_HANDLING) {
            try {
                // The submitted name goes through the policy's own check. A null submit is passed
                // on as is.
                smtpListenerPolicy.setResponsePolicyName(responsePolicy);
            } catch (ValidationException e) {
                // The policy's message fails the form, and the user stays on the response handling
                // step.
                _tracker.recordError(e.getMessage());
            }
        }
    }

    /**
     * The SSL termination policies that exist now, as choices for the SSL step.
     */
    public List<String> getSslPolicyNames() {
        return Arrays.asList(SecurityPolicyManager.getInstance().getSslTerminationPolicyNames());
    }

    public List<String> getErrorTemplateNames() {
        // Collects each error template's reference name, in the order the manager returns the
        // templates.
        List<String> names = new ArrayList<>();
        Arrays.stream(ErrorManager.getInstance().getTemplates()).forEach(t -> names.add(t.getReferenceName()));
        return names;
    }

    public List<String> getAclPolicyNames() {
        // The ACL policies that exist now, as choices for the ACL step.
        return Arrays.asList(AccessManager.getInstance().getAclPolicyNames());
    }
}

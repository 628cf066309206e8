/*
 * Defines the wizard flow for AMQP 1.0 listener policies, with nine steps from the policy name to
 * FINISH. It does not override isStepAllowed, so the base wizard's rule decides every step. The
 * policy being edited is amqp10ListenerPolicy, exchanged with the base wizard through the
 * managed-object accessors.
 */
package com.ralreza.web.tapestry.pages.amqp10;

import com.ralreza.server.listener.amqp10.Amqp10ListenerPolicy;
import com.ralreza.web.tapestry.base.wizard.AbstractNetworkPolicyWizard;
import com.ralreza.web.tapestry.commons.wizard.core.Step;
import com.ralreza.web.tapestry.commons.wizard.model.StepModel;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryFactory;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryModel;

import org.apache.tapestry5.annotations.Property;

/**
 * The wizard of the AMQP 1.0 listener policies (/webadmin/amqp10/amqp10ListenerWizard).
 */
public class Amqp10ListenerWizard extends AbstractNetworkPolicyWizard<Amqp10ListenerPolicy> {

    @Property
    private Amqp10ListenerPolicy amqp10ListenerPolicy;

    @Override
    public Amqp10ListenerPolicy createManagedObject() {
        return new Amqp10ListenerPolicy();
    }

    @Override
    public Amqp10ListenerPolicy getManagedObject() {
        return amqp10ListenerPolicy;
    }

    @Override
    public void setManagedObject(Amqp10ListenerPolicy policy) {
        amqp10ListenerPolicy = policy;
    }

    @Override
    public Class<Amqp10ListenerPolicy> getManagedObjectClass() {
        return Amqp10ListenerPolicy.class;
    }

    @Override
    public void registerSteps(StepModel<Amqp10ListenerPolicy> steps) {
        // The SSL termination, SASL, timeout and IP range steps sit between the address and the
        // error handling steps.
        steps.registerSteps(Step.POLICY_NAME, Step.APPLIANCE_ADDRESS, Step.SSL_TERMINATION, Step.SASL_MECHANISM,
                Step.TIMEOUTS, Step.IP_RANGES, Step.ERROR_HANDLING_DETAILS, Step.ACL, Step.FINISH);
    }

    @Override
    public void registerSummaries(SummaryModel summaries) {
        // Only four summaries are added: policy name, appliance address, error handling and ACL.
        // SSL_TERMINATION, SASL_MECHANISM, TIMEOUTS and IP_RANGES add none here.
        summaries.add(SummaryFactory.createPolicyNameSummary(amqp10ListenerPolicy));
        // The appliance address summary receives the whole policy as well as its listener IP.
        summaries.add(SummaryFactory.createApplianceAddressSummary(amqp10ListenerPolicy, amqp10ListenerPolicy.getListenerIp()));
        summaries.add(SummaryFactory.createErrorHandlingDetailsSummary(amqp10ListenerPolicy));
        summaries.add(SummaryFactory.createAclSummary(amqp10ListenerPolicy));
    }
}

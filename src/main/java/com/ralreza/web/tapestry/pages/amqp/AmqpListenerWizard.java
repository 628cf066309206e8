/*
 * Defines the wizard flow for AMQP listener policies on top of the network policy wizard.
 * registerSteps lists every possible step. isStepAllowed then skips the steps that do not apply,
 * judged by values the policy already holds: user name, SSL flag, exchange type and synchronous
 * mode. registerSummaries lists the resulting settings, read from the policy held in
 * amqpListenerPolicy, which the base wizard sets and reads through the managed-object accessors.
 */
package com.ralreza.web.tapestry.pages.amqp;

import com.ralreza.server.listener.amqp.AmqpListenerPolicy;
import com.ralreza.server.listener.amqp.ExchangeType;
import com.ralreza.util.StringUtils;
import com.ralreza.web.tapestry.base.wizard.AbstractNetworkPolicyWizard;
import com.ralreza.web.tapestry.commons.wizard.core.Step;
import com.ralreza.web.tapestry.commons.wizard.model.StepModel;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryFactory;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryModel;

import org.apache.tapestry5.annotations.Property;

/**
 * The wizard of the AMQP listener policies (/webadmin/amqp/amqpListenerWizard).
 */
public class AmqpListenerWizard extends AbstractNetworkPolicyWizard<AmqpListenerPolicy> {

    @Property
    private AmqpListenerPolicy amqpListenerPolicy;

    @Override
    public AmqpListenerPolicy createManagedObject() {
        return new AmqpListenerPolicy();
    }

    @Override
    public AmqpListenerPolicy getManagedObject() {
        return amqpListenerPolicy;
    }

    @Override
    public void setManagedObject(AmqpListenerPolicy policy) {
        amqpListenerPolicy = policy;
    }

    @Override
    public Class<AmqpListenerPolicy> getManagedObjectClass() {
        return AmqpListenerPolicy.class;
    }

    @Override
    public void registerSteps(StepModel<AmqpListenerPolicy> steps) {
        // Registers eighteen steps ending in FINISH. Each conditional step comes after the step
        // that sets the value its test reads: PASSWORD after USER_NAME, SSL_INITIATION after
        // USE_SSL, the exchange steps after EXCHANGE_TYPE, and REPLY_PERSISTENCE after
        // SYNCHRONOUS.
        steps.registerSteps(Step.POLICY_NAME, Step.ADDRESS, Step.VIRTUAL_HOST, Step.USER_NAME, Step.PASSWORD,
                Step.USE_SSL, Step.SSL_INITIATION, Step.EXCHANGE_TYPE, Step.EXCHANGE_NAME, Step.ROUTING_KEY,
                Step.MATCHING_HEADERS, Step.QUEUE_NAME, Step.QUEUE_PERSISTENCE, Step.SYNCHRONOUS,
                Step.REPLY_PERSISTENCE, Step.ERROR_HANDLING_DETAILS, Step.ACL, Step.FINISH);
    }

    /**
     * A password is asked for only after a user name, the SSL policy only with SSL, the exchange's
     * name and keys only for a named exchange of their type, the reply persistence only for replies.
     */
    @Override
    public boolean isStepAllowed(Step step, AmqpListenerPolicy listener) {
        // Read once for all cases. It is only compared with == and !=, so a policy with no
        // exchange type yet passes EXCHANGE_NAME but fails ROUTING_KEY and MATCHING_HEADERS.
        ExchangeType type = listener.getExchangeType();
        switch (step) {
        case PASSWORD:
            // The cast selects the CharSequence overload of isEmpty; a policy whose user name is
            // empty gets no password step.
            return !StringUtils.isEmpty((CharSequence) listener.getUsername());
        case SSL_INITIATION:
            return listener.isUseSsl();
        case EXCHANGE_NAME:
            // For example, a DIRECT exchange gets the name step and, below, the routing key step,
            // but not the headers step; a DEFAULT exchange gets none of the three.
            return type != ExchangeType.DEFAULT;
        case ROUTING_KEY:
            // The DIRECT and TOPIC types use a routing key, while HEADERS uses matching headers
            // instead, so these two cases never both allow their step.
            return type == ExchangeType.DIRECT || type == ExchangeType.TOPIC;
        case MATCHING_HEADERS:
            return type == ExchangeType.HEADERS;
        case REPLY_PERSISTENCE:
            return listener.isSynchronous();
        default:
            // Every step not named above, including POLICY_NAME, ADDRESS and FINISH, is decided by
            // the base wizard's rule.
            return super.isStepAllowed(step, listener);
        }
    }

    @Override
    public void registerSummaries(SummaryModel summaries) {
        // Adds one summary for each registered step except FINISH, in the same order: seventeen in
        // all. The summaries are added even for steps isStepAllowed skips.
        summaries.add(SummaryFactory.createPolicyNameSummary(amqpListenerPolicy));
        summaries.add(SummaryFactory.createAddressSummary(amqpListenerPolicy.getAddresses()));
        summaries.add(SummaryFactory.createVirtualHostSummary(amqpListenerPolicy.getVirtualHost()));
        summaries.add(SummaryFactory.createUsernameSummary(amqpListenerPolicy.getUsername()));
        // No value is handed to the password summary, so the password is never passed to it.
        summaries.add(SummaryFactory.createPasswordSummary());
        summaries.add(SummaryFactory.createUseSslSummary(amqpListenerPolicy.isUseSsl()));
        summaries.add(SummaryFactory.createSslInitiationSummary(amqpListenerPolicy.getSslInitiationPolicy()));
        summaries.add(SummaryFactory.createExchangeTypeSummary(amqpListenerPolicy.getExchangeType()));
        summaries.add(SummaryFactory.createExchangeNameSummary(amqpListenerPolicy.getExchangeName()));
        summaries.add(SummaryFactory.createRoutingKeySummary(amqpListenerPolicy.getRoutingKey()));
        summaries.add(SummaryFactory.createMatchingHeadersSummary(amqpListenerPolicy));
        summaries.add(SummaryFactory.createQueueNameSummary(amqpListenerPolicy.getQueueName()));
        summaries.add(SummaryFactory.createQueuePersistenceSummary(amqpListenerPolicy.isQueuePersistence()));
        summaries.add(SummaryFactory.createSynchronousSummary(amqpListenerPolicy.isSynchronous()));
        summaries.add(SummaryFactory.createReplyPersistenceSummary(amqpListenerPolicy.isReplyPersistence()));
        summaries.add(SummaryFactory.createErrorHandlingDetailsSummary(amqpListenerPolicy));
        summaries.add(SummaryFactory.createAclSummary(amqpListenerPolicy));
    }
}

/*
 * Defines the wizard flow for AMQP remote policies. It offers the same connection, exchange and
 * queue steps as the listener wizard, but has no reply persistence, error handling or ACL steps.
 * The base wizard sets and reads amqpRemotePolicy through the managed-object accessors.
 * isStepAllowed trims the registered steps using values the policy already holds, and
 * registerSummaries reports the stored settings.
 */
package com.ralreza.web.tapestry.pages.amqp;

import com.ralreza.server.listener.amqp.AmqpRemotePolicy;
import com.ralreza.server.listener.amqp.ExchangeType;
import com.ralreza.util.StringUtils;
import com.ralreza.web.tapestry.base.wizard.AbstractNetworkPolicyWizard;
import com.ralreza.web.tapestry.commons.wizard.core.Step;
import com.ralreza.web.tapestry.commons.wizard.model.StepModel;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryFactory;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryModel;

import org.apache.tapestry5.annotations.Property;

/**
 * The wizard of the AMQP remote policies (/webadmin/amqp/amqpRemoteWizard).
 */
public class AmqpRemoteWizard extends AbstractNetworkPolicyWizard<AmqpRemotePolicy> {

    @Property
    private AmqpRemotePolicy amqpRemotePolicy;

    @Override
    public AmqpRemotePolicy createManagedObject() {
        return new AmqpRemotePolicy();
    }

    @Override
    public AmqpRemotePolicy getManagedObject() {
        return amqpRemotePolicy;
    }

    @Override
    public void setManagedObject(AmqpRemotePolicy policy) {
        amqpRemotePolicy = policy;
    }

    @Override
    public Class<AmqpRemotePolicy> getManagedObjectClass() {
        return AmqpRemotePolicy.class;
    }

    @Override
    public void registerSteps(StepModel<AmqpRemotePolicy> steps) {
        // Registers fifteen steps ending in FINISH. The dependent steps follow the steps whose
        // values they test: PASSWORD after USER_NAME, SSL_INITIATION after USE_SSL, and the
        // exchange steps after EXCHANGE_TYPE.
        steps.registerSteps(Step.POLICY_NAME, Step.ADDRESS, Step.VIRTUAL_HOST, Step.USER_NAME, Step.PASSWORD,
                Step.USE_SSL, Step.SSL_INITIATION, Step.EXCHANGE_TYPE, Step.EXCHANGE_NAME, Step.ROUTING_KEY,
                Step.MATCHING_HEADERS, Step.QUEUE_NAME, Step.QUEUE_PERSISTENCE, Step.SYNCHRONOUS,
                Step.FINISH);
    }

    /**
     * A password is asked for only after a user name, the SSL policy only with SSL, the exchange's
     * name and keys only for a named exchange of their type.
     */
    @Override
    public boolean isStepAllowed(Step step, AmqpRemotePolicy remote) {
        // Fetched once. A null type fails the DIRECT, TOPIC and HEADERS tests but passes the
        // DEFAULT test, so only the name step is allowed.
        ExchangeType type = remote.getExchangeType();
        switch (step) {
        case PASSWORD:
            // The cast chooses the CharSequence overload; with an empty user name the password
            // step is skipped.
            return !StringUtils.isEmpty((CharSequence) remote.getUsername());
        case SSL_INITIATION:
            return remote.isUseSsl();
        case EXCHANGE_NAME:
            // Worked case: a TOPIC exchange allows the name and routing key steps and skips
            // matching headers. A HEADERS exchange allows the name and headers steps only.
            return type != ExchangeType.DEFAULT;
        case ROUTING_KEY:
            return type == ExchangeType.DIRECT || type == ExchangeType.TOPIC;
        case MATCHING_HEADERS:
            return type == ExchangeType.HEADERS;
        default:
            // Steps not listed in the switch, such as QUEUE_NAME or SYNCHRONOUS, follow the base
            // wizard's rule.
            return super.isStepAllowed(step, remote);
        }
    }

    @Override
    public void registerSummaries(SummaryModel summaries) {
        // Fourteen summaries, one for each registered step but FINISH and in the same order. They
        // are read from the stored policy whether or not a step was shown.
        summaries.add(SummaryFactory.createPolicyNameSummary(amqpRemotePolicy));
        summaries.add(SummaryFactory.createAddressSummary(amqpRemotePolicy.getAddresses()));
        summaries.add(SummaryFactory.createVirtualHostSummary(amqpRemotePolicy.getVirtualHost()));
        summaries.add(SummaryFactory.createUsernameSummary(amqpRemotePolicy.getUsername()));
        // The password summary takes no argument, so the password never reaches it.
        summaries.add(SummaryFactory.createPasswordSummary());
        summaries.add(SummaryFactory.createUseSslSummary(amqpRemotePolicy.isUseSsl()));
        summaries.add(SummaryFactory.createSslInitiationSummary(amqpRemotePolicy.getSslInitiationPolicy()));
        summaries.add(SummaryFactory.createExchangeTypeSummary(amqpRemotePolicy.getExchangeType()));
        summaries.add(SummaryFactory.createExchangeNameSummary(amqpRemotePolicy.getExchangeName()));
        summaries.add(SummaryFactory.createRoutingKeySummary(amqpRemotePolicy.getRoutingKey()));
        summaries.add(SummaryFactory.createMatchingHeadersSummary(amqpRemotePolicy));
        summaries.add(SummaryFactory.createQueueNameSummary(amqpRemotePolicy.getQueueName()));
        summaries.add(SummaryFactory.createQueuePersistenceSummary(amqpRemotePolicy.isQueuePersistence()));
        summaries.add(SummaryFactory.createSynchronousSummary(amqpRemotePolicy.isSynchronous()));
    }
}

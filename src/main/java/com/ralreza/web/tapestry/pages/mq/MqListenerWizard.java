/*
 * Configures the MQ listener wizard on top of the shared JMS listener wizard, which drives the
 * step flow. Supplies a fresh initialised MqListenerPolicy as the edited object and fixes the step
 * order. Hides steps whose settings do not apply to the current policy and lists the summary
 * entries shown at the end. On form validation it resets fields made irrelevant by the JMS-message
 * and SSL switches, so values entered before a switch was turned off are not kept.
 */
package com.ralreza.web.tapestry.pages.mq;

import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.mq.MqListenerPolicy;
import com.ralreza.server.listener.mq.MqUtils;
import com.ralreza.util.StringUtils;
import com.ralreza.web.tapestry.base.wizard.AbstractJmsListenerWizard;
import com.ralreza.web.tapestry.commons.wizard.core.Step;
import com.ralreza.web.tapestry.commons.wizard.model.StepModel;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryFactory;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryModel;

import org.apache.tapestry5.annotations.OnEvent;
import org.apache.tapestry5.annotations.Property;

public class MqListenerWizard extends AbstractJmsListenerWizard<MqListenerPolicy> {

    @Property
    private MqListenerPolicy mqListenerPolicy;

    @Override
    public MqListenerPolicy createManagedObject() {
        // The base class's initialize prepares the new policy before the wizard uses it.
        return initialize(new MqListenerPolicy());
    }

    @Override
    public MqListenerPolicy getManagedObject() {
        return mqListenerPolicy;
    }

    @Override
    public void setManagedObject(MqListenerPolicy o) {
        mqListenerPolicy = o;
    }

    @Override
    public Class<MqListenerPolicy> getManagedObjectClass() {
        return MqListenerPolicy.class;
    }

    @Override
    public void registerSteps(StepModel<MqListenerPolicy> steps) {
        // The order given here is the order the wizard presents the steps; isStepAllowed then
        // skips the ones that do not apply.
        steps.registerSteps(Step.POLICY_NAME, Step.HOST_NAME, Step.PORT, Step.CHANNEL, Step.QUEUE_MANAGER,
                Step.DESTINATION, Step.USE_JMS_MESSAGE,
                Step.MESSAGE_TYPE, Step.ALLOWED_MESSAGE_TYPES, Step.FIELD, Step.USER_NAME, Step.PASSWORD,
                Step.USE_SSL, Step.SSL_INITIATION,
                Step.SSL_CIPHER_SPEC, Step.AUTHENTICATE_MESSAGE,
                Step.ACL, Step.SYNCHRONOUS, Step.REPLY_DELIVERY_MODE, Step.IGNORE_JMS_REPLY_TO,
                Step.ERROR_HANDLING_DETAILS, Step.FINISH);
    }

    @Override
    public boolean isStepAllowed(Step step, MqListenerPolicy listener) {
        switch (step) {
        case FIELD:
            return listener.isUseJmsMessage() && super.isStepAllowed(step, listener);
        case MESSAGE_TYPE:
            return listener.isUseJmsMessage();
        case SSL_CIPHER_SPEC:
            return listener.isUseSSL();
        case PASSWORD:
            return !StringUtils.isEmpty((CharSequence) listener.getUserName());
        case ALLOWED_MESSAGE_TYPES:
            return listener.isUseJmsMessage();
        default:
            return super.isStepAllowed(step, listener);
        }
    }

    @Override
    public void registerSummaries(SummaryModel summaries) {
        summaries.add(SummaryFactory.createPolicyNameSummary(mqListenerPolicy));
        summaries.add(SummaryFactory.createHostNameSummary(mqListenerPolicy.getHost()));
        summaries.add(SummaryFactory.createPortSummary(mqListenerPolicy.getPort()));
        summaries.add(SummaryFactory.createChannelSummary(mqListenerPolicy.getChannel()));
        summaries.add(SummaryFactory.createQueueManagerSummary(mqListenerPolicy.getQM()));
        summaries.add(SummaryFactory.createQueueSummary(mqListenerPolicy.getDestination()));
        summaries.add(SummaryFactory.createUseJmsMessageSummary(mqListenerPolicy.isUseJmsMessage()));
        summaries.add(SummaryFactory.createMessageTypeSummary(mqListenerPolicy.getMessageType()));
        summaries.add(SummaryFactory.createUsernameSummary(mqListenerPolicy.getUserName()));
        summaries.add(SummaryFactory.createAllowedMessageTypesSummary(mqListenerPolicy));
        summaries.add(SummaryFactory.createFieldSummary(mqListenerPolicy.getField()));
        summaries.add(SummaryFactory.createPasswordSummary());

        summaries.add(SummaryFactory.createUseSslSummary(mqListenerPolicy.isUseSSL()));
        summaries.add(SummaryFactory.createSslInitiationSummary(mqListenerPolicy.getSSLPolicy()));
        summaries.add(SummaryFactory.createAuthenticateMessageSummary(mqListenerPolicy));
        summaries.add(SummaryFactory.createSslCipherSpecSummary(mqListenerPolicy.getSSLCipherSpec()));
        summaries.add(SummaryFactory.createAclSummary(mqListenerPolicy));
        summaries.add(SummaryFactory.createSynchronousSummary(mqListenerPolicy.isSynchronous()));

        summaries.add(SummaryFactory.createErrorHandlingDetailsSummary(mqListenerPolicy));
        summaries.add(SummaryFactory.createIgnoreJmsReplySummary(mqListenerPolicy));
        // The reply delivery summary takes both the flag and the chosen mode.
        summaries.add(SummaryFactory.createRequestDeliveryModeFactory(mqListenerPolicy.isUseRequestDeliveryMode(),mqListenerPolicy.getReplyDeliveryMode()));
    }

    /** The user name and the destination are set by the base wizard's checks. */
    @OnEvent(value = "validate", component = "form")
    void defaultFields() {
        // With JMS messages off the field step was skipped, so any earlier field value is cleared;
        // a ValidationException from the setter is ignored.
        if (!mqListenerPolicy.isUseJmsMessage()) {
            try {
                mqListenerPolicy.setField("");
            } catch (ValidationException ignore) {
            }
        }

        if (!mqListenerPolicy.isUseSSL()) {
            // With SSL off the cipher spec step was skipped, so the spec is reset to the default's
            // name.
            mqListenerPolicy.setSSLCipherSpec(MqUtils.DEFAULT_CIPHER_SPEC.name());
        }
    }

}

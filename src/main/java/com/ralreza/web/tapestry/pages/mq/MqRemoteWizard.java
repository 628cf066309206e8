/*
 * Builds an MQ remote policy, filling in the address part of the JMS remote wizard. The base
 * wizard shows the four address steps, lists their summaries, and calls applyAddressSetting with
 * each submitted step. This class applies only the channel and queue manager. It also refuses the
 * destination type step, which the base wizard would otherwise offer. The channel and queue
 * manager fields show the policy's values until the user submits new ones.
 */
package com.ralreza.web.tapestry.pages.mq;

import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.mq.MqRemotePolicy;
import com.ralreza.web.tapestry.base.wizard.AbstractJmsRemoteWizard;
import com.ralreza.web.tapestry.commons.wizard.core.Step;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryFactory;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryModel;

import org.apache.tapestry5.annotations.Property;

/**
 * The wizard of the MQ remote policies (/webadmin/mq/mqRemoteWizard).
 */
public class MqRemoteWizard extends AbstractJmsRemoteWizard<MqRemotePolicy> {

    /**
     * The policy this wizard edits; all steps share it.
     */
    @Property
    private MqRemotePolicy mqRemotePolicy;

    /**
     * The channel from the last submit; null until sent.
     */
    private String channel;

    /**
     * The queue manager from the last submit; null until sent.
     */
    private String queueManager;

    @Override
    public MqRemotePolicy createManagedObject() {
        return new MqRemotePolicy();
    }

    @Override
    public MqRemotePolicy getManagedObject() {
        return mqRemotePolicy;
    }

    @Override
    public void setManagedObject(MqRemotePolicy policy) {
        mqRemotePolicy = policy;
    }

    @Override
    public Class<MqRemotePolicy> getManagedObjectClass() {
        return MqRemotePolicy.class;
    }

    @Override
    protected Step[] getAddressSteps() {
        // Host, port, channel and queue manager are asked in that order.
        return new Step[] { Step.HOST_NAME, Step.PORT, Step.CHANNEL, Step.QUEUE_MANAGER };
    }

    @Override
    protected void registerAddressSummaries(SummaryModel summaries) {
        summaries.add(SummaryFactory.createHostNameSummary(mqRemotePolicy.getHost()));
        summaries.add(SummaryFactory.createPortSummary(mqRemotePolicy.getPort()));
        // The channel and queue manager shown are the request ones, the same values the fields
        // edit.
        summaries.add(SummaryFactory.createChannelSummary(mqRemotePolicy.getReqChannel()));
        summaries.add(SummaryFactory.createQueueManagerSummary(mqRemotePolicy.getReqQM()));
    }

    /** MQ sends to queues: it has no destination type to choose. */
    @Override
    public boolean isStepAllowed(Step step, MqRemotePolicy remote) {
        // DESTINATION_TYPE is never allowed, and every other step still has to pass the base
        // wizard's check.
        return step != Step.DESTINATION_TYPE && super.isStepAllowed(step, remote);
    }

    /** The channel and queue manager fields show the policy's values until the user enters one. */
    public String getChannel() {
        return channel != null ? channel : mqRemotePolicy.getReqChannel();
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getQueueManager() {
        return queueManager != null ? queueManager : mqRemotePolicy.getReqQM();
    }

    public void setQueueManager(String queueManager) {
        this.queueManager = queueManager;
    }

    @Override
    protected void applyAddressSetting(Step step) throws ValidationException {
        // On the host and port steps, this method changes nothing. A ValidationException from
        // either setter goes back to the base wizard.
        if (step == Step.CHANNEL) {
            mqRemotePolicy.setReqChannel(channel);
        } else if (step == Step.QUEUE_MANAGER) {
            mqRemotePolicy.setReqQM(queueManager);
        }
    }
}

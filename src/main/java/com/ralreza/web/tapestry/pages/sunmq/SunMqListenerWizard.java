/*
 * Supplies a SunMqListenerPolicy with host and port address steps to AbstractJmsListenerWizard.
 * The host and port entered on the form are held in page fields, and the getters fall back to the
 * policy's values until the user enters one. The base wizard calls applyAddressSetting with the
 * current step to copy the matching field into the policy, and a ValidationException from the
 * policy's setter propagates back to the wizard.
 */
package com.ralreza.web.tapestry.pages.sunmq;

import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.sunmq.SunMqListenerPolicy;
import com.ralreza.web.tapestry.base.wizard.AbstractJmsListenerWizard;
import com.ralreza.web.tapestry.commons.wizard.core.Step;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryFactory;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryModel;

import org.apache.tapestry5.annotations.Property;

/**
 * The wizard of the Sun MQ listener policies (/webadmin/sunMq/sunMqListenerWizard).
 */
public class SunMqListenerWizard extends AbstractJmsListenerWizard<SunMqListenerPolicy> {

    @Property
    private SunMqListenerPolicy sunMqListenerPolicy;

    /**
     * Null until the user submits the host field.
     */
    private String hostName;

    /**
     * An Integer, so the form converts the typed text to a number and null means that nothing was
     * entered.
     */
    private Integer port;

    @Override
    public SunMqListenerPolicy createManagedObject() {
        // Passes the new policy through the base class's initialize, as every listener wizard here
        // does.
        return initialize(new SunMqListenerPolicy());
    }

    @Override
    public SunMqListenerPolicy getManagedObject() {
        return sunMqListenerPolicy;
    }

    @Override
    public void setManagedObject(SunMqListenerPolicy policy) {
        sunMqListenerPolicy = policy;
    }

    @Override
    public Class<SunMqListenerPolicy> getManagedObjectClass() {
        return SunMqListenerPolicy.class;
    }

    @Override
    protected Step[] getAddressSteps() {
        return new Step[] { Step.HOST_NAME, Step.PORT };
    }

    @Override
    protected void registerAddressSummaries(SummaryModel summaries) {
        summaries.add(SummaryFactory.createHostNameSummary(sunMqListenerPolicy.getHost()));
        // Shows the policy's stored port, not the unsaved field value.
        summaries.add(SummaryFactory.createPortSummary(sunMqListenerPolicy.getPort()));
    }

    /** The host and port fields show the policy's values until the user enters one. */
    public String getHostName() {
        return hostName != null ? hostName : sunMqListenerPolicy.getHost();
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public Integer getPort() {
        return port != null ? port : sunMqListenerPolicy.getPort();
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    @Override
    protected void applyAddressSetting(Step step) throws ValidationException {
        if (step == Step.HOST_NAME) {
            sunMqListenerPolicy.setHost(hostName);
        } else if (step == Step.PORT) {
            // Passes the converted Integer to the policy, whose setter may refuse it with
            // ValidationException.
            sunMqListenerPolicy.setPort(port);
        }
    }
}

/*
 * Supplies a SunMqRemotePolicy with host and port steps to AbstractJmsRemoteWizard. Unlike the
 * listener variant, this class keeps no host or port fields and does not override
 * applyAddressSetting. It only creates the policy, names the steps and builds two summary rows
 * from the policy's getters.
 */
package com.ralreza.web.tapestry.pages.sunmq;

import com.ralreza.server.listener.sunmq.SunMqRemotePolicy;
import com.ralreza.web.tapestry.base.wizard.AbstractJmsRemoteWizard;
import com.ralreza.web.tapestry.commons.wizard.core.Step;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryFactory;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryModel;

import org.apache.tapestry5.annotations.Property;

/**
 * The wizard of the Sun MQ remote policies (/webadmin/sunMq/sunMqRemoteWizard).
 */
public class SunMqRemoteWizard extends AbstractJmsRemoteWizard<SunMqRemotePolicy> {

    @Property
    private SunMqRemotePolicy sunMqRemotePolicy;

    @Override
    public SunMqRemotePolicy createManagedObject() {
        // A bare instance, with no initialize call.
        return new SunMqRemotePolicy();
    }

    @Override
    public SunMqRemotePolicy getManagedObject() {
        return sunMqRemotePolicy;
    }

    @Override
    public void setManagedObject(SunMqRemotePolicy policy) {
        sunMqRemotePolicy = policy;
    }

    @Override
    public Class<SunMqRemotePolicy> getManagedObjectClass() {
        return SunMqRemotePolicy.class;
    }

    @Override
    protected Step[] getAddressSteps() {
        // Two address steps in this order: host, then port.
        return new Step[] { Step.HOST_NAME, Step.PORT };
    }

    @Override
    protected void registerAddressSummaries(SummaryModel summaries) {
        // Both rows read the policy's stored values at the time the summary is built.
        summaries.add(SummaryFactory.createHostNameSummary(sunMqRemotePolicy.getHost()));
        summaries.add(SummaryFactory.createPortSummary(sunMqRemotePolicy.getPort()));
    }
}

/*
 * Supplies a SolaceListenerPolicy and its address steps to the listener wizard in
 * AbstractJmsListenerWizard, which drives the rest of the flow. This class holds no form fields of
 * its own, and only the address summaries are defined here.
 */
package com.ralreza.web.tapestry.pages.solace;

import com.ralreza.server.listener.solace.SolaceListenerPolicy;
import com.ralreza.web.tapestry.base.wizard.AbstractJmsListenerWizard;
import com.ralreza.web.tapestry.commons.wizard.core.Step;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryFactory;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryModel;

import org.apache.tapestry5.annotations.Property;

/**
 * The wizard of the Solace listener policies (/webadmin/solace/solaceListenerWizard).
 */
public class SolaceListenerWizard extends AbstractJmsListenerWizard<SolaceListenerPolicy> {

    @Property
    private SolaceListenerPolicy solaceListenerPolicy;

    @Override
    public SolaceListenerPolicy createManagedObject() {
        // Passes the new policy through the base class's initialize before returning it, unlike
        // the remote wizards, which return a bare instance.
        return initialize(new SolaceListenerPolicy());
    }

    @Override
    public SolaceListenerPolicy getManagedObject() {
        return solaceListenerPolicy;
    }

    @Override
    public void setManagedObject(SolaceListenerPolicy policy) {
        solaceListenerPolicy = policy;
    }

    @Override
    public Class<SolaceListenerPolicy> getManagedObjectClass() {
        return SolaceListenerPolicy.class;
    }

    @Override
    protected Step[] getAddressSteps() {
        // Three address steps in this order; the summary rows below cover only the addresses and
        // the connection factory.
        return new Step[] { Step.ADDRESS, Step.MESSAGE_VPN, Step.CONNECTION_FACTORY };
    }

    @Override
    protected void registerAddressSummaries(SummaryModel summaries) {
        // Reads the policy's current values when the summary is built, so the rows show what the
        // steps have set.
        summaries.add(SummaryFactory.createAddressSummary(solaceListenerPolicy.getAddresses()));
        summaries.add(SummaryFactory.createConnectionFactorySummary(solaceListenerPolicy.getConnectionFactory()));
    }
}

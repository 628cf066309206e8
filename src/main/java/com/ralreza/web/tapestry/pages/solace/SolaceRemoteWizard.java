/*
 * Supplies a SolaceRemotePolicy to the remote JMS wizard in AbstractJmsRemoteWizard, which runs
 * the steps. This class adds three address steps and one summary row for each of them. It keeps no
 * form fields of its own.
 */
package com.ralreza.web.tapestry.pages.solace;

import com.ralreza.server.listener.solace.SolaceRemotePolicy;
import com.ralreza.web.tapestry.base.wizard.AbstractJmsRemoteWizard;
import com.ralreza.web.tapestry.commons.wizard.core.Step;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryFactory;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryModel;

import org.apache.tapestry5.annotations.Property;

/**
 * The wizard of the Solace remote policies (/webadmin/solace/solaceRemoteWizard).
 */
public class SolaceRemoteWizard extends AbstractJmsRemoteWizard<SolaceRemotePolicy> {

    @Property
    private SolaceRemotePolicy solaceRemotePolicy;

    @Override
    public SolaceRemotePolicy createManagedObject() {
        // Returns a plain new policy with no initialize call, unlike the listener wizards.
        return new SolaceRemotePolicy();
    }

    @Override
    public SolaceRemotePolicy getManagedObject() {
        return solaceRemotePolicy;
    }

    @Override
    public void setManagedObject(SolaceRemotePolicy policy) {
        solaceRemotePolicy = policy;
    }

    @Override
    public Class<SolaceRemotePolicy> getManagedObjectClass() {
        return SolaceRemotePolicy.class;
    }

    @Override
    protected Step[] getAddressSteps() {
        // The same three steps as the listener wizard, in the same order.
        return new Step[] { Step.ADDRESS, Step.MESSAGE_VPN, Step.CONNECTION_FACTORY };
    }

    @Override
    protected void registerAddressSummaries(SummaryModel summaries) {
        summaries.add(SummaryFactory.createAddressSummary(solaceRemotePolicy.getAddresses()));
        // The message VPN is summarized here, where the listener variant has no such row.
        summaries.add(SummaryFactory.createMessageVPNSummary(solaceRemotePolicy.getMessageVPN()));
        // The connection factory row reads getReqConnectionFactory, not a plain connection factory
        // getter.
        summaries.add(SummaryFactory.createConnectionFactorySummary(solaceRemotePolicy.getReqConnectionFactory()));
    }
}

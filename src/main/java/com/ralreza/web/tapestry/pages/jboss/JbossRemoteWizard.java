/*
 * Builds a JBoss remote policy, giving the JMS remote wizard its address steps and summaries and
 * keeping the policy in jbossRemotePolicy for the base wizard.
 */
package com.ralreza.web.tapestry.pages.jboss;

import com.ralreza.server.listener.jboss.JbossRemotePolicy;
import com.ralreza.web.tapestry.base.wizard.AbstractJmsRemoteWizard;
import com.ralreza.web.tapestry.commons.wizard.core.Step;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryFactory;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryModel;

import org.apache.tapestry5.annotations.Property;

/**
 * The wizard of the JBoss remote policies (/webadmin/jboss/jbossRemoteWizard).
 */
public class JbossRemoteWizard extends AbstractJmsRemoteWizard<JbossRemotePolicy> {

    @Property
    private JbossRemotePolicy jbossRemotePolicy;

    @Override
    public JbossRemotePolicy createManagedObject() {
        // A fresh policy with the class's own defaults.
        return new JbossRemotePolicy();
    }

    @Override
    public JbossRemotePolicy getManagedObject() {
        return jbossRemotePolicy;
    }

    @Override
    public void setManagedObject(JbossRemotePolicy policy) {
        jbossRemotePolicy = policy;
    }

    @Override
    public Class<JbossRemotePolicy> getManagedObjectClass() {
        return JbossRemotePolicy.class;
    }

    @Override
    protected Step[] getAddressSteps() {
        // The host name step comes before the port step.
        return new Step[] { Step.HOST_NAME, Step.PORT };
    }

    @Override
    protected void registerAddressSummaries(SummaryModel summaries) {
        // The summaries follow the order of the address steps.
        summaries.add(SummaryFactory.createHostNameSummary(jbossRemotePolicy.getHost()));
        summaries.add(SummaryFactory.createPortSummary(jbossRemotePolicy.getPort()));
    }
}

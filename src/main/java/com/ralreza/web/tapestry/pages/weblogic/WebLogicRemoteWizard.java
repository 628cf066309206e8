/*
 * Supplies a WebLogicRemotePolicy with address and connection-factory steps to
 * AbstractJmsRemoteWizard. This class keeps no form fields of its own. The summary reads the
 * addresses and the request connection factory from the policy.
 */
package com.ralreza.web.tapestry.pages.weblogic;

import com.ralreza.server.listener.weblogic.WebLogicRemotePolicy;
import com.ralreza.web.tapestry.base.wizard.AbstractJmsRemoteWizard;
import com.ralreza.web.tapestry.commons.wizard.core.Step;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryFactory;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryModel;

import org.apache.tapestry5.annotations.Property;

/**
 * The wizard of the WebLogic remote policies (/webadmin/webLogic/webLogicRemoteWizard).
 */
public class WebLogicRemoteWizard extends AbstractJmsRemoteWizard<WebLogicRemotePolicy> {

    @Property
    private WebLogicRemotePolicy webLogicRemotePolicy;

    @Override
    public WebLogicRemotePolicy createManagedObject() {
        // A bare instance, with no initialize call.
        return new WebLogicRemotePolicy();
    }

    @Override
    public WebLogicRemotePolicy getManagedObject() {
        return webLogicRemotePolicy;
    }

    @Override
    public void setManagedObject(WebLogicRemotePolicy policy) {
        webLogicRemotePolicy = policy;
    }

    @Override
    public Class<WebLogicRemotePolicy> getManagedObjectClass() {
        return WebLogicRemotePolicy.class;
    }

    @Override
    protected Step[] getAddressSteps() {
        // Unlike the listener variant, this has no protocol step, and the connection factory
        // follows the address.
        return new Step[] { Step.ADDRESS, Step.CONNECTION_FACTORY };
    }

    @Override
    protected void registerAddressSummaries(SummaryModel summaries) {
        summaries.add(SummaryFactory.createAddressSummary(webLogicRemotePolicy.getAddresses()));
        // The row reads getReqConnectionFactory, as in the other remote wizards.
        summaries.add(SummaryFactory.createConnectionFactorySummary(webLogicRemotePolicy.getReqConnectionFactory()));
    }
}

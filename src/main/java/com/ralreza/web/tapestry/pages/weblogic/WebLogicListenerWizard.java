/*
 * Supplies a WebLogicListenerPolicy with protocol and address steps to AbstractJmsListenerWizard.
 * This class keeps no form fields of its own, and the summary lists only the addresses.
 */
package com.ralreza.web.tapestry.pages.weblogic;

import com.ralreza.server.listener.weblogic.WebLogicListenerPolicy;
import com.ralreza.web.tapestry.base.wizard.AbstractJmsListenerWizard;
import com.ralreza.web.tapestry.commons.wizard.core.Step;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryFactory;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryModel;

import org.apache.tapestry5.annotations.Property;

/**
 * The wizard of the WebLogic listener policies (/webadmin/webLogic/webLogicListenerWizard).
 */
public class WebLogicListenerWizard extends AbstractJmsListenerWizard<WebLogicListenerPolicy> {

    @Property
    private WebLogicListenerPolicy webLogicListenerPolicy;

    @Override
    public WebLogicListenerPolicy createManagedObject() {
        // Passes the new policy through the base class's initialize, as the other listener wizards
        // do.
        return initialize(new WebLogicListenerPolicy());
    }

    @Override
    public WebLogicListenerPolicy getManagedObject() {
        return webLogicListenerPolicy;
    }

    @Override
    public void setManagedObject(WebLogicListenerPolicy policy) {
        webLogicListenerPolicy = policy;
    }

    @Override
    public Class<WebLogicListenerPolicy> getManagedObjectClass() {
        return WebLogicListenerPolicy.class;
    }

    @Override
    protected Step[] getAddressSteps() {
        // The protocol is chosen before the address, and only the addresses get a summary row.
        return new Step[] { Step.PROTOCOL, Step.ADDRESS };
    }

    @Override
    protected void registerAddressSummaries(SummaryModel summaries) {
        // Reads the policy's address list at the time the summary is built.
        summaries.add(SummaryFactory.createAddressSummary(webLogicListenerPolicy.getAddresses()));
    }
}

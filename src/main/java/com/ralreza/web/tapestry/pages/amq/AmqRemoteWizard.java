/*
 * Specializes the shared JMS remote wizard for ActiveMQ remote policies, whose address part is a
 * single server URL step. The base wizard holds the policy through the managed-object accessors,
 * and the form binds to serverUrl. When the SERVER_URL step is applied, applyAddressSetting copies
 * the typed URL onto the policy; the summary then shows the stored value.
 */
package com.ralreza.web.tapestry.pages.amq;

import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.amq.ActiveMqRemotePolicy;
import com.ralreza.web.tapestry.base.wizard.AbstractJmsRemoteWizard;
import com.ralreza.web.tapestry.commons.wizard.core.Step;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryFactory;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryModel;

import org.apache.tapestry5.annotations.Property;

/**
 * The wizard of the ActiveMQ remote policies (/webadmin/amq/amqRemoteWizard).
 */
public class AmqRemoteWizard extends AbstractJmsRemoteWizard<ActiveMqRemotePolicy> {

    @Property
    private ActiveMqRemotePolicy amqRemotePolicy;

    /**
     * Typed server URL; it is null until the form sets it, and getServerUrl falls back to the
     * policy's value while it is null.
     */
    private String serverUrl;

    @Override
    public ActiveMqRemotePolicy createManagedObject() {
        // Returned as constructed, with no further setup here.
        return new ActiveMqRemotePolicy();
    }

    @Override
    public ActiveMqRemotePolicy getManagedObject() {
        return amqRemotePolicy;
    }

    @Override
    public void setManagedObject(ActiveMqRemotePolicy policy) {
        amqRemotePolicy = policy;
    }

    @Override
    public Class<ActiveMqRemotePolicy> getManagedObjectClass() {
        return ActiveMqRemotePolicy.class;
    }

    @Override
    protected Step[] getAddressSteps() {
        return new Step[] { Step.SERVER_URL };
    }

    @Override
    protected void registerAddressSummaries(SummaryModel summaries) {
        summaries.add(SummaryFactory.createServerUrlSummary(amqRemotePolicy.getServerUrl()));
    }

    /** The server URL field shows the policy's value until the user enters one. */
    public String getServerUrl() {
        return serverUrl != null ? serverUrl : amqRemotePolicy.getServerUrl();
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    @Override
    protected void applyAddressSetting(Step step) throws ValidationException {
        if (step == Step.SERVER_URL) {
            // If the policy refuses the URL, the ValidationException goes to the base wizard.
            amqRemotePolicy.setServerUrl(serverUrl);
        }
    }
}

/*
 * Specializes the shared JMS listener wizard for ActiveMQ listener policies, whose address part is
 * a single server URL step. The policy being edited lives in amqListenerPolicy, which the base
 * wizard reads and replaces through the managed-object accessors. The form binds to serverUrl, and
 * applyAddressSetting copies that text onto the policy when the SERVER_URL step is applied. The
 * summary reads the URL stored on the policy, not the typed text.
 */
package com.ralreza.web.tapestry.pages.amq;

import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.amq.ActiveMqListenerPolicy;
import com.ralreza.web.tapestry.base.wizard.AbstractJmsListenerWizard;
import com.ralreza.web.tapestry.commons.wizard.core.Step;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryFactory;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryModel;

import org.apache.tapestry5.annotations.Property;

/**
 * The wizard of the ActiveMQ listener policies (/webadmin/amq/amqListenerWizard).
 */
public class AmqListenerWizard extends AbstractJmsListenerWizard<ActiveMqListenerPolicy> {

    @Property
    private ActiveMqListenerPolicy amqListenerPolicy;

    /**
     * Text from the server URL field; it stays null until the form sets it, which is what
     * getServerUrl tests.
     */
    private String serverUrl;

    @Override
    public ActiveMqListenerPolicy createManagedObject() {
        // A new policy goes through the base wizard's initialize before the wizard uses it.
        return initialize(new ActiveMqListenerPolicy());
    }

    @Override
    public ActiveMqListenerPolicy getManagedObject() {
        return amqListenerPolicy;
    }

    @Override
    public void setManagedObject(ActiveMqListenerPolicy policy) {
        amqListenerPolicy = policy;
    }

    @Override
    public Class<ActiveMqListenerPolicy> getManagedObjectClass() {
        return ActiveMqListenerPolicy.class;
    }

    @Override
    protected Step[] getAddressSteps() {
        return new Step[] { Step.SERVER_URL };
    }

    @Override
    protected void registerAddressSummaries(SummaryModel summaries) {
        summaries.add(SummaryFactory.createServerUrlSummary(amqListenerPolicy.getServerUrl()));
    }

    /** The server URL field shows the policy's value until the user enters one. */
    public String getServerUrl() {
        return serverUrl != null ? serverUrl : amqListenerPolicy.getServerUrl();
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    @Override
    protected void applyAddressSetting(Step step) throws ValidationException {
        if (step == Step.SERVER_URL) {
            // A ValidationException from the setter leaves this method unchanged and reaches the
            // base wizard.
            amqListenerPolicy.setServerUrl(serverUrl);
        }
    }
}

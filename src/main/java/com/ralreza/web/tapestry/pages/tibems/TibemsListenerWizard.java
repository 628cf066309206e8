/*
 * Supplies a TibemsListenerPolicy with one address step, the server URL, to
 * AbstractJmsListenerWizard. The URL typed on the form is held in serverUrl, and the getter shows
 * the policy's value until the user submits one. When the base wizard calls applyAddressSetting
 * for SERVER_URL, the field is copied into the policy, whose setter may refuse it with
 * ValidationException.
 */
package com.ralreza.web.tapestry.pages.tibems;

import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.tibems.TibemsListenerPolicy;
import com.ralreza.web.tapestry.base.wizard.AbstractJmsListenerWizard;
import com.ralreza.web.tapestry.commons.wizard.core.Step;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryFactory;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryModel;

import org.apache.tapestry5.annotations.Property;

/**
 * The wizard of the TIBCO EMS listener policies (/webadmin/tibems/tibemsListenerWizard).
 */
public class TibemsListenerWizard extends AbstractJmsListenerWizard<TibemsListenerPolicy> {

    @Property
    private TibemsListenerPolicy tibemsListenerPolicy;

    /**
     * Null until the user submits the field; only then does it override the policy's value in the
     * getter.
     */
    private String serverUrl;

    @Override
    public TibemsListenerPolicy createManagedObject() {
        // Passes the new policy through the base class's initialize before the wizard uses it.
        return initialize(new TibemsListenerPolicy());
    }

    @Override
    public TibemsListenerPolicy getManagedObject() {
        return tibemsListenerPolicy;
    }

    @Override
    public void setManagedObject(TibemsListenerPolicy policy) {
        tibemsListenerPolicy = policy;
    }

    @Override
    public Class<TibemsListenerPolicy> getManagedObjectClass() {
        return TibemsListenerPolicy.class;
    }

    @Override
    protected Step[] getAddressSteps() {
        // A single address step, so the address part of the wizard is one page.
        return new Step[] { Step.SERVER_URL };
    }

    @Override
    protected void registerAddressSummaries(SummaryModel summaries) {
        // Reads the URL already stored in the policy, not the unsaved field value.
        summaries.add(SummaryFactory.createServerUrlSummary(tibemsListenerPolicy.getServerUrl()));
    }

    /** The server URL field shows the policy's value until the user enters one. */
    public String getServerUrl() {
        return serverUrl != null ? serverUrl : tibemsListenerPolicy.getServerUrl();
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    @Override
    protected void applyAddressSetting(Step step) throws ValidationException {
        // Any other step is ignored, so a call for a step this wizard does not own changes
        // nothing.
        if (step == Step.SERVER_URL) {
            tibemsListenerPolicy.setServerUrl(serverUrl);
        }
    }
}

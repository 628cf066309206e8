/*
 * Supplies a TibemsRemotePolicy with a single server URL step to AbstractJmsRemoteWizard. The URL
 * typed on the form is held in serverUrl until the base wizard calls applyAddressSetting for that
 * step, and the policy's setter then checks it and may throw ValidationException. Until the user
 * submits a value, the field shows the policy's current URL.
 */
package com.ralreza.web.tapestry.pages.tibems;

import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.tibems.TibemsRemotePolicy;
import com.ralreza.web.tapestry.base.wizard.AbstractJmsRemoteWizard;
import com.ralreza.web.tapestry.commons.wizard.core.Step;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryFactory;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryModel;

import org.apache.tapestry5.annotations.Property;

/**
 * The wizard of the TIBCO EMS remote policies (/webadmin/tibems/tibemsRemoteWizard).
 */
public class TibemsRemoteWizard extends AbstractJmsRemoteWizard<TibemsRemotePolicy> {

    @Property
    private TibemsRemotePolicy tibemsRemotePolicy;

    /**
     * Null until submitted, so the getter falls back to the policy's value.
     */
    private String serverUrl;

    @Override
    public TibemsRemotePolicy createManagedObject() {
        // A bare instance; the remote wizards do not call initialize.
        return new TibemsRemotePolicy();
    }

    @Override
    public TibemsRemotePolicy getManagedObject() {
        return tibemsRemotePolicy;
    }

    @Override
    public void setManagedObject(TibemsRemotePolicy policy) {
        tibemsRemotePolicy = policy;
    }

    @Override
    public Class<TibemsRemotePolicy> getManagedObjectClass() {
        return TibemsRemotePolicy.class;
    }

    @Override
    protected Step[] getAddressSteps() {
        return new Step[] { Step.SERVER_URL };
    }

    @Override
    protected void registerAddressSummaries(SummaryModel summaries) {
        // Reads the URL stored in the policy, so it shows the value only after applyAddressSetting
        // has copied it in.
        summaries.add(SummaryFactory.createServerUrlSummary(tibemsRemotePolicy.getServerUrl()));
    }

    /** The server URL field shows the policy's value until the user enters one. */
    public String getServerUrl() {
        return serverUrl != null ? serverUrl : tibemsRemotePolicy.getServerUrl();
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    @Override
    protected void applyAddressSetting(Step step) throws ValidationException {
        if (step == Step.SERVER_URL) {
            // Any other step leaves the policy untouched.
            tibemsRemotePolicy.setServerUrl(serverUrl);
        }
    }
}

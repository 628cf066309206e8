/*
 * Builds a JBoss listener policy, filling in the address part of the JMS listener wizard. The base
 * wizard asks getAddressSteps which address steps to show and registerAddressSummaries what to
 * list for them. It calls applyAddressSetting with the current step, so each submitted field
 * reaches the policy on its own step. The host and port fields show the policy's values until the
 * user submits new ones.
 */
package com.ralreza.web.tapestry.pages.jboss;

import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.jboss.JbossListenerPolicy;
import com.ralreza.web.tapestry.base.wizard.AbstractJmsListenerWizard;
import com.ralreza.web.tapestry.commons.wizard.core.Step;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryFactory;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryModel;

import org.apache.tapestry5.annotations.Property;

/**
 * The wizard of the JBoss listener policies (/webadmin/jboss/jbossListenerWizard).
 */
public class JbossListenerWizard extends AbstractJmsListenerWizard<JbossListenerPolicy> {

    /**
     * The policy this wizard edits; all steps share it.
     */
    @Property
    private JbossListenerPolicy jbossListenerPolicy;

    /**
     * The host from the last submit; null until sent.
     */
    private String hostName;

    /**
     * The port from the last submit; null until sent, so the getter can tell it apart from any
     * stored value.
     */
    private Integer port;

    @Override
    public JbossListenerPolicy createManagedObject() {
        // The new policy passes through the base wizard's initialize before the wizard uses it.
        return initialize(new JbossListenerPolicy());
    }

    @Override
    public JbossListenerPolicy getManagedObject() {
        return jbossListenerPolicy;
    }

    @Override
    public void setManagedObject(JbossListenerPolicy policy) {
        jbossListenerPolicy = policy;
    }

    @Override
    public Class<JbossListenerPolicy> getManagedObjectClass() {
        return JbossListenerPolicy.class;
    }

    @Override
    protected Step[] getAddressSteps() {
        // The host name step comes before the port step.
        return new Step[] { Step.HOST_NAME, Step.PORT };
    }

    @Override
    protected void registerAddressSummaries(SummaryModel summaries) {
        summaries.add(SummaryFactory.createHostNameSummary(jbossListenerPolicy.getHost()));
        summaries.add(SummaryFactory.createPortSummary(jbossListenerPolicy.getPort()));
    }

    /** The host and port fields show the policy's values until the user enters one. */
    public String getHostName() {
        return hostName != null ? hostName : jbossListenerPolicy.getHost();
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public Integer getPort() {
        return port != null ? port : jbossListenerPolicy.getPort();
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    @Override
    protected void applyAddressSetting(Step step) throws ValidationException {
        // Each value is applied only on its own step, and other steps change nothing. A
        // ValidationException from a setter goes back to the base wizard.
        if (step == Step.HOST_NAME) {
            jbossListenerPolicy.setHost(hostName);
        } else if (step == Step.PORT) {
            jbossListenerPolicy.setPort(port);
        }
    }
}

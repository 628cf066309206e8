/*
 * Defines the wizard flow for AMQP 1.0 remote policies. The eight registered steps are trimmed by
 * two tests: the SSL step appears only for an SSL-enabled server, and the user policy step only
 * for static credentials. The server host and port are typed into the fields remoteHost and
 * remotePort. When the form's validate event fires on the REMOTE_ADDRESS step, applyRemoteAddress
 * copies them onto the policy; a refused value is recorded on the validation tracker, so Tapestry
 * redisplays the form with the error.
 */
package com.ralreza.web.tapestry.pages.amqp10;

import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.amqp10.Amqp10RemotePolicy;
import com.ralreza.server.listener.amqp10.CredentialSource;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.web.tapestry.base.wizard.AbstractNetworkPolicyWizard;
import com.ralreza.web.tapestry.commons.wizard.core.Step;
import com.ralreza.web.tapestry.commons.wizard.model.StepModel;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryFactory;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryModel;

import java.util.Arrays;
import java.util.List;

import org.apache.tapestry5.ValidationTracker;
import org.apache.tapestry5.annotations.Environmental;
import org.apache.tapestry5.annotations.OnEvent;
import org.apache.tapestry5.annotations.Property;

/**
 * The wizard of the AMQP 1.0 remote policies (/webadmin/amqp10/amqp10RemoteWizard).
 */
public class Amqp10RemoteWizard extends AbstractNetworkPolicyWizard<Amqp10RemotePolicy> {

    @Property
    private Amqp10RemotePolicy amqp10RemotePolicy;

    @Environmental
    private ValidationTracker _tracker;

    /**
     * Typed host and port, both kept as text. They are null until the form sets them, and the
     * getters use that to fall back to the policy's values.
     */
    private String remoteHost;

    private String remotePort;

    @Override
    public Amqp10RemotePolicy createManagedObject() {
        return new Amqp10RemotePolicy();
    }

    @Override
    public Amqp10RemotePolicy getManagedObject() {
        return amqp10RemotePolicy;
    }

    @Override
    public void setManagedObject(Amqp10RemotePolicy policy) {
        amqp10RemotePolicy = policy;
    }

    @Override
    public Class<Amqp10RemotePolicy> getManagedObjectClass() {
        return Amqp10RemotePolicy.class;
    }

    @Override
    public void registerSteps(StepModel<Amqp10RemotePolicy> steps) {
        // REMOTE_AUTHENTICATION comes before USER_POLICY, because the credential source chosen
        // there decides whether the user policy step appears.
        steps.registerSteps(Step.POLICY_NAME, Step.REMOTE_ADDRESS, Step.SSL_INITIATION, Step.SASL_MECHANISM,
                Step.REMOTE_AUTHENTICATION, Step.USER_POLICY, Step.TIMEOUTS, Step.FINISH);
    }

    /**
     * The SSL initiation policy is asked for only for an SSL server, the user policy only for
     * static credentials.
     */
    @Override
    public boolean isStepAllowed(Step step, Amqp10RemotePolicy policy) {
        if (step == Step.SSL_INITIATION) {
            return policy.isRemoteServerSslEnabled();
        }
        if (step == Step.USER_POLICY) {
            // Any other credential source, or none yet, since null is not STATIC, skips the user
            // policy step.
            return policy.getCredentialSource() == CredentialSource.STATIC;
        }
        // All remaining steps use the base wizard's rule.
        return super.isStepAllowed(step, policy);
    }

    @Override
    public void registerSummaries(SummaryModel summaries) {
        summaries.add(SummaryFactory.createPolicyNameSummary(amqp10RemotePolicy));
        // The port is shown in the policy's string form, the same text getRemotePort falls back
        // to.
        summaries.add(SummaryFactory.createRemoteAddressSummary(amqp10RemotePolicy.getRemoteServerIp(), amqp10RemotePolicy.getRemoteServerPortStr()));
        summaries.add(SummaryFactory.createSslInitiationSummary(amqp10RemotePolicy.getSslInitiationPolicy()));
        summaries.add(SummaryFactory.createSaslMechanismSummary(amqp10RemotePolicy.getSaslMechanism()));
        summaries.add(SummaryFactory.createRemoteAuthentication(amqp10RemotePolicy.getCredentialSource()));
        // The user policy summary is added even when static credentials are not chosen.
        summaries.add(SummaryFactory.createUserPolicySummary(amqp10RemotePolicy.getUserPolicy()));
        summaries.add(SummaryFactory.createTimeoutsSummary(amqp10RemotePolicy));
    }

    /** The server address fields show the policy's address until the user enters one. */
    public String getRemoteHost() {
        return remoteHost != null ? remoteHost : amqp10RemotePolicy.getRemoteServerIp();
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public String getRemotePort() {
        return remotePort != null ? remotePort : amqp10RemotePolicy.getRemoteServerPortStr();
    }

    public void setRemotePort(String remotePort) {
        this.remotePort = remotePort;
    }

    /**
     * The server address is set on the policy through its own checks; a refused value is shown on
     * the form.
     */
    @OnEvent(value = "validate", component = "form")
    void applyRemoteAddress() {
        // Only a submit on the address step applies the address; on any other step remoteHost and
        // remotePort are left unapplied.
        if (getStep() == Step.REMOTE_ADDRESS) {
            try {
                // The host is set before the port. If the host is refused, the port setter is not
                // reached, so one submit reports at most one of the two errors.
                amqp10RemotePolicy.setRemoteServerIp(remoteHost);
                amqp10RemotePolicy.setRemoteServerPort(remotePort);
            } catch (ValidationException e) {
                // recordError without a field records a form-wide error rather than one tied to
                // the host or port field.
                _tracker.recordError(e.getMessage());
            }
        }
    }

    public List<String> getSslPolicyNames() {
        // Lists the names offered on the SSL initiation step, fetched from the security policy
        // manager on every call.
        return Arrays.asList(SecurityPolicyManager.getInstance().getSslInitiationPolicyNames());
    }
}

/*
 * Builds an S3 remote policy through the shared wizard steps. The base wizard holds the policy in
 * s3RemotePolicy, walks the registered steps, and skips SSL initiation unless the server uses SSL.
 * The server host and port are kept as submitted text. On the remote address step, the validate
 * event passes them to the policy's setters and records any refusal on the form. It then moves a
 * port still at a default to match the SSL flag, using the HTTP remote policy's default ports.
 */
package com.ralreza.web.tapestry.pages.s3;

import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.http.AbstractHttpRemotePolicy;
import com.ralreza.server.listener.s3.S3RemotePolicy;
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
 * The wizard of the S3 remote policies (/webadmin/s3/s3RemoteWizard).
 */
public class S3RemoteWizard extends AbstractNetworkPolicyWizard<S3RemotePolicy> {

    /**
     * The policy this wizard edits; all steps share it.
     */
    @Property
    private S3RemotePolicy s3RemotePolicy;

    /**
     * The form's validation tracker; an error recorded on it fails the submit and keeps the
     * current step.
     */
    @Environmental
    private ValidationTracker _tracker;

    /**
     * The host from the last submit; null until sent, which makes the getter fall back to the
     * policy.
     */
    private String remoteHost;

    /**
     * The port exactly as typed, passed as text to setRemoteServerPort.
     */
    private String remotePort;

    @Override
    public S3RemotePolicy createManagedObject() {
        return new S3RemotePolicy();
    }

    @Override
    public S3RemotePolicy getManagedObject() {
        return s3RemotePolicy;
    }

    @Override
    public void setManagedObject(S3RemotePolicy policy) {
        s3RemotePolicy = policy;
    }

    @Override
    public Class<S3RemotePolicy> getManagedObjectClass() {
        return S3RemotePolicy.class;
    }

    @Override
    public void registerSteps(StepModel<S3RemotePolicy> steps) {
        // The registration order is the walk order; every step but SSL initiation follows the base
        // wizard's rules.
        steps.registerSteps(Step.POLICY_NAME, Step.REMOTE_ADDRESS, Step.AWS_AUTHENTICATION, Step.SSL_INITIATION,
                Step.LOCAL_ADDRESS, Step.ENCRYPTION, Step.RETRY_DELAY, Step.FINISH);
    }

    /**
     * The SSL initiation policy is asked for only for an SSL server.
     */
    @Override
    public boolean isStepAllowed(Step step, S3RemotePolicy policy) {
        if (step == Step.SSL_INITIATION) {
            // With SSL off, the wizard does not stop at this step.
            return policy.isRemoteServerSSLEnabled();
        }
        return super.isStepAllowed(step, policy);
    }

    @Override
    public void registerSummaries(SummaryModel summaries) {
        summaries.add(SummaryFactory.createPolicyNameSummary(s3RemotePolicy));
        summaries.add(SummaryFactory.createRemoteAddressSummary(s3RemotePolicy));
        // The SSL initiation summary is given the stored SSL policy whatever the SSL flag is.
        summaries.add(SummaryFactory.createSslInitiationSummary(s3RemotePolicy.getSSLInitiationPolicy()));
        summaries.add(SummaryFactory.createLocalAddressSummary(s3RemotePolicy.getLocalAddress()));
        summaries.add(SummaryFactory.createEncryptionSummary(s3RemotePolicy));
        summaries.add(SummaryFactory.createRetryDelaySummary(s3RemotePolicy.getRetryDelay()));
    }

    /** The server address fields show the policy's address until the user enters one. */
    public String getRemoteHost() {
        // Null means nothing was submitted in this request, so the stored address is shown.
        return remoteHost != null ? remoteHost : s3RemotePolicy.getRemoteServerIp();
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public String getRemotePort() {
        return remotePort != null ? remotePort : s3RemotePolicy.getRemoteServerPortStr();
    }

    public void setRemotePort(String remotePort) {
        this.remotePort = remotePort;
    }

    /**
     * The server address is set on the policy through its own checks; a refused value is shown on
     * the form, and a port still at a default follows the SSL choice.
     */
    @OnEvent(value = "validate", component = "form")
    void applyRemoteAddress() {
        // Only a submit of the remote address step applies the host and port.
        if (getStep() == Step.REMOTE_ADDRESS) {
            try {
                // The host is set first, so if it is refused the port is not set for this submit.
                s3RemotePolicy.setRemoteServerIp(remoteHost);
                s3RemotePolicy.setRemoteServerPort(remotePort);
            } catch (ValidationException e) {
                // The policy's message fails the form, and the user stays on this step.
                _tracker.recordError(e.getMessage());
            }
            // This runs even after a refused value. The HTTP remote policy's default ports are
            // used, parsed from their string constants.
            setDefaultPort(s3RemotePolicy, Integer.parseInt(AbstractHttpRemotePolicy.DEFAULT_REMOTE_SERVER_PORT),
                    Integer.parseInt(AbstractHttpRemotePolicy.DEFAULT_SSL_PORT), s3RemotePolicy.isRemoteServerSSLEnabled(), _tracker);
        }
    }

    public List<String> getSslPolicyNames() {
        // The SSL initiation policies that exist now, as choices for the SSL step.
        return Arrays.asList(SecurityPolicyManager.getInstance().getSslInitiationPolicyNames());
    }
}

/*
 * Builds an HTTP remote policy, the server side that requests are sent to, through the shared
 * wizard steps. The base wizard holds the policy in httpRemotePolicy through the managed-object
 * methods. It walks the registered steps, skipping any that isStepAllowed refuses. The server host
 * and port are kept as submitted text in remoteHost and remotePort. On the remote address step,
 * the validate event hands them to the policy's setters and records any refusal on the tracker. It
 * then moves a port still at a default to match the policy's SSL flag.
 */
package com.ralreza.web.tapestry.pages.http;

import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.http.AbstractHttpRemotePolicy;
import com.ralreza.server.listener.http.HttpRemotePolicy;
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
 * The wizard of the HTTP remote policies (/webadmin/http/httpRemoteWizard).
 */
public class HttpRemoteWizard extends AbstractNetworkPolicyWizard<HttpRemotePolicy> {

    /**
     * The policy this wizard edits; all steps share it.
     */
    @Property
    private HttpRemotePolicy httpRemotePolicy;

    @Environmental
    private ValidationTracker _tracker;

    /**
     * The host from the last submit; null until the form sends one, which makes the getter fall
     * back to the policy.
     */
    private String remoteHost;

    /**
     * The port exactly as typed, passed as text to setRemoteServerPort.
     */
    private String remotePort;

    @Override
    public HttpRemotePolicy createManagedObject() {
        return new HttpRemotePolicy();
    }

    @Override
    public HttpRemotePolicy getManagedObject() {
        return httpRemotePolicy;
    }

    @Override
    public void setManagedObject(HttpRemotePolicy policy) {
        httpRemotePolicy = policy;
    }

    @Override
    public Class<HttpRemotePolicy> getManagedObjectClass() {
        return HttpRemotePolicy.class;
    }

    @Override
    public void registerSteps(StepModel<HttpRemotePolicy> steps) {
        // The authentication steps sit between the address and SSL steps, and isStepAllowed
        // decides whether each is shown.
        steps.registerSteps(Step.POLICY_NAME, Step.REMOTE_ADDRESS, Step.REMOTE_AUTHENTICATION,
                Step.SPECIFY_BASIC_AUTHENTICATION, Step.SSL_INITIATION, Step.TIMEOUTS, Step.FINISH);
    }

    /**
     * The authentication steps follow when basic or digest authentication is used, the user policy
     * only for static credentials, and the SSL initiation policy only for an SSL server.
     */
    @Override
    public boolean isStepAllowed(Step step, HttpRemotePolicy policy) {
        // Basic and digest both count as authenticating; with neither on, both authentication
        // steps are skipped.
        boolean authenticates = policy.isUseBasicAuthentication() || policy.isUseDigestAuthentication();
        switch (step) {
        case REMOTE_AUTHENTICATION:
            return authenticates;
        case SPECIFY_BASIC_AUTHENTICATION:
            // Credentials are asked for only in STATIC mode. For example, digest on with mode
            // STATIC shows both steps, while basic on with any other mode shows only
            // REMOTE_AUTHENTICATION.
            return authenticates && policy.getAuthMode() == AbstractHttpRemotePolicy.AuthMode.STATIC;
        case SSL_INITIATION:
            // The SSL initiation step is shown only when the remote server uses SSL.
            return policy.isRemoteServerSSLEnabled();
        default:
            return super.isStepAllowed(step, policy);
        }
    }

    @Override
    public void registerSummaries(SummaryModel summaries) {
        summaries.add(SummaryFactory.createPolicyNameSummary(httpRemotePolicy));
        summaries.add(SummaryFactory.createRemoteAddressSummary(httpRemotePolicy));
        summaries.add(SummaryFactory.createRemoteAuthSummary(httpRemotePolicy));
        summaries.add(SummaryFactory.createSpecifyAuthSummary(httpRemotePolicy));
        // The SSL initiation summary is given the policy's SSL initiation policy whatever the SSL
        // flag is.
        summaries.add(SummaryFactory.createSslInitiationSummary(httpRemotePolicy.getSSLInitiationPolicy()));
        summaries.add(SummaryFactory.createTimeoutsSummary(httpRemotePolicy));
    }

    /** The server address fields show the policy's address until the user enters one. */
    public String getRemoteHost() {
        // Null means nothing was submitted in this request, so the stored address is shown.
        return remoteHost != null ? remoteHost : httpRemotePolicy.getRemoteServerIp();
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public String getRemotePort() {
        return remotePort != null ? remotePort : httpRemotePolicy.getRemoteServerPortStr();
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
                // The host is set before the port, so if the host is refused, setRemoteServerPort
                // is never reached for this submit.
                httpRemotePolicy.setRemoteServerIp(remoteHost);
                httpRemotePolicy.setRemoteServerPort(remotePort);
            } catch (ValidationException e) {
                // The policy's message goes on the form, which fails validation and keeps the user
                // on this step.
                _tracker.recordError(e.getMessage());
            }
            // This runs even after a refused value, using the port the policy now holds and its
            // SSL flag.
            setDefaultPort(httpRemotePolicy, Integer.parseInt(AbstractHttpRemotePolicy.DEFAULT_REMOTE_SERVER_PORT),
                    Integer.parseInt(AbstractHttpRemotePolicy.DEFAULT_SSL_PORT), httpRemotePolicy.isRemoteServerSSLEnabled(), _tracker);
        }
    }

    public List<String> getSslPolicyNames() {
        // The SSL initiation policies that exist now, as choices for the SSL step.
        return Arrays.asList(SecurityPolicyManager.getInstance().getSslInitiationPolicyNames());
    }
}

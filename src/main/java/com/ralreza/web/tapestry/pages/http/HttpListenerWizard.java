/*
 * Builds an HTTP listener policy one wizard step at a time. The base wizard creates the policy
 * through createManagedObject and keeps it in httpListenerPolicy through the get and set methods.
 * It visits the steps in the order registerSteps gives, skips those isStepAllowed refuses, and
 * lists registerSummaries on the last page. Each form submit fires the validate event, and on the
 * SSL termination step that event moves a port still at a default to match the SSL choice. The
 * three name getters fill the select lists from the managers' current contents.
 */
package com.ralreza.web.tapestry.pages.http;

import com.ralreza.server.listener.AbstractTcpListenerPolicy;
import com.ralreza.server.listener.error.ErrorManager;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.web.tapestry.base.wizard.AbstractNetworkPolicyWizard;
import com.ralreza.web.tapestry.commons.wizard.core.Step;
import com.ralreza.web.tapestry.commons.wizard.model.StepModel;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryFactory;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.tapestry5.ValidationTracker;
import org.apache.tapestry5.annotations.Environmental;
import org.apache.tapestry5.annotations.OnEvent;
import org.apache.tapestry5.annotations.Property;

/**
 * The wizard of the HTTP listener policies (/webadmin/http/httpListenerWizard).
 */
public class HttpListenerWizard extends AbstractNetworkPolicyWizard<HttpListenerPolicy> {

    /**
     * The policy this wizard edits; every step reads and writes this same object.
     */
    @Property
    private HttpListenerPolicy httpListenerPolicy;

    /**
     * The form's validation tracker; errors recorded on it fail the submit and keep the user on
     * the current step.
     */
    @Environmental
    private ValidationTracker _tracker;

    @Override
    public HttpListenerPolicy createManagedObject() {
        // A fresh policy, starting from the class's own defaults.
        return new HttpListenerPolicy();
    }

    @Override
    public HttpListenerPolicy getManagedObject() {
        return httpListenerPolicy;
    }

    @Override
    public void setManagedObject(HttpListenerPolicy policy) {
        httpListenerPolicy = policy;
    }

    @Override
    public Class<HttpListenerPolicy> getManagedObjectClass() {
        return HttpListenerPolicy.class;
    }

    @Override
    public void registerSteps(StepModel<HttpListenerPolicy> steps) {
        // The registration order is the order the user walks; FINISH comes last, where the
        // summaries are shown.
        steps.registerSteps(Step.POLICY_NAME, Step.APPLIANCE_ADDRESS, Step.TIMEOUTS, Step.PASSWORD_AUTHENTICATION,
                Step.FORM_POST_PARAMETERS, Step.SSL_TERMINATION, Step.ERROR_HANDLING_DETAILS, Step.ACL, Step.FINISH);
    }

    @Override
    public boolean isStepAllowed(Step step, HttpListenerPolicy policy) {
        // Form post parameters are asked for only when form post authentication was chosen on an
        // earlier step. With it off, the step is refused and the wizard does not stop there.
        if (step == Step.FORM_POST_PARAMETERS) {
            return policy.isUseFormPostAuthentication();
        }
        // Every other step follows the base wizard's rules.
        return super.isStepAllowed(step, policy);
    }

    @Override
    public void registerSummaries(SummaryModel summaries) {
        // The summaries follow the step order, so the last page reads in the order the user
        // answered.
        summaries.add(SummaryFactory.createPolicyNameSummary(httpListenerPolicy));
        summaries.add(SummaryFactory.createApplianceAddressSummary(httpListenerPolicy, httpListenerPolicy.getListenerHost()));
        summaries.add(SummaryFactory.createTimeoutsSummary(httpListenerPolicy.isOverrideIdleTimeout(),
                httpListenerPolicy.getIdleTimeoutMillis()));
        summaries.add(SummaryFactory.createAuthenticateMessageSummary(httpListenerPolicy));
        summaries.add(SummaryFactory.createFormPostParametersSummary(httpListenerPolicy));
        // With SSL off, the summary gets an empty name, so a stored SSL policy name is not shown
        // for a listener that does not use it.
        summaries.add(SummaryFactory.createSslTerminationSummary(httpListenerPolicy.isListenerSSLEnabled()
                ? httpListenerPolicy.getListenerSSLPolicyName() : ""));
        summaries.add(SummaryFactory.createErrorHandlingDetailsSummary(httpListenerPolicy));
        summaries.add(SummaryFactory.createAclSummary(httpListenerPolicy));
    }

    /**
     * A port still at one of the defaults follows the SSL choice.
     */
    @OnEvent(value = "validate", component = "form")
    void defaultPort() {
        // The check runs only for a submit of the SSL termination step, so the port is left alone
        // on every other step.
        if (getStep() == Step.SSL_TERMINATION) {
            // Both defaults are kept as strings and parsed here. The SSL flag picks which default
            // a port still at the other default moves to.
            setDefaultPort((AbstractTcpListenerPolicy) httpListenerPolicy, Integer.parseInt(HttpListenerPolicy.DEFAULT_LISTENER_PORT),
                    Integer.parseInt(HttpListenerPolicy.DEFAULT_SSL_PORT), httpListenerPolicy.isListenerSSLEnabled(), _tracker);
        }
    }

    /**
     * The SSL termination policies that exist now, as choices for the SSL step.
     */
    public List<String> getSslPolicyNames() {
        return Arrays.asList(SecurityPolicyManager.getInstance().getSslTerminationPolicyNames());
    }

    public List<String> getErrorTemplateNames() {
        // Collects each error template's reference name, in the order the manager returns the
        // templates.
        List<String> names = new ArrayList<>();
        Arrays.stream(ErrorManager.getInstance().getTemplates()).forEach(t -> names.add(t.getReferenceName()));
        return names;
    }

    /**
     * The ACL policies that exist now, as choices for the ACL step.
     */
    public List<String> getAclPolicyNames() {
        return Arrays.asList(AccessManager.getInstance().getAclPolicyNames());
    }
}

package com.ralreza.web.tapestry.pages.solace;

import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.solace.SolaceListenerPolicy;
import com.ralreza.server.listener.jms.JmsMessageType;
import com.ralreza.server.listener.error.ErrorManager;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.tapestry.base.wizard.AbstractJmsListenerWizard;
import com.ralreza.web.tapestry.commons.wizard.core.Step;
import com.ralreza.web.tapestry.commons.wizard.model.StepModel;
import com.ralreza.web.tapestry.commons.wizard.model.Summary;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryFactory;
import com.ralreza.web.tapestry.commons.wizard.model.SummaryModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.tapestry5.OptionModel;
import org.apache.tapestry5.SelectModel;
import org.apache.tapestry5.ValidationTracker;
import org.apache.tapestry5.annotations.Environmental;
import org.apache.tapestry5.annotations.OnEvent;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.internal.OptionModelImpl;
import org.apache.tapestry5.internal.SelectModelImpl;

/**
 * The wizard of the Solace listener policies (/webadmin/solace/solaceListenerWizard).
 */
public class SolaceListenerWizard extends AbstractJmsListenerWizard<SolaceListenerPolicy> {

    @Property
    private SolaceListenerPolicy solaceListenerPolicy;

    @Property
    private Summary summary;

    @Environmental
    private ValidationTracker _tracker;


    private String destination;

    private String userName;

    @Override
    public SolaceListenerPolicy createManagedObject() {
        return initialize(new SolaceListenerPolicy());
    }

    @Override
    public SolaceListenerPolicy getManagedObject() {
        return solaceListenerPolicy;
    }

    @Override
    public void setManagedObject(SolaceListenerPolicy policy) {
        solaceListenerPolicy = policy;
    }

    @Override
    public Class<SolaceListenerPolicy> getManagedObjectClass() {
        return SolaceListenerPolicy.class;
    }

    @Override
    public void registerSteps(StepModel<SolaceListenerPolicy> steps) {
        steps.registerSteps(Step.POLICY_NAME, Step.ADDRESS, Step.MESSAGE_VPN, Step.CONNECTION_FACTORY, Step.DESTINATION_TYPE, Step.DESTINATION, Step.USER_NAME,
                Step.PASSWORD, Step.MESSAGE_TYPE, Step.SYNCHRONOUS, Step.ERROR_HANDLING_DETAILS, Step.ACL, Step.FINISH);
    }

    /**
     * A password is asked for only after a non-empty user name is given.
     */
    @Override
    public boolean isStepAllowed(Step step, SolaceListenerPolicy listener) {
        if (step == Step.PASSWORD) {
            return !StringUtils.isEmpty4((CharSequence) listener.getUserName());
        }
        return super.isStepAllowed(step, listener);
    }

    @Override
    public void registerSummaries(SummaryModel summaries) {
        summaries.add(SummaryFactory.createPolicyNameSummary(solaceListenerPolicy));
        summaries.add(SummaryFactory.createAddressSummary(solaceListenerPolicy.getAddresses()));
        summaries.add(SummaryFactory.createConnectionFactorySummary(solaceListenerPolicy.getConnectionFactory()));
        summaries.add(SummaryFactory.createDestinationTypeSummary(solaceListenerPolicy.isTopic()));
        summaries.add(SummaryFactory.createDestinationSummary(solaceListenerPolicy.getDestination()));
        summaries.add(SummaryFactory.createUsernameSummary(solaceListenerPolicy.getUserName()));
        summaries.add(SummaryFactory.createPasswordSummary());
        summaries.add(SummaryFactory.createMessageTypeSummary(solaceListenerPolicy.getMessageType()));
        summaries.add(SummaryFactory.createSynchronousSummary(solaceListenerPolicy.isSynchronous()));
        summaries.add(SummaryFactory.createErrorHandlingDetailsSummary(solaceListenerPolicy));
        summaries.add(SummaryFactory.createAclSummary(solaceListenerPolicy));
    }

    /** The fields of the checked settings show the policy's values until the user enters one. */
    public String getDestination() {
        return destination != null ? destination : solaceListenerPolicy.getDestination();
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getUserName() {
        return userName != null ? userName : solaceListenerPolicy.getUserName();
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * The checked settings are set on the policy through its own checks; a refused value is shown
     * on the form.
     */
    @OnEvent(value = "validate", component = "form")
    void applyCheckedSettings() {
        try {
            switch (getStep()) {
            case DESTINATION:
                solaceListenerPolicy.setDestination(destination);
                break;
            case USER_NAME:
                // an empty field submits no text: the policy takes an empty user name
                solaceListenerPolicy.setUserName(StringUtils.nullToEmptyString(userName));
                break;
            default:
                break;
            }
        } catch (ValidationException e) {
            _tracker.recordError(e.getMessage());
        }
    }

    /** The message types the listener reads, by their JMS ids. */
    public SelectModel getMessageTypeModel() {
        List<OptionModel> options = new ArrayList<>();
        for (JmsMessageType type : new JmsMessageType[] { JmsMessageType.TEXT, JmsMessageType.BYTES, JmsMessageType.MAP }) {
            String key = "wizard.model.summaryModel." + type.name().toLowerCase();
            options.add(new OptionModelImpl(ResourceBundleWrapper.WEBADMIN.getString(key), type.getId()));
        }
        return new SelectModelImpl(null, options);
    }

    public List<String> getErrorTemplateNames() {
        List<String> names = new ArrayList<>();
        Arrays.stream(ErrorManager.getInstance().getTemplates()).forEach(t -> names.add(t.getReferenceName()));
        return names;
    }

    public List<String> getAclPolicyNames() {
        return Arrays.asList(AccessManager.getInstance().getAclPolicyNames());
    }

    public String getSummaryLabel() {
        return ResourceBundleWrapper.WEBADMIN.getString(summary.getLabelKey());
    }

    /** The summary's value, or the text of its value key with its arguments. */
    public String getSummaryValue() {
        if (summary.getTargetValueKey() != null) {
            return ResourceBundleWrapper.WEBADMIN.getString(summary.getTargetValueKey(), summary.getArguments());
        }
        return summary.getTargetValue() == null ? "" : summary.getTargetValue().toString();
    }
}

package com.ralreza.web.tapestry.pages.amq;

import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.amq.ActiveMqListenerPolicy;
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
 * The wizard of the ActiveMQ listener policies (/webadmin/amq/amqListenerWizard).
 */
public class AmqListenerWizard extends AbstractJmsListenerWizard<ActiveMqListenerPolicy> {

    @Property
    private ActiveMqListenerPolicy amqListenerPolicy;

    @Property
    private Summary summary;

    @Environmental
    private ValidationTracker _tracker;

    private String serverUrl;

    private String destination;

    private String userName;

    @Override
    public ActiveMqListenerPolicy createManagedObject() {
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
    public void registerSteps(StepModel<ActiveMqListenerPolicy> steps) {
        steps.registerSteps(Step.POLICY_NAME, Step.SERVER_URL, Step.DESTINATION_TYPE, Step.DESTINATION, Step.USER_NAME,
                Step.PASSWORD, Step.MESSAGE_TYPE, Step.SYNCHRONOUS, Step.ERROR_HANDLING_DETAILS, Step.ACL, Step.FINISH);
    }

    /**
     * A password is asked for only after a non-empty user name is given.
     */
    @Override
    public boolean isStepAllowed(Step step, ActiveMqListenerPolicy listener) {
        if (step == Step.PASSWORD) {
            return !StringUtils.isEmpty4((CharSequence) listener.getUserName());
        }
        return super.isStepAllowed(step, listener);
    }

    @Override
    public void registerSummaries(SummaryModel summaries) {
        summaries.add(SummaryFactory.createPolicyNameSummary(amqListenerPolicy));
        summaries.add(SummaryFactory.createServerUrlSummary(amqListenerPolicy.getServerUrl()));
        summaries.add(SummaryFactory.createDestinationTypeSummary(amqListenerPolicy.isTopic()));
        summaries.add(SummaryFactory.createDestinationSummary(amqListenerPolicy.getDestination()));
        summaries.add(SummaryFactory.createUsernameSummary(amqListenerPolicy.getUserName()));
        summaries.add(SummaryFactory.createPasswordSummary());
        summaries.add(SummaryFactory.createMessageTypeSummary(amqListenerPolicy.getMessageType()));
        summaries.add(SummaryFactory.createSynchronousSummary(amqListenerPolicy.isSynchronous()));
        summaries.add(SummaryFactory.createErrorHandlingDetailsSummary(amqListenerPolicy));
        summaries.add(SummaryFactory.createAclSummary(amqListenerPolicy));
    }

    /** The fields of the checked settings show the policy's values until the user enters one. */
    public String getServerUrl() {
        return serverUrl != null ? serverUrl : amqListenerPolicy.getServerUrl();
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getDestination() {
        return destination != null ? destination : amqListenerPolicy.getDestination();
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getUserName() {
        return userName != null ? userName : amqListenerPolicy.getUserName();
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
            case SERVER_URL:
                amqListenerPolicy.setServerUrl(serverUrl);
                break;
            case DESTINATION:
                amqListenerPolicy.setDestination(destination);
                break;
            case USER_NAME:
                // an empty field submits no text: the policy takes an empty user name
                amqListenerPolicy.setUserName(StringUtils.nullToEmptyString(userName));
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

/*
 * Builds the step sequence, step rules, summaries and form fields shared by the wizards that
 * create JMS listener policies. Steps are registered as the policy name, then any broker-address
 * steps a subclass supplies, then a fixed run from destination type to finish; the summaries
 * follow the same order. Values the user types are held in fields and applied to the managed
 * policy in the form's validate event, one step at a time, so the policy's setter checks each
 * value before the wizard moves on.
 */
package com.ralreza.web.tapestry.base.wizard;

import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.error.ErrorManager;
import com.ralreza.server.listener.jms.AbstractJmsListenerPolicy;
import com.ralreza.server.listener.jms.JmsMessageType;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.tapestry.commons.wizard.core.Step;
import com.ralreza.web.tapestry.commons.wizard.model.StepModel;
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
import org.apache.tapestry5.internal.OptionModelImpl;
import org.apache.tapestry5.internal.SelectModelImpl;

/**
 * Base of the wizards of the JMS listener policies.
 */
public abstract class AbstractJmsListenerWizard<T extends AbstractJmsListenerPolicy> extends AbstractNetworkPolicyWizard<T> {

	/**
	 * Prepares a new policy for the wizard; the JMS wizards start from the policy's own defaults,
	 * so the policy is handed back as it was built.
	 */
	protected T initialize(T policy) {
		return policy;
	}

	@Environmental
	private ValidationTracker _tracker;

	private String destination;

	private String userName;

	/** The steps that address the broker, shown between the policy name and the destination type. */
	protected Step[] getAddressSteps() {
		// By default there are no address steps, so the policy name step leads straight to the
		// destination type.
		return new Step[0];
	}

	/** The summaries of the steps that address the broker. */
	protected void registerAddressSummaries(SummaryModel summaries) {
	}

	/** Sets the entered value of a checked step that addresses the broker on the policy. */
	protected void applyAddressSetting(Step step) throws ValidationException {
	}

	@Override
	public void registerSteps(StepModel<T> steps) {
		List<Step> all = new ArrayList<>();
		all.add(Step.POLICY_NAME);
		// Order matters because the address steps sit between POLICY_NAME and DESTINATION_TYPE:
		// for example, address steps HOST_NAME and PORT give POLICY_NAME, HOST_NAME, PORT,
		// DESTINATION_TYPE, DESTINATION and so on to FINISH.
		all.addAll(Arrays.asList(getAddressSteps()));
		all.addAll(Arrays.asList(Step.DESTINATION_TYPE, Step.DESTINATION, Step.USER_NAME, Step.PASSWORD, Step.MESSAGE_TYPE,
				Step.SYNCHRONOUS, Step.ERROR_HANDLING_DETAILS, Step.ACL, Step.FINISH));
		steps.registerSteps(all.toArray(new Step[0]));
	}

	/**
	 * A password is asked for only after a non-empty user name is given.
	 */
	@Override
	public boolean isStepAllowed(Step step, T listener) {
		if (step == Step.PASSWORD) {
			// The check reads the user name already set on the policy, which applyCheckedSettings
			// stored when the USER_NAME step was validated.
			return !StringUtils.isEmpty((CharSequence) listener.getUserName());
		}
		return super.isStepAllowed(step, listener);
	}

	@Override
	public void registerSummaries(SummaryModel summaries) {
		T policy = getManagedObject();
		summaries.add(SummaryFactory.createPolicyNameSummary(policy));
		registerAddressSummaries(summaries);
		summaries.add(SummaryFactory.createDestinationTypeSummary(policy.isTopic()));
		summaries.add(SummaryFactory.createDestinationSummary(policy.getDestination()));
		summaries.add(SummaryFactory.createUsernameSummary(policy.getUserName()));
		// The password summary is built without any value from the policy.
		summaries.add(SummaryFactory.createPasswordSummary());
		summaries.add(SummaryFactory.createMessageTypeSummary(policy.getMessageType()));
		summaries.add(SummaryFactory.createSynchronousSummary(policy.isSynchronous()));
		summaries.add(SummaryFactory.createErrorHandlingDetailsSummary(policy));
		summaries.add(SummaryFactory.createAclSummary(policy));
	}

	/** The fields of the checked settings show the policy's values until the user enters one. */
	public String getDestination() {
		return destination != null ? destination : getManagedObject().getDestination();
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getUserName() {
		return userName != null ? userName : getManagedObject().getUserName();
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
			// Only the value of the step being shown is applied; any other step goes to
			// applyAddressSetting, which does nothing unless a subclass overrides it.
			switch (getStep()) {
			case DESTINATION:
				getManagedObject().setDestination(destination);
				break;
			case USER_NAME:
				// an empty field submits no text: the policy takes an empty user name
				getManagedObject().setUserName(StringUtils.nullToEmptyString(userName));
				break;
			default:
				applyAddressSetting(getStep());
				break;
			}
		} catch (ValidationException e) {
			// Recording the error leaves the tracker holding errors, so Tapestry treats the
			// submission as failed and shows the policy's message on the form.
			_tracker.recordError(e.getMessage());
		}
	}

	/** The message types the listener reads, by their JMS ids. */
	public SelectModel getMessageTypeModel() {
		List<OptionModel> options = new ArrayList<>();
		for (JmsMessageType type : new JmsMessageType[] { JmsMessageType.TEXT, JmsMessageType.BYTES, JmsMessageType.MAP }) {
			// Each label comes from the WEBADMIN bundle under the lower-cased type name, for
			// example "wizard.model.summaryModel.text" for TEXT; the option's value is the type's
			// id.
			String key = "wizard.model.summaryModel." + type.name().toLowerCase();
			options.add(new OptionModelImpl(ResourceBundleWrapper.WEBADMIN.getString(key), type.getId()));
		}
		// The null argument means the model has no option groups.
		return new SelectModelImpl(null, options);
	}

	public List<String> getErrorTemplateNames() {
		List<String> names = new ArrayList<>();
		// Names follow the order of ErrorManager's template array.
		Arrays.stream(ErrorManager.getInstance().getTemplates()).forEach(t -> names.add(t.getReferenceName()));
		return names;
	}

	public List<String> getAclPolicyNames() {
		// Arrays.asList gives a fixed-size list backed by the returned array, so callers cannot
		// add or remove names.
		return Arrays.asList(AccessManager.getInstance().getAclPolicyNames());
	}
}

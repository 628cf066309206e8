/*
 * Builds the step sequence, step rules, summaries and form fields shared by the wizards of JMS
 * remote policies, whose settings are the request-side values of the policy. Subclasses must
 * supply the broker-address steps and their summaries, which are placed right after the policy
 * name. Values the user types are held in fields and shown through getters that fall back to the
 * policy. They are applied in the form's validate event for the current step only, and a refused
 * value is reported on the form.
 */
package com.ralreza.web.tapestry.base.wizard;

import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.jms.AbstractJmsRemotePolicy;
import com.ralreza.server.listener.jms.JmsMessageType;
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
 * Base of the wizards of the JMS remote policies: the steps after those that address the broker
 * are the same for every flavour.
 */
public abstract class AbstractJmsRemoteWizard<T extends AbstractJmsRemotePolicy> extends AbstractNetworkPolicyWizard<T> {

	@Environmental
	private ValidationTracker _tracker;

	private String destination;

	private String userName;

	private String syncTimeout;

	private String hostName;

	/**
	 * Port is an Integer so that null can mean no value entered yet, which makes getPort fall back
	 * to the policy's port.
	 */
	private Integer port;

	/** The steps that address the broker, shown between the policy name and the destination type. */
	protected abstract Step[] getAddressSteps();

	/** The summaries of the steps that address the broker. */
	protected abstract void registerAddressSummaries(SummaryModel summaries);

	/** Sets the entered value of a checked step that addresses the broker on the policy. */
	protected void applyAddressSetting(Step step) throws ValidationException {
	}

	@Override
	public void registerSteps(StepModel<T> steps) {
		List<Step> all = new ArrayList<>();
		all.add(Step.POLICY_NAME);
		all.addAll(Arrays.asList(getAddressSteps()));
		// Unlike the listener wizards, the run ends with the reply timeout and finish and has no
		// error handling or ACL steps.
		all.addAll(Arrays.asList(Step.DESTINATION_TYPE, Step.DESTINATION, Step.USER_NAME, Step.PASSWORD, Step.MESSAGE_TYPE,
				Step.SYNCHRONOUS, Step.SYNC_TIMEOUT, Step.FINISH));
		steps.registerSteps(all.toArray(new Step[0]));
	}

	/** A password is asked for only after a user name, the reply timeout only for a synchronous remote. */
	@Override
	public boolean isStepAllowed(Step step, T remote) {
		switch (step) {
		case PASSWORD:
			// The check reads the request user name already set on the policy when the USER_NAME
			// step was validated.
			return !StringUtils.isEmpty((CharSequence) remote.getReqUserName());
		case SYNC_TIMEOUT:
			return remote.isSynchronous();
		default:
			return super.isStepAllowed(step, remote);
		}
	}

	@Override
	public void registerSummaries(SummaryModel summaries) {
		T remote = getManagedObject();
		summaries.add(SummaryFactory.createPolicyNameSummary(remote));
		registerAddressSummaries(summaries);
		summaries.add(SummaryFactory.createDestinationTypeSummary(remote.isReqTopic()));
		summaries.add(SummaryFactory.createDestinationSummary(remote.getReqDestination()));
		summaries.add(SummaryFactory.createUsernameSummary(remote.getReqUserName()));
		summaries.add(SummaryFactory.createPasswordSummary());
		summaries.add(SummaryFactory.createMessageTypeSummary(remote.getReqMessageType()));
		summaries.add(SummaryFactory.createSynchronousSummary(remote.isSynchronous()));
		// The last summary is built from the whole remote rather than from one of its values.
		summaries.add(SummaryFactory.createSynchronousTimeoutSummary(remote));
	}

	/** The fields of the checked settings show the policy's values until the user enters one. */
	public String getDestination() {
		return destination != null ? destination : getManagedObject().getReqDestination();
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getUserName() {
		return userName != null ? userName : getManagedObject().getReqUserName();
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getSyncTimeout() {
		return syncTimeout != null ? syncTimeout : getManagedObject().getSyncTimeout();
	}

	public void setSyncTimeout(String syncTimeout) {
		this.syncTimeout = syncTimeout;
	}

	/**
	 * HOST_NAME and PORT are applied in this class's switch, so a subclass that lists those steps
	 * among its address steps does not need to apply them in applyAddressSetting.
	 */
	public String getHostName() {
		return hostName != null ? hostName : getManagedObject().getHost();
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public Integer getPort() {
		return port != null ? port : getManagedObject().getPort();
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	/**
	 * The checked settings are set on the policy through its own checks; a refused value is shown
	 * on the form.
	 */
	@OnEvent(value = "validate", component = "form")
	void applyCheckedSettings() {
		try {
			// Each case passes the raw field to the policy's setter; SYNC_TIMEOUT hands over the
			// string as typed and leaves any checks to the policy.
			switch (getStep()) {
			case DESTINATION:
				getManagedObject().setReqDestination(destination);
				break;
			case USER_NAME:
				// an empty field submits no text: the policy takes an empty user name
				getManagedObject().setReqUserName(StringUtils.nullToEmptyString(userName));
				break;
			case SYNC_TIMEOUT:
				getManagedObject().setSyncTimeout(syncTimeout);
				break;
			case HOST_NAME:
				getManagedObject().setHost(hostName);
				break;
			case PORT:
				getManagedObject().setPort(port);
				break;
			default:
				// Steps not named above go to applyAddressSetting, which is empty unless
				// overridden.
				applyAddressSetting(getStep());
				break;
			}
		} catch (ValidationException e) {
			// Recording the error makes Tapestry treat the submission as failed and shows the
			// policy's message on the form.
			_tracker.recordError(e.getMessage());
		}
	}

	/** The message types a remote sends, by their JMS ids. */
	public SelectModel getMessageTypeModel() {
		List<OptionModel> options = new ArrayList<>();
		// A remote offers only TEXT and MAP, while the listener wizards also offer BYTES; labels
		// come from the WEBADMIN bundle under the lower-cased type name.
		for (JmsMessageType type : new JmsMessageType[] { JmsMessageType.TEXT, JmsMessageType.MAP }) {
			String key = "wizard.model.summaryModel." + type.name().toLowerCase();
			options.add(new OptionModelImpl(ResourceBundleWrapper.WEBADMIN.getString(key), type.getId()));
		}
		return new SelectModelImpl(null, options);
	}
}

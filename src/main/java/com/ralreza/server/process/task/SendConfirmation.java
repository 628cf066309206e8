/*
 * Configures a response task that adds WS-Security signature confirmations. The class only holds
 * the settings: the header actor, the timestamp lifetime, the mustUnderstand flag, a SOAP action
 * and the WS-Security namespace. execute hands the task itself, along with the process state and
 * the funnel, to the WssProcessor singleton, which builds the header from these getters. The
 * security layer's own exception is wrapped into ProcessException.
 */
package com.ralreza.server.process.task;

import static com.ralreza.util.resources.ResourceBundleWrapper.LOGGING;

import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.security.SecurityProcessingException;
import com.ralreza.server.security.replay.WssProcessor;
import com.ralreza.util.StringUtils;

import java.util.concurrent.TimeUnit;

/**
 * Processing task that confirms, in the WS-Security header of a response, the signatures of the request it answers (WS-Security 1.1 signature confirmation).
 */
@TaskLink(url = SendConfirmation.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
@TaskIcon(file = "tasks/sendConfirmation.png")
public final class SendConfirmation extends AbstractTask {
	/** The custom link URL specific to this Task type. */
	public static final String LINK_URL = "/showTaskSendConf.do?taskListReferenceName=%s&index=%s"; //$NON-NLS-1$

	/**
	 * Stored as an empty string rather than null; getActor turns the empty value back into null.
	 */
	private String _actor = "";
	/**
	 * Defaults to five minutes, that is 300000 milliseconds.
	 */
	private long _timeToLiveMillis = TimeUnit.MINUTES.toMillis(5);
	/**
	 * Defaults to true, so the header is marked as mandatory unless it is turned off.
	 */
	private boolean _mustUnderstand = true;
	private String _soapAction = "";
	/**
	 * Defaults to the namespace of the WS-Security 1.1 secext schema.
	 */
	private String _wssUri = "http://docs.oasis-open.org/wss/oasis-wss-wssecurity-secext-1.1.xsd";

	/**
	 * @return the actor (role) of the security header; null for the ultimate receiver
	 */
	public String getActor() {
		// An empty actor means the header targets the ultimate receiver, so callers see null
		// rather than an empty string.
		return _actor.isEmpty() ? null : _actor;
	}

	public void setActor(final String actor) {
		_actor = StringUtils.nullToEmpty(actor);
	}

	/**
	 * @return the lifetime of the header timestamp, in milliseconds
	 */
	public long getTimeToLiveMillis() {
		return _timeToLiveMillis;
	}

	public void setTimeToLiveMillis(final long timeToLiveMillis) {
		// Any value is stored as given; no range check is applied here.
		_timeToLiveMillis = timeToLiveMillis;
	}

	public boolean isMustUnderstand() {
		return _mustUnderstand;
	}

	public void setMustUnderstand(final boolean mustUnderstand) {
		_mustUnderstand = mustUnderstand;
	}

	public String getSoapAction() {
		return _soapAction;
	}

	public void setSoapAction(final String soapAction) {
		_soapAction = StringUtils.nullToEmpty(soapAction);
	}

	/**
	 * @return the WS-Security namespace of the confirmation
	 */
	public String getWssUri() {
		return _wssUri;
	}

	public void setWssUri(final String wssUri) {
		_wssUri = StringUtils.nullToEmpty(wssUri);
	}

	@Override
	public void execute(final DataFunnel funnel, final ProcessState state) throws ProcessException {
		try {
			// Passes this task, so the processor reads the actor, lifetime, flag, action and
			// namespace from the getters above.
			WssProcessor.getInstance().sendSignatureConfirmation(this, state, funnel);
		} catch (final SecurityProcessingException e) {
			throw new ProcessException(e);
		}
	}

	@Override
	public String getTaskName() {
		return LOGGING.getString("TL_TASK_SEND_CONFIRMATION"); //$NON-NLS-1$
	}

	@Override
	public boolean supportsStreaming() {
		// Streaming is not supported, because the confirmation has to be written into the security
		// header of the whole message.
		return false;
	}

	@Override
	public SendConfirmation clone() {
		return (SendConfirmation) super.clone();
	}
}

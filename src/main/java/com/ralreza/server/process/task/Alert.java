/*
 * Task that resolves global variables in its recipients and fails the request when the result is
 * empty. Otherwise it hands the alert dispatcher an email alert with those recipients, the subject
 * and message, and an empty list as the last argument. Recipients and subject appear among the
 * display parameters; the message does not.
 */
package com.ralreza.server.process.task;

import static com.ralreza.util.resources.ResourceBundleWrapper.LOGGING;

import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.GlobalVariables;
import com.ralreza.server.alert.AlertDispatcher;
import com.ralreza.server.alert.EmailAlert;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.util.StringUtils;

import java.util.Collections;
import java.util.Map;

/**
 * Processing task that sends an email alert through the alert queue, with the SMTP settings of the
 * system policy.
 */
@TaskLink(url = Alert.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
@TaskIcon(file = "tasks/alert.png")
public final class Alert extends AbstractTask {
	/** The custom link URL specific to this Task type. */
	public static final String LINK_URL = "/showTaskAlert.do?taskListReferenceName=%s&index=%s"; //$NON-NLS-1$

	private String _recipients = "";
	private String _subject = "";
	private String _message = "";

	/**
	 * @return the comma-separated email addresses the alert is sent to; global variables are resolved
	 */
	public String getRecipients() {
		return _recipients;
	}

	public void setRecipients(final String recipients) {
		_recipients = StringUtils.nullToEmpty(recipients);
	}

	/**
	 * @return the subject of the alert
	 */
	public String getSubject() {
		return _subject;
	}

	public void setSubject(final String subject) {
		_subject = StringUtils.nullToEmpty(subject);
	}

	/**
	 * @return the text of the alert
	 */
	public String getMessage() {
		return _message;
	}

	public void setMessage(final String message) {
		_message = StringUtils.nullToEmpty(message);
	}

	@Override
	public Map<String, String> getDisplayParameterMap() {
		final Map<String, String> map = super.getDisplayParameterMap();
		map.put(LOGGING.getString("TASK_ALERT_RECIPIENTS"), getRecipients()); //$NON-NLS-1$
		map.put(LOGGING.getString("TASK_ALERT_SUBJECT"), getSubject()); //$NON-NLS-1$
		return map;
	}

	/**
	 * Queues the alert; it is sent in the background, so the request does not wait for the mail server.
	 */
	@Override
	public void execute(final DataFunnel funnel, final ProcessState state) throws ProcessException {
		// Resolved on each execution, not when set, so a changed global variable takes effect on
		// the next request without editing the task.
		final String recipients = GlobalVariables.resolveVariables(getRecipients());
		// Checked after resolution, so recipients that are set but resolve to empty also fail
		// here, before anything is queued.
		if (StringUtils.isEmpty(recipients)) {
			throw new ProcessException(LOGGING.getString("TASK_ALERT_NO_RECIPIENTS")); //$NON-NLS-1$
		}
		// Subject and message are sent as stored, without the variable resolution the recipients
		// get.
		AlertDispatcher.getInstance().send(new EmailAlert(recipients, getSubject(), getMessage(), Collections.emptyList()));
	}

	@Override
	public String getTaskName() {
		return LOGGING.getString("TL_TASK_ALERT"); //$NON-NLS-1$
	}

	@Override
	public boolean supportsStreaming() {
		return true;
	}

	@Override
	public Alert clone() {
		return (Alert) super.clone();
	}
}

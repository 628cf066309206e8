/*
 * Task whose execute always throws a ProcessException, ending the request with the configured
 * message or a localized default when that message is empty. It touches neither the funnel nor the
 * state and reports streaming support. The message is also added to the display parameters, after
 * those of the superclass.
 */
package com.ralreza.server.process.task;

import static com.ralreza.util.resources.ResourceBundleWrapper.LOGGING;

import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;

import java.util.Map;

/**
 * Processing task that stops the processing of the request with an error carrying its message.
 */
@TaskLink(url = Abort.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
@TaskIcon(file = "tasks/abort.png")
public final class Abort extends AbstractTask {
	/** The custom link URL specific to this Task type. */
	public static final String LINK_URL = "/showTaskAbort.do?taskListReferenceName=%s&index=%s"; //$NON-NLS-1$

	private String _message = "";

	/**
	 * @return the message of the error the processing stops with; empty for the default message
	 */
	public String getMessage() {
		return _message;
	}

	public void setMessage(final String message) {
		// Null becomes empty, so getMessage never returns null and the isEmpty test in execute
		// cannot hit null.
		_message = message == null ? "" : message;
	}

	@Override
	public Map<String, String> getDisplayParameterMap() {
		final Map<String, String> map = super.getDisplayParameterMap();
		map.put(LOGGING.getString("TASK_ABORT_MESSAGE"), getMessage()); //$NON-NLS-1$
		return map;
	}

	/**
	 * Always throws: the processing of the request ends here.
	 */
	@Override
	public void execute(final DataFunnel funnel, final ProcessState state) throws ProcessException {
		// Example: an empty message throws the TASK_ABORT_DEFAULT_MESSAGE text, while "Denied" is
		// thrown as given.
		final String message = getMessage().isEmpty() ? LOGGING.getString("TASK_ABORT_DEFAULT_MESSAGE") : getMessage(); //$NON-NLS-1$
		throw new ProcessException(message);
	}

	@Override
	public String getTaskName() {
		return LOGGING.getString("TL_TASK_ABORT"); //$NON-NLS-1$
	}

	@Override
	public boolean supportsStreaming() {
		return true;
	}

	@Override
	public Abort clone() {
		return (Abort) super.clone();
	}
}

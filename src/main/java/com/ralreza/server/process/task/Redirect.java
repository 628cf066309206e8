/*
 * A task that answers the request with a 302 redirect. The location is stored with its global
 * variables unresolved and is resolved on each execute call. A location that resolves to empty is
 * a ProcessException. Otherwise the status and the Location header are set on the process state.
 */
package com.ralreza.server.process.task;

import static com.ralreza.util.resources.ResourceBundleWrapper.LOGGING;

import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.GlobalVariables;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.util.StringUtils;

import java.util.Map;

/**
 * Processing task that answers the request with an HTTP redirect (302 Found) to its location.
 */
@TaskLink(url = Redirect.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
@TaskIcon(file = "tasks/redirect.png")
public final class Redirect extends AbstractTask {
	/** The custom link URL specific to this Task type. */
	public static final String LINK_URL = "/showTaskRedirect.do?taskListReferenceName=%s&index=%s"; //$NON-NLS-1$
	/** The status code of the redirect. */
	public static final int FOUND = 302;

	/**
	 * Starts as "" and the setter turns null into "", so execute never sees null.
	 */
	private String _location = "";

	/**
	 * @return the URI the client is sent to; global variables are resolved
	 */
	public String getLocation() {
		return _location;
	}

	public void setLocation(final String location) {
		_location = StringUtils.nullToEmpty(location);
	}

	@Override
	public Map<String, String> getDisplayParameterMap() {
		final Map<String, String> map = super.getDisplayParameterMap();
		map.put(LOGGING.getString("TASK_REDIRECT_LOCATION"), getLocation()); //$NON-NLS-1$
		return map;
	}

	/**
	 * Answers the client with the redirect status and its Location header instead of forwarding
	 * the request; a task without a location is an error.
	 */
	@Override
	public void execute(final DataFunnel funnel, final ProcessState state) throws ProcessException {
		// Variables are resolved on every run, so the stored location keeps its placeholders and
		// can change as the variables change.
		final String location = GlobalVariables.resolveVariables(getLocation());
		// Checked after resolution, so a location made only of variables that resolve to empty is
		// rejected too.
		if (StringUtils.isEmpty(location)) {
			throw new ProcessException(LOGGING.getString("TASK_REDIRECT_NO_LOCATION")); //$NON-NLS-1$
		}
		state.setHttpStatus(FOUND);
		// Only the resolved location goes into the header, never the raw one.
		state.addResponseHeader("Location", location); //$NON-NLS-1$
		state.setAsync(true);
	}

	@Override
	public String getTaskName() {
		return LOGGING.getString("TL_TASK_REDIRECT"); //$NON-NLS-1$
	}

	@Override
	public boolean supportsStreaming() {
		return true;
	}

	@Override
	public Redirect clone() {
		return (Redirect) super.clone();
	}
}

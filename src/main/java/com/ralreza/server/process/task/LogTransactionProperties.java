/*
 * Collects every attribute of the process state as text, sorts them by name and writes them to the
 * system log as one info message, with each pair as name=value and the pairs separated by commas.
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
import java.util.TreeMap;

/**
 * Processing task that writes the properties (attributes) of the transaction to the system log, one "name=value" pair each, in name order.
 */
@TaskLink(url = LogTransactionProperties.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
@TaskIcon(file = "tasks/logTransactionProperties.png")
public final class LogTransactionProperties extends AbstractTask {
	/** The custom link URL specific to this Task type. */
	public static final String LINK_URL = "/showTaskLogTransactionProperties.do?taskListReferenceName=%s&index=%s"; //$NON-NLS-1$

	@Override
	public void execute(final DataFunnel funnel, final ProcessState state) {
		// A TreeMap orders the entries by name, so the logged line is the same for the same
		// attributes whatever order the state returns them in.
		final Map<String, String> properties = new TreeMap<>();
		for (final String name : state.getAllAttributeNames()) {
			properties.put(name, state.getAttributeAsString(name));
		}
		final StringBuilder sb = new StringBuilder();
		for (final Map.Entry<String, String> property : properties.entrySet()) {
			// A separator goes before every pair but the first, so attributes b=2 and a=1 log as
			// "a=1, b=2", and a state with no attributes logs an empty string.
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(property.getKey()).append('=').append(property.getValue());
		}
		SYSTEM_LOG.info("FSP_LOG_TRANSACTION_PROPERTIES", sb.toString()); //$NON-NLS-1$
	}

	@Override
	public String getTaskName() {
		return LOGGING.getString("TL_TASK_LOG_TRANSACTION_PROPERTIES"); //$NON-NLS-1$
	}

	@Override
	public boolean supportsStreaming() {
		return true;
	}

	@Override
	public LogTransactionProperties clone() {
		return (LogTransactionProperties) super.clone();
	}
}

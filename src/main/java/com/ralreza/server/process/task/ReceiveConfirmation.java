/*
 * A task that checks WS-Security signature confirmation in a response. All the checking is handed
 * to the WssProcessor singleton, which is given the process state and the funnel. A
 * SecurityProcessingException is rethrown as a ProcessException, so it reaches the caller as the
 * task's own checked failure.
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

/**
 * Processing task that checks that a response confirms the signatures of the request it answers (WS-Security 1.1 signature confirmation).
 */
@TaskLink(url = ReceiveConfirmation.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
@TaskIcon(file = "tasks/receiveConfirmation.png")
public final class ReceiveConfirmation extends AbstractTask {
	/** The custom link URL specific to this Task type. */
	public static final String LINK_URL = "/showTaskRecvConf.do?taskListReferenceName=%s&index=%s"; //$NON-NLS-1$


	@Override
	public void execute(final DataFunnel funnel, final ProcessState state) throws ProcessException {
		try {
			// Gets its result from the process state and the funnel passed in, with no settings of
			// its own.
			WssProcessor.getInstance().verifySignatureConfirmation(state, funnel);
		} catch (final SecurityProcessingException e) {
			// The SecurityProcessingException is kept as the cause.
			throw new ProcessException(e);
		}
	}

	@Override
	public String getTaskName() {
		return LOGGING.getString("TL_TASK_RECEIVE_CONFIRMATION"); //$NON-NLS-1$
	}

	@Override
	public boolean supportsStreaming() {
		return false;
	}

	@Override
	public ReceiveConfirmation clone() {
		return (ReceiveConfirmation) super.clone();
	}
}

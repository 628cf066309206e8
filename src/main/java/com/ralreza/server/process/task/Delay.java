/*
 * Pauses the processing thread of a request for a set number of milliseconds, one second by
 * default, and then lets the task list go on. An interrupt during the pause ends the task with a
 * ProcessException.
 */
package com.ralreza.server.process.task;

import static com.ralreza.util.resources.ResourceBundleWrapper.LOGGING;

import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;

/**
 * Processing task that holds the request for a number of milliseconds before the next task.
 */
@TaskLink(url = Delay.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
@TaskIcon(file = "tasks/delay.png")
public final class Delay extends AbstractTask {
	/** The custom link URL specific to this Task type. */
	public static final String LINK_URL = "/showTaskDelay.do?taskListReferenceName=%s&index=%s"; //$NON-NLS-1$

	private long _delayMillis = 1000L;

	/**
	 * @return the time to wait, in milliseconds
	 */
	public long getDelayMillis() {
		return _delayMillis;
	}

	public void setDelayMillis(final long delayMillis) {
		// Zero is accepted and means no wait; negatives are refused here because Thread.sleep
		// would otherwise throw IllegalArgumentException for them at run time.
		if (delayMillis < 0) {
			throw new IllegalArgumentException(LOGGING.getString("TASK_DELAY_NEGATIVE", Long.toString(delayMillis))); //$NON-NLS-1$
		}
		_delayMillis = delayMillis;
	}

	@Override
	public void execute(final DataFunnel funnel, final ProcessState state) throws ProcessException {
		try {
			Thread.sleep(getDelayMillis());
		} catch (final InterruptedException e) {
			// Catching InterruptedException clears the thread's interrupt flag, so it is set again
			// before failing, letting code further up still see that the thread was interrupted.
			Thread.currentThread().interrupt();
			throw new ProcessException(e);
		}
	}

	@Override
	public String getTaskName() {
		return LOGGING.getString("TL_TASK_DELAY"); //$NON-NLS-1$
	}

	@Override
	public boolean supportsStreaming() {
		return true;
	}

	@Override
	public Delay clone() {
		return (Delay) super.clone();
	}
}

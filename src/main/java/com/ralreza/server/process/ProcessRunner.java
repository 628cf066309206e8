/*
 * Runs the enabled tasks of a funnel's task list in order against a shared ProcessState, counting
 * each completed run as a pass and each stopping failure as a fail. An abort request is thrown on
 * at once. Any other failure is logged, then either ends the run or is skipped, depending on the
 * task's onError value. Once the state is aborted, failures are neither logged nor thrown.
 */
package com.ralreza.server.process;

import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.task.AbstractTask;
import com.ralreza.server.process.task.Identify;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.statistics.StatisticsCounter;
import com.ralreza.server.statistics.StatisticsCounterException;
import com.ralreza.server.statistics.StatisticsManager;
import com.ralreza.server.statistics.StatisticsRecorder;
import com.ralreza.util.StringUtils;

import java.util.List;

public final class ProcessRunner {
	static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();
	/**
	 * These stay null if the counter lookup fails at class load.
	 */
	private static StatisticsCounter passCounter;
	private static StatisticsCounter failCounter;

	static {
		StatisticsManager statMgr = StatisticsManager.getInstance();
		try {
			passCounter = statMgr.getCounter("fsgsDocProcessPass");
			failCounter = statMgr.getCounter("fsgsDocProcessFail");
		} catch (StatisticsCounterException e) {
			// counters stay unset
		}
	}

	private ProcessRunner() {
	}

	public static void runProcess(DataFunnel funnel, ProcessState state) throws ProcessException {
		boolean fineDebugging = logger.isFineEnabled();
		TaskList taskList = funnel.getTaskList();
		if (fineDebugging) {
			logger.fine("PM_ENTRY_MESSAGE", new Object[] { taskList.getDisplayName() });
		}
		List tasks = taskList.getTasks();
		int originalSize = tasks.size();
		// The size is read again on each pass, so tasks added to this list while the run is going
		// are executed too. originalSize keeps the starting count.
		for (int i = 0; i < tasks.size(); ++i) {
			AbstractTask task = (AbstractTask) tasks.get(i);
			try {
				if (!task.isEnabled()) {
					continue;
				}
				if (fineDebugging) {
					ProcessRunner.logTask(taskList, task, false);
				}
				// a leading Identify task is not executed here
				if (i != 0 || !(task instanceof Identify)) {
					state.setTask(task);
					task.execute(funnel, state);
					// The "left" entry is logged only when fine logging is on.
					if (!fineDebugging) continue;
					ProcessRunner.logTask(taskList, task, true);
				}
			} catch (Throwable e) {
				// Only an abort whose direct cause is an AbortException with error status goes
				// past the error handling.
				if (e instanceof ProcessException && ProcessRunner.isAbortRequested(e)) {
					throw (ProcessException) e;
				}
				if (!state.isAborted()) {
					logger.warning("FSP_ERROR", new Object[] { taskList.getDisplayName(), task.getTaskName(), task.getDisplayName() }, e);
					// Only an onError value of 0 stops the run. With any other value the error is
					// logged and the next task runs.
					if (task.getOnError() == 0) {
						String errorTemplateName = task.getErrorTemplateName();
						// The fail is counted and the failing task is written to the state before
						// the exception leaves.
						StatisticsRecorder.increment(failCounter, state);
						state.setPathInfo(task.getDisplayName());
						if (!StringUtils.isEmpty((CharSequence) errorTemplateName)) {
							state.setCharset(errorTemplateName);
						}
						if (e instanceof ProcessException) {
							throw (ProcessException) e;
						}
						throw new ProcessException(e);
					}
				}
			}
		}
		if (originalSize > 0 && logger.isInfoEnabled()) {
			logger.info("PM_SUCCESS", new Object[] { taskList.getDisplayName() });
		}
		// Reached only when no task stopped the run, including when there are no tasks at all.
		StatisticsRecorder.increment(passCounter, state);
		if (fineDebugging) {
			logger.fine("PM_EXIT_MESSAGE");
		}
	}

	/**
	 * Only the direct cause is checked, so an AbortException wrapped deeper than that is not seen.
	 */
	public static boolean isAbortRequested(Throwable throwable) {
		boolean abortRequested = false;
		Throwable cause = throwable.getCause();
		if (cause instanceof AbortException) {
			abortRequested = ((AbortException) cause).getErrorInfo().isErrorStatus();
		}
		return abortRequested;
	}

	private static void logTask(TaskList taskList, AbstractTask task, boolean displayed) {
		logger.fine(displayed ? "FSP_LEFT" : "FSP_ENTERED", new String[] { task.getTaskName(), task.getDisplayName(), taskList.getDisplayString() });
	}
}

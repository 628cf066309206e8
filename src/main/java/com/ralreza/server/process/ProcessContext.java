/*
 * Keeps a per-thread task list in a ThreadLocal; it is set before a run and must be cleared with
 * null afterwards.
 */
package com.ralreza.server.process;

import com.ralreza.server.process.task.TaskList;

/**
 * The task list run on the current thread outside a listener, for example by a test run from
 * the admin pages.
 */
public final class ProcessContext {
    private static final ThreadLocal<TaskList> TASK_LIST = new ThreadLocal<>();

    private ProcessContext() {
    }

    /**
     * @param taskList the task list run on this thread, or null when the run is over
     */
    public static void setTaskList(TaskList taskList) {
        if (taskList == null) {
            // Removing the entry rather than storing null frees it from the thread's map; on a
            // pooled thread, a list left set would be seen by the next run.
            TASK_LIST.remove();
        } else {
            TASK_LIST.set(taskList);
        }
    }

    /**
     * @return the task list run on this thread, or null
     */
    public static TaskList getTaskList() {
        return TASK_LIST.get();
    }
}

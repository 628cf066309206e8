/*
 * Holds one process-wide cache of task list copies, keyed by name, with their tasks attached.
 * getTaskList fills an entry from TaskListManager on a miss; invalidate and reset empty the cache.
 * All access to the map is synchronized on the map itself.
 */
package com.ralreza.server.process;

import com.ralreza.server.process.task.AbstractTask;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.process.task.TaskListManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps copies of the task lists that requests run, so that running a list does not go through
 * the manager's store each time. {@link TaskListManager} drops a copy when its list changes.
 */
public final class JmsMessageHelper {
    private static final JmsMessageHelper INSTANCE = new JmsMessageHelper();

    private final Map<String, TaskList> taskLists = new HashMap<>();

    private JmsMessageHelper() {
    }

    public static JmsMessageHelper getInstance() {
        return INSTANCE;
    }

    /**
     * @param name the reference name of the task list
     * @return the cached copy of the task list with its tasks, read from the manager on first use; null if there
     * is no such list
     */
    public TaskList getTaskList(String name) {
        // The lock is held while the manager is asked, so concurrent misses for one name build
        // only one copy, and other lookups wait meanwhile.
        synchronized (taskLists) {
            TaskList taskList = taskLists.get(name);
            if (taskList == null) {
                TaskList stored = TaskListManager.getInstance().getTaskList(name);
                // A missing list is not cached, so each request for it asks the manager again.
                if (stored != null) {
                    // The copy, not the stored list, gets the tasks, and the same copy is handed
                    // to every caller until it is dropped.
                    taskList = (TaskList) stored.clone();
                    // the copy runs the list's tasks in order; names with no task are skipped
                    for (String taskName : stored.getTaskReferenceNames()) {
                        AbstractTask task = TaskListManager.getInstance().getTask(taskName);
                        if (task != null) {
                            taskList.addTask(task);
                        }
                    }
                    // Only a copy with its tasks already added is put in the map.
                    taskLists.put(name, taskList);
                }
            }
            return taskList;
        }
    }

    /**
     * Drops the cached copy of a task list.
     */
    public void invalidate(String name) {
        synchronized (taskLists) {
            // The next getTaskList for this name rebuilds the copy from the manager.
            taskLists.remove(name);
        }
    }

    /**
     * Drops all cached copies.
     */
    public void reset() {
        synchronized (taskLists) {
            taskLists.clear();
        }
    }
}

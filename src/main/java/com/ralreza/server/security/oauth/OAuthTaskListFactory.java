package com.ralreza.server.security.oauth;

import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.process.task.OAuthServer;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.process.task.TaskListManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A static factory that creates an OAuth task list.
 */
public final class OAuthTaskListFactory {
    private OAuthTaskListFactory() {

    }

    /**
     * Creates and registers a task list named taskListName, then adds one OAuth server task bound
     * to jwtPolicy. The hide flag applies to both. The returned array holds only the task list's
     * reference name, so it has one element.
     */
    public static String[] createTaskList(final String taskListName, final OAuthPolicy jwtPolicy, final boolean hide)
            throws ManagerException {
        final TaskListManager taskListManager = TaskListManager.getInstance();
        TaskList taskList;

        final List referenceNames = new ArrayList();
        // Creation and registration run under the manager's monitor, so other code locking the
        // same manager cannot interleave with them. The task is added after the lock is released.
        synchronized (taskListManager) {
            taskList = taskListManager.createTaskList(taskListName);
            taskList.setHidden(hide);
            taskListManager.addTaskList(taskList);
        }

        // Add the task list to the return reference names
        referenceNames.add(taskList.getReferenceName());

        // Add the OAuth server task.
        addOAuthTask(taskList.getReferenceName(), jwtPolicy, hide);

        return (String[])referenceNames.toArray(new String[0]);
    }

    /*
     * Add the OAuth server task to the task list.
     */
    private static final void addOAuthTask(final String taskListReferenceName, final OAuthPolicy policy,
            final boolean hide) throws ManagerException {
        final TaskListManager taskListManager = TaskListManager.getInstance();
        final TaskList taskList = taskListManager.getTaskList(taskListReferenceName);
        final OAuthServer jwt = new OAuthServer();
        // The reference name is "<task list reference>-<task name>", made unique by the manager.
        // ValidationException is wrapped so callers handle only ManagerException.
        try {
            // Set the display name to the task name.
            jwt.setDisplayName(jwt.getTaskName());
            // Set the unique reference name.
            jwt.setReferenceName(taskListManager.uniqueTaskName(taskListReferenceName + "-"
                    + jwt.getDisplayName()));
        } catch (final ValidationException e) {
            throw new ManagerException(e.getMessage(), e);
        }
        jwt.setOAuthPolicyName(policy.getReferenceName());
        jwt.setTaskListReferenceName(taskList.getReferenceName());
        jwt.setEnabled(true);
        jwt.setOnError(0);
        jwt.setHidden(hide);
        // The task is registered with the manager before its reference is added to the list, and
        // the list change takes effect only through modifyTaskList.
        taskListManager.addTask(jwt);

        // Now we must add the OAuth server task to the task list.
        taskList.addTaskReferenceName(jwt.getReferenceName());
        // Save the modified task list.
        taskListManager.modifyTaskList(taskList);

    }
}

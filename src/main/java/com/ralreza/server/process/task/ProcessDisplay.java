/*
 * Static helpers that resolve a processing reference through the TaskListManager singleton. The
 * ProcessType decides whether the name is looked up as a task list or as a task list group. The
 * results are a display string, a task index, or the Identity tasks found by walking a group's
 * entries. Names that do not resolve are tolerated and give a fallback text, -1 or nothing.
 */
package com.ralreza.server.process.task;

import com.ralreza.server.ManagedObject;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Describes the processing (a task list or a task list group) that a policy names, for display
 * parameters and logs, and finds what it holds.
 */
public final class ProcessDisplay {

    /**
     * Only static members, so the class is never instantiated.
     */
    private ProcessDisplay() {
    }

    /**
     * @return true if no processing is named
     */
    public static boolean isEmptyReference(String referenceName) {
        return StringUtils.isEmpty(referenceName);
    }

    /**
     * @return true if the group is missing or names no task list
     */
    public static boolean isEmpty(TaskListGroup taskListGroup) {
        // A group whose array of entries is empty counts as empty, the same as a missing group.
        return taskListGroup == null || taskListGroup.getPseudoTaskListGroup().length == 0;
    }

    /**
     * Describes the named processing by its type and display name; a name that no longer resolves
     * is described by the type and the name itself, and no processing gives "".
     */
    public static String getProcessDisplay(String processName, ProcessType processType) {
        // A blank name, a null type or NONE all give "" before any lookup is made.
        if (isEmptyReference(processName) || processType == null || processType == ProcessType.NONE) {
            return "";
        }
        ManagedObject process = find(processName, processType);
        if (process == null) {
            // A stale reference is still shown, built from the type's class and the raw name.
            return ManagedObjectUtil.describeClassAs(processType.getProcessTypeClass(), processName);
        }
        return ManagedObjectUtil.describe(process);
    }

    /**
     * Puts the description of the named processing into the display parameters under the label.
     */
    public static void addProcessEntry(String label, String processName, ProcessType processType,
            Map<String, String> map) {
        map.put(label, getProcessDisplay(processName, processType));
    }

    /**
     * @return the position of the task in its task list, which the task's link carries, or -1
     */
    public static int idFor(String taskListReferenceName, String taskReferenceName) {
        // A null list name is caught here, before the manager is asked. An unknown name comes back
        // from the manager as null.
        TaskList taskList = taskListReferenceName == null ? null
                : TaskListManager.getInstance().getTaskList(taskListReferenceName);
        if (taskList == null) {
            return -1;
        }
        // Arrays.asList wraps the array, and indexOf gives -1 when the task is not in the list.
        // For example, names [a, b, c] and task "c" give 2.
        return Arrays.asList(taskList.getTaskReferenceNames()).indexOf(taskReferenceName);
    }

    /**
     * @return the Identity tasks of the named task list, or of every task list of the named group
     *         including nested ones, in order
     */
    public static List<Identity> findIdentityTasks(String processName, ProcessType processType) {
        List<Identity> identities = new ArrayList<>();
        if (isEmptyReference(processName) || processType == null || processType == ProcessType.NONE) {
            return identities;
        }
        TaskListManager manager = TaskListManager.getInstance();
        // Every type other than TASK_LIST and NONE is looked up as a group.
        if (processType == ProcessType.TASK_LIST) {
            addIdentityTasks(manager, processName, identities);
        } else {
            TaskListGroup group = manager.getTaskListGroup(processName);
            if (group != null) {
                addIdentityTasks(manager, Arrays.asList(group.getPseudoTaskListGroup()), identities);
            }
        }
        return identities;
    }

    /**
     * Walks the entries depth first. Each entry's own task list comes before its nested entries,
     * so A with nested B and C gives A's tasks, then B's, then C's.
     */
    private static void addIdentityTasks(TaskListManager manager, List<PseudoTaskListGroup> groups,
            List<Identity> identities) {
        for (PseudoTaskListGroup group : groups) {
            addIdentityTasks(manager, group.getTaskListReferenceName(), identities);
            addIdentityTasks(manager, group.getTaskListReferenceNames(), identities);
        }
    }

    /**
     * An unknown list name adds nothing. A task name that does not resolve gives null, and null
     * instanceof Identity is false, so it is skipped.
     */
    private static void addIdentityTasks(TaskListManager manager, String taskListName, List<Identity> identities) {
        TaskList taskList = manager.getTaskList(taskListName);
        if (taskList != null) {
            for (String taskName : taskList.getTaskReferenceNames()) {
                AbstractTask task = manager.getTask(taskName);
                if (task instanceof Identity) {
                    identities.add((Identity) task);
                }
            }
        }
    }

    private static ManagedObject find(String processName, ProcessType processType) {
        TaskListManager manager = TaskListManager.getInstance();
        // Uses the same rule as findIdentityTasks: TASK_LIST means a task list, and anything else
        // means a group.
        if (processType == ProcessType.TASK_LIST) {
            return manager.getTaskList(processName);
        }
        return manager.getTaskListGroup(processName);
    }
}

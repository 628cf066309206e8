/*
 * A tree node for a task list group. Each node names one task list and holds a list of child
 * nodes, with a flag that says whether every matching child runs or only the first. The setter and
 * the constructor keep the child list non-null. contains searches a node and everything under it.
 */
package com.ralreza.server.process.task;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of a task list group: a task list by reference name, with the entries nested under
 * it, which are tried after it has matched and run.
 */
public class PseudoTaskListGroup {
    private boolean _processAll;
    private String _taskListReferenceName;
    /**
     * Despite its name, this field holds the child entries, not names. The setter keeps it
     * non-null.
     */
    private List<PseudoTaskListGroup> _taskListReferenceNames = new ArrayList<>();

    public PseudoTaskListGroup() {
    }

    /**
     * @param processAll whether every matching nested entry runs, or only the first
     * @param taskListReferenceName the task list of this entry
     * @param taskListReferenceNames the nested entries
     */
    public PseudoTaskListGroup(boolean processAll, String taskListReferenceName,
            List<PseudoTaskListGroup> taskListReferenceNames) {
        _processAll = processAll;
        _taskListReferenceName = taskListReferenceName;
        // Goes through the setter, so a null list becomes an empty one here too.
        setTaskListReferenceNames(taskListReferenceNames);
    }

    public boolean isProcessAll() {
        return _processAll;
    }

    public void setProcessAll(boolean processAll) {
        _processAll = processAll;
    }

    public String getTaskListReferenceName() {
        return _taskListReferenceName;
    }

    public void setTaskListReferenceName(String taskListReferenceName) {
        _taskListReferenceName = taskListReferenceName;
    }

    /**
     * @return the nested entries, never null
     */
    public List<PseudoTaskListGroup> getTaskListReferenceNames() {
        return _taskListReferenceNames;
    }

    public void setTaskListReferenceNames(List<PseudoTaskListGroup> taskListReferenceNames) {
        // A non-null list is stored as given, not copied, so later changes by the caller show up
        // in this entry.
        _taskListReferenceNames = taskListReferenceNames == null ? new ArrayList<>() : taskListReferenceNames;
    }

    /**
     * @return true if this entry or one nested under it names the task list
     */
    boolean contains(String taskListReferenceName) {
        // The argument must not be null, or equals throws. Calling equals on the argument means a
        // null own name simply does not match.
        if (taskListReferenceName.equals(_taskListReferenceName)) {
            return true;
        }
        // Searches the children depth first. For A with child B, and C under B, contains("C") is
        // true through B.
        for (PseudoTaskListGroup child : _taskListReferenceNames) {
            if (child.contains(taskListReferenceName)) {
                return true;
            }
        }
        return false;
    }
}

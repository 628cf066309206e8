/*
 * Holds an ordered set of task list entries, the processAll flag and a kind, USER or SYSTEM.
 * Entries are PseudoTaskListGroup objects kept in an array that never becomes null and that grows
 * by copying. containsTaskList asks each entry in turn. clone copies the array but shares the
 * entries themselves.
 */
package com.ralreza.server.process.task;

import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.AbstractManagedObject;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A group of task lists tried in order on a document. Without processAll only the first task list
 * that matches runs; with it every matching one does.
 */
@TaskLink(url = TaskListGroup.LINK_URL)
@ListLink(url = TaskListGroup.LIST_LINK_URL)
@ObjectType(displayKey = "TASK_LIST_GROUP")
public class TaskListGroup extends AbstractManagedObject {
    public static final String LINK_URL = "/showTaskListGroup.do?referenceName=%s";
    public static final String LIST_LINK_URL = "/showTaskListGroups.do";

    /**
     * Kind of group: made by a user, or one of the system request and response groups.
     */
    public enum Type {
        USER,
        SYSTEM
    }

    private PseudoTaskListGroup[] _pseudoTaskListGroup = new PseudoTaskListGroup[0];
    private boolean _processAll;
    /**
     * Defaults to USER; only SYSTEM makes isSystemType true.
     */
    private Type _type = Type.USER;

    /**
     * Makes top-level entries, without nested entries, for the task lists named.
     */
    public static PseudoTaskListGroup[] convertToPseudoTaskListGroup(String[] taskListReferenceNames) {
        // One entry is made for each name, in the same order; a null array fails when its length
        // is read.
        PseudoTaskListGroup[] groups = new PseudoTaskListGroup[taskListReferenceNames.length];
        for (int i = 0; i < taskListReferenceNames.length; i++) {
            // Built with false and an empty list, the same form that addTaskListReferenceName
            // uses.
            groups[i] = new PseudoTaskListGroup(false, taskListReferenceNames[i], new ArrayList<>());
        }
        return groups;
    }

    public PseudoTaskListGroup[] getPseudoTaskListGroup() {
        return _pseudoTaskListGroup;
    }

    public void setPseudoTaskListGroup(PseudoTaskListGroup[] pseudoTaskListGroup) {
        // A non-null array is stored as given; null is turned into an empty array.
        _pseudoTaskListGroup = pseudoTaskListGroup == null ? new PseudoTaskListGroup[0] : pseudoTaskListGroup;
    }

    /**
     * Appends a task list as a top-level entry.
     */
    public void addTaskListReferenceName(String taskListReferenceName) {
        // Duplicates are not checked; the new entry goes at the end, after the existing ones.
        PseudoTaskListGroup[] groups = Arrays.copyOf(_pseudoTaskListGroup, _pseudoTaskListGroup.length + 1);
        groups[_pseudoTaskListGroup.length] = new PseudoTaskListGroup(false, taskListReferenceName, new ArrayList<>());
        _pseudoTaskListGroup = groups;
    }

    /**
     * @return true if the task list is named anywhere in the group, nested entries included
     */
    public boolean containsTaskList(String taskListReferenceName) {
        for (PseudoTaskListGroup group : _pseudoTaskListGroup) {
            // The entry's own contains method decides whether nested entries match; the loop stops
            // at the first hit.
            if (group.contains(taskListReferenceName)) {
                return true;
            }
        }
        // An empty group always gives false.
        return false;
    }

    public boolean isProcessAll() {
        return _processAll;
    }

    public void setProcessAll(boolean processAll) {
        _processAll = processAll;
    }

    public Type getType() {
        return _type;
    }

    public void setType(Type type) {
        // Null is accepted here, and isSystemType then returns false.
        _type = type;
    }

    public boolean isSystemType() {
        return _type == Type.SYSTEM;
    }

    @Override
    public TaskListGroup clone() {
        TaskListGroup clone = (TaskListGroup) super.clone();
        // The array is new, but the clone and the original share the same entry objects.
        clone._pseudoTaskListGroup = _pseudoTaskListGroup.clone();
        return clone;
    }
}

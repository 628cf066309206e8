/*
 * Holds a named, ordered list of tasks in two forms. The stored form is an array of task reference
 * names that is edited by copying: every add or remove builds a new array. The run form is a list
 * of task objects appended through addTask. clone copies both containers, so adding to or removing
 * from a copy does not change the original.
 */
package com.ralreza.server.process.task;

import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.AbstractManagedObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An ordered list of tasks run on a document. The stored list names its tasks by reference name;
 * a list built for a run also holds the task objects themselves, in order.
 */
@TaskLink(url = TaskList.LINK_URL)
@ListLink(url = TaskList.LIST_LINK_URL)
public class TaskList extends AbstractManagedObject {
    public static final String LINK_URL = "/showTaskList.do?referenceName=%s";
    public static final String LIST_LINK_URL = "/showTaskLists.do";

    /**
     * Starts as an empty array and never becomes null, because the setter turns null into an empty
     * array.
     */
    private String[] _taskReferenceNames = new String[0];
    /**
     * The task objects of a run; not stored, since it has no setter.
     */
    private List<AbstractTask> _tasks;
    private String _sampleDocument;
    private boolean _asynchronous;
    private boolean _enabled;

    public TaskList() {
        // The default constructor gives the run form an empty list, ready for addTask.
        _tasks = new ArrayList<>();
    }

    /**
     * @param initialCapacity expected number of tasks
     */
    public TaskList(int initialCapacity) {
        _tasks = new ArrayList<>(initialCapacity);
    }

    /**
     * Appends a task object to the tasks of a run.
     */
    public void addTask(AbstractTask task) {
        _tasks.add(task);
    }

    /**
     * @return the task objects of a run, in order; empty for a stored list
     */
    public List<AbstractTask> getTasks() {
        // Returns the live list, so changes made by the caller affect this task list.
        return _tasks;
    }

    public String[] getTaskReferenceNames() {
        return _taskReferenceNames;
    }

    public void setTaskReferenceNames(String[] taskReferenceNames) {
        // A non-null array is stored as given, so later changes by the caller show through.
        _taskReferenceNames = taskReferenceNames == null ? new String[0] : taskReferenceNames;
    }

    /**
     * Appends a task name to the list.
     */
    public void addTaskReferenceName(String taskReferenceName) {
        // Duplicates are not checked. Example: ["a","b"] plus "c" gives ["a","b","c"].
        String[] names = Arrays.copyOf(_taskReferenceNames, _taskReferenceNames.length + 1);
        names[_taskReferenceNames.length] = taskReferenceName;
        _taskReferenceNames = names;
    }

    /**
     * Inserts a task name at a position of the list; the names from that position on move up by
     * one.
     *
     * @throws IndexOutOfBoundsException if the position is below 0 or past the end of the list
     */
    public void addTaskReferenceName(String taskReferenceName, int index) {
        List<String> names = new ArrayList<>(Arrays.asList(_taskReferenceNames));
        // Example: ["a","b"] with "x" at index 1 gives ["a","x","b"]; an index equal to the length
        // appends.
        names.add(index, taskReferenceName);
        _taskReferenceNames = names.toArray(new String[0]);
    }

    /**
     * Removes every occurrence of a task name from the list.
     */
    public void removeTaskReferenceName(String taskReferenceName) {
        // Every equal name is removed: ["a","b","a"] minus "a" gives ["b"]. A name that is not
        // present leaves the contents unchanged.
        _taskReferenceNames = Arrays.stream(_taskReferenceNames).filter(name -> !name.equals(taskReferenceName))
                .toArray(String[]::new);
    }

    public String getSampleDocument() {
        return _sampleDocument;
    }

    public void setSampleDocument(String sampleDocument) {
        _sampleDocument = sampleDocument;
    }

    public boolean isAsynchronous() {
        return _asynchronous;
    }

    public void setAsynchronous(boolean asynchronous) {
        _asynchronous = asynchronous;
    }

    public boolean isEnabled() {
        return _enabled;
    }

    public void setEnabled(boolean enabled) {
        _enabled = enabled;
    }

    @Override
    public TaskList clone() {
        TaskList clone = (TaskList) super.clone();
        clone._taskReferenceNames = _taskReferenceNames.clone();
        // The list is new, but the task objects in it are shared with the original.
        clone._tasks = new ArrayList<>(_tasks);
        return clone;
    }
}

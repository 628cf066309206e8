/*
 * Builds, for one request, a flat list of rows describing the task lists referenced by a task list
 * group and by its nested references. setupRender reads the referenceName request parameter and
 * walks each top-level pseudo group depth-first through createChildEntries. createEntry turns each
 * node into an Entry with a numeric id, its parent's id and a count of its descendants. The
 * entries, entry and taskListGroupName properties are what the page template reads.
 */
package com.ralreza.web.tapestry.pages.taskLists;

import com.ralreza.server.process.task.PseudoTaskListGroup;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.process.task.TaskListGroup;
import com.ralreza.server.process.task.TaskListManager;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.tapestry5.annotations.ContentType;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.ioc.annotations.Inject;
import org.json.JSONObject;

/**
 * Display the names of Task Lists by a Task List Group name
 * 
 */
@ContentType("text/xml")
public class TaskListReferenceNames {
	
    @Inject
    private HttpServletRequest _request;

    @Property
    private List<Entry> entries;

    @Property
    private Entry entry;

    @Property
    private String taskListGroupName;

    void setupRender() {
        // A fresh list is made on each render, so a missing parameter or an unknown group leaves
        // it empty rather than holding rows from an earlier render.
        entries = new ArrayList<Entry>();
		this.taskListGroupName = _request.getParameter("referenceName");
		if (taskListGroupName == null) return;
        TaskListManager tlm = TaskListManager.getInstance();
		TaskListGroup tlg = tlm.getTaskListGroup(taskListGroupName);
		if (tlg == null) return;
		PseudoTaskListGroup[] pTaskListGroups = tlg.getPseudoTaskListGroup();
		// Ids start at 1 and run in depth-first order, and each top-level group starts one past
		// the last id its predecessor's subtree used. Example: a group with children A (which has
		// one child) and B gets 1, A gets 2, A's child 3, B 4, and the next group 5.
		int index = 1;
		for (PseudoTaskListGroup pg : pTaskListGroups) {
			// Top-level rows get an empty parent id.
			createEntry(tlm, pg, index, "");
			int newIndex = createChildEntries(tlm, index, index, pg);
			index = newIndex + 1;
		}
    }

	/**
	 * Returns the last id assigned within the subtree of pTaskListGroup, or startIndex when it has
	 * no children. Each child takes the next id and records parentIndex as its parent. Numbering
	 * for that child's own subtree continues from the child's id.
	 */
	private int createChildEntries(TaskListManager tlm, int parentIndex, int startIndex, PseudoTaskListGroup pTaskListGroup) {
		int index = startIndex;
		List<PseudoTaskListGroup> children = pTaskListGroup.getTaskListReferenceNames();
		if (children != null && children.size() > 0) {
			for (PseudoTaskListGroup child : children) {
				index++;
				createEntry(tlm, child, index, Integer.toString(parentIndex));
				int newIndex = createChildEntries(tlm, index, index, child);
				index = newIndex;
			}
		}
		return index;
	}

	/**
	 * Skips a node whose referenced task list is not found, but the caller has already used its
	 * index, so ids can skip numbers.
	 */
	private void createEntry(TaskListManager tlm, PseudoTaskListGroup pTaskList, int index, String parent) {
		TaskList taskList = tlm.getTaskList(pTaskList.getTaskListReferenceName());
		if (taskList == null) {
			return;
		}
        // The task list's display parameters are serialized to JSON text to become the row's
        // value.
        JSONObject parameterMap = new JSONObject(taskList.getDisplayParameterMap());
		Entry entry = new Entry(index, parent, pTaskList.isProcessAll(), taskList, parameterMap.toString(), getCount(pTaskList, 0));
		entries.add(entry);
	}

	/**
	 * Adds the number of all descendants of pTaskList to count, recursively. Example: starting
	 * from 0, a node with two children, one of which has a single child, gives 2 + 1 = 3.
	 */
	public int getCount(PseudoTaskListGroup pTaskList, int count) {
		List<PseudoTaskListGroup> children = pTaskList.getTaskListReferenceNames();
		int total = count;
		if (children != null) {
			total += children.size();
			for (PseudoTaskListGroup child : children) {
				total = getCount(child, total);
			}
		}
		return total;
	}
	
	/**
	 * One output row; ids are kept as strings, and parentId is empty for top-level rows.
	 */
	public class Entry {

	    private final String _id;

		private final String _parentId;

		private final String _value;

		private final boolean _processAll;

		private final TaskList _taskList;

		private final int _count;

		public Entry(int rowid, String parentid, boolean processAll, TaskList taskList, String json, int count) {
			super();
			_id = Integer.toString(rowid);
			_parentId = parentid;
			_value = json;
			_taskList = taskList;
			_processAll = processAll;
			_count = count;
		}

		public String getId() {
			return _id;
		}

		public String getParentId() {
			return _parentId;
		}

		public TaskList getTaskList() {
			return _taskList;
		}

		public boolean isProcessAll() {
			return _processAll;
		}

		public String getValue() {
			return _value;
		}

		public int getCount() {
			return _count;
		}
		
	}

}

/*
 * Holds the task lists of a WSDL policy for display. There are four lists, for request, response,
 * post-request and post-response, plus a map from a string key to that node's own lists. Each
 * TaskList is a row that exposes only getters and takes all its values in its constructor. The
 * project node and the expand state complete what the page needs to draw and fold its rows.
 */
package com.ralreza.web.forms;

import com.ralreza.web.uiobjects.UiFSWsdlProjectNode;

import java.util.List;
import java.util.Map;

public class WsdlTaskListsForm extends BaseListForm implements ExpandableForm {
	private static final long serialVersionUID = 1L;

	private Integer _wsdlPolicyID;
	private List<TaskList> _postRequestTaskLists;
	private List<TaskList> _postResponseTaskLists;
	private List<TaskList> _requestTaskLists;
	private List<TaskList> _responseTaskLists;
	/**
	 * Keyed by a string per message node. A node with no entry gives null from get, not an empty
	 * list.
	 */
	private Map<String,List<TaskList>> _uiMessageNodeToTaskListsMap;

	public Integer getWsdlPolicyID() {
		return _wsdlPolicyID;
	}

	public void setWsdlPolicyID(Integer wsdlPolicyID) {
		_wsdlPolicyID = wsdlPolicyID;
	}

	public List<TaskList> getPostRequestTaskLists() {
		return _postRequestTaskLists;
	}

	public void setPostRequestTaskLists(List<TaskList> postRequestTaskLists) {
		_postRequestTaskLists = postRequestTaskLists;
	}

	public List<TaskList> getPostResponseTaskLists() {
		return _postResponseTaskLists;
	}

	public void setPostResponseTaskLists(List<TaskList> postResponseTaskLists) {
		_postResponseTaskLists = postResponseTaskLists;
	}

	public List<TaskList> getRequestTaskLists() {
		return _requestTaskLists;
	}

	public void setRequestTaskLists(List<TaskList> requestTaskLists) {
		_requestTaskLists = requestTaskLists;
	}

	public List<TaskList> getResponseTaskLists() {
		return _responseTaskLists;
	}

	public void setResponseTaskLists(List<TaskList> responseTaskLists) {
		_responseTaskLists = responseTaskLists;
	}

	public Map<String,List<TaskList>> getUiMessageNodeToTaskListsMap() {
		return _uiMessageNodeToTaskListsMap;
	}

	public void setUiMessageNodeToTaskListsMap(Map<String,List<TaskList>> uiMessageNodeToTaskListsMap) {
		_uiMessageNodeToTaskListsMap = uiMessageNodeToTaskListsMap;
	}

	/**
	 * The constructor sets every field and there are no setters, so a TaskList keeps the values it
	 * was built with. Only the contents of its tasks list can still change, through that list's
	 * reference.
	 */
	public static class TaskList {
		private int _index;
		private String _referenceName;
		private int _level;
		private String _displayName;
		private String _description;
		private boolean _enabled;
		private List<TaskListsForm.Task> _tasks;

		/**
		 * Stores the tasks list as given, without copying it, so the caller and this row share the
		 * same list.
		 */
		public TaskList(int index, String referenceName, int level, String displayName, String description, boolean enabled, List<TaskListsForm.Task> tasks) {
			_index = index;
			_referenceName = referenceName;
			_level = level;
			_displayName = displayName;
			_description = description;
			_enabled = enabled;
			_tasks = tasks;
		}


		public int getIndex() {
			return _index;
		}

		public String getReferenceName() {
			return _referenceName;
		}

		public int getLevel() {
			return _level;
		}

		public String getDisplayName() {
			return _displayName;
		}

		public String getDescription() {
			return _description;
		}

		public boolean isEnabled() {
			return _enabled;
		}

		public List<TaskListsForm.Task> getTasks() {
			return _tasks;
		}
	}

	private UiFSWsdlProjectNode _uiFSWsdlProjectNode;

	public UiFSWsdlProjectNode getUiFSWsdlProjectNode() {
		return _uiFSWsdlProjectNode;
	}

	public void setUiFSWsdlProjectNode(UiFSWsdlProjectNode uiFSWsdlProjectNode) {
		_uiFSWsdlProjectNode = uiFSWsdlProjectNode;
	}

	/**
	 * _expandedRowIds takes one element per posted row id. This class defines no reset, so both
	 * fields keep whatever BaseListForm's reset leaves them with.
	 */
	private boolean _showExpanded;
	private String[] _expandedRowIds;

	public boolean isShowExpanded() {
		return _showExpanded;
	}

	public void setShowExpanded(boolean showExpanded) {
		_showExpanded = showExpanded;
	}

	public String[] getExpandedRowIds() {
		return _expandedRowIds;
	}

	public void setExpandedRowIds(String[] expandedRowIds) {
		_expandedRowIds = expandedRowIds;
	}
}

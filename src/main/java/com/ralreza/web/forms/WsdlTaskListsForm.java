package com.ralreza.web.forms;

import java.util.List;

public class WsdlTaskListsForm extends BaseListForm<Object> {
	private static final long serialVersionUID = 1L;

	private Integer _wsdlPolicyID;
	private List<TaskList> _postRequestTaskLists;
	private List<TaskList> _postResponseTaskLists;
	private List<TaskList> _requestTaskLists;
	private List<TaskList> _responseTaskLists;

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

	public static class TaskList {
	}
}

/*
 * Form bean choosing the request and response processing of an XML policy: a process name and a
 * process type for each direction, the policy id, a send-to-remote flag and a dropdown of task
 * list groups held as string pairs.
 */
package com.ralreza.web.forms;

import com.ralreza.util.Pair;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class XmlTaskListsForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _requestProcess;
	private String _requestProcessType;
	private String _responseProcess;
	private String _responseProcessType;
	private Integer _xmlPolicyID;
	private boolean _sendToRemote;

	public String getRequestProcess() {
		return _requestProcess;
	}

	public void setRequestProcess(String requestProcess) {
		_requestProcess = requestProcess;
	}

	public String getRequestProcessType() {
		return _requestProcessType;
	}

	public void setRequestProcessType(String requestProcessType) {
		_requestProcessType = requestProcessType;
	}

	public String getResponseProcess() {
		return _responseProcess;
	}

	public void setResponseProcess(String responseProcess) {
		_responseProcess = responseProcess;
	}

	public String getResponseProcessType() {
		return _responseProcessType;
	}

	public void setResponseProcessType(String responseProcessType) {
		_responseProcessType = responseProcessType;
	}

	public Integer getXmlPolicyID() {
		return _xmlPolicyID;
	}

	public void setXmlPolicyID(Integer xmlPolicyID) {
		_xmlPolicyID = xmlPolicyID;
	}

	public boolean isSendToRemote() {
		return _sendToRemote;
	}

	public void setSendToRemote(boolean sendToRemote) {
		_sendToRemote = sendToRemote;
	}

	/**
	 * Each entry is a Pair of two Strings; which element serves as label and which as value is set
	 * by the code that fills and reads the list.
	 */
	private List<Pair<String,String>> _taskListGroupDropdown;

	public List<Pair<String,String>> getTaskListGroupDropdown() {
		return _taskListGroupDropdown;
	}

	public void setTaskListGroupDropdown(List<Pair<String,String>> taskListGroupDropdown) {
		_taskListGroupDropdown = taskListGroupDropdown;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Only the flag is cleared; the process fields and the dropdown keep old values, and the
		// base reset is not called.
		_sendToRemote = false;
	}
}

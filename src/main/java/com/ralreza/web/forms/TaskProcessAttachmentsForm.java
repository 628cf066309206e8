/*
 * Holds the process-attachments task's settings as bound text fields and two flags for converting
 * and filtering attachments. No field is checked or derived here, and values pass from the request
 * to the reader of the form as typed. Only the two flags are cleared before binding, so a text
 * field that a request leaves out keeps its earlier value.
 */
package com.ralreza.web.forms;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class TaskProcessAttachmentsForm extends TaskForm {
	private static final long serialVersionUID = 1L;

	/**
	 * The comparator, header name and header value are three separate strings; nothing here joins
	 * them into one condition or checks that they are set together.
	 */
	private String _comparator;
	private String _headerName;
	private String _headerValue;
	/**
	 * The operation and target are free text, and no set of allowed values is enforced in this
	 * form.
	 */
	private String _operation;
	private String _processHeaderName;
	private String _target;
	private String _userAttribute;
	/**
	 * Both flags start false and are set to false again before each bind, so each is true only
	 * when the box was ticked in the current request.
	 */
	private boolean _convertAttachments;
	private boolean _filterAttachments;

	public String getComparator() {
		return _comparator;
	}

	public void setComparator(String comparator) {
		_comparator = comparator;
	}

	public String getHeaderName() {
		return _headerName;
	}

	public void setHeaderName(String headerName) {
		_headerName = headerName;
	}

	public String getHeaderValue() {
		return _headerValue;
	}

	public void setHeaderValue(String headerValue) {
		_headerValue = headerValue;
	}

	public String getOperation() {
		return _operation;
	}

	public void setOperation(String operation) {
		_operation = operation;
	}

	public String getProcessHeaderName() {
		return _processHeaderName;
	}

	public void setProcessHeaderName(String processHeaderName) {
		_processHeaderName = processHeaderName;
	}

	public String getTarget() {
		return _target;
	}

	public void setTarget(String target) {
		_target = target;
	}

	public String getUserAttribute() {
		return _userAttribute;
	}

	public void setUserAttribute(String userAttribute) {
		_userAttribute = userAttribute;
	}

	public boolean isConvertAttachments() {
		return _convertAttachments;
	}

	public void setConvertAttachments(boolean convertAttachments) {
		_convertAttachments = convertAttachments;
	}

	public boolean isFilterAttachments() {
		return _filterAttachments;
	}

	public void setFilterAttachments(boolean filterAttachments) {
		_filterAttachments = filterAttachments;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		_convertAttachments = false;
		_filterAttachments = false;
	}
}

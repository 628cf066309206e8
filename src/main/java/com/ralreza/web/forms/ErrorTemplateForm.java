/*
 * Holds an error template's editable settings for one page round trip: text fields for its name,
 * earlier name, content type, formats, HTTP error code and processing choice, four flags, and a
 * list of string pairs the page offers as task list groups. Nothing is validated or converted
 * here; values pass through the accessors as given. reset clears the four flags before each submit
 * is bound.
 */
package com.ralreza.web.forms;

import com.ralreza.util.Pair;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class ErrorTemplateForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _contentType;
	private String _defaultFormat;
	/**
	 * Kept as text, so whatever was typed, blank or non-numeric included, is stored unchanged; the
	 * form does no parsing.
	 */
	private String _httpErrorCode;
	private String _name;
	/**
	 * Held beside _name so that, after a rename, the submit still carries the name the template
	 * had before.
	 */
	private String _oldName;
	private String _process;
	private String _processType;
	private String _soapFaultDetailFormat;
	private String _soapHeaderFaultDetailFormat;
	private boolean _suppressFaultHandling;
	private boolean _useRequestFilter;
	private boolean _jsonTemplate;
	/**
	 * Cleared by reset like the checkboxes, so a page editing a new template must post this value
	 * on every submit or it reads false.
	 */
	private boolean _newTemplate;

	public String getContentType() {
		return _contentType;
	}

	public void setContentType(String contentType) {
		_contentType = contentType;
	}

	public String getDefaultFormat() {
		return _defaultFormat;
	}

	public void setDefaultFormat(String defaultFormat) {
		_defaultFormat = defaultFormat;
	}

	public String getHttpErrorCode() {
		return _httpErrorCode;
	}

	public void setHttpErrorCode(String httpErrorCode) {
		_httpErrorCode = httpErrorCode;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getOldName() {
		return _oldName;
	}

	public void setOldName(String oldName) {
		_oldName = oldName;
	}

	public String getProcess() {
		return _process;
	}

	public void setProcess(String process) {
		_process = process;
	}

	public String getProcessType() {
		return _processType;
	}

	public void setProcessType(String processType) {
		_processType = processType;
	}

	public String getSoapFaultDetailFormat() {
		return _soapFaultDetailFormat;
	}

	public void setSoapFaultDetailFormat(String soapFaultDetailFormat) {
		_soapFaultDetailFormat = soapFaultDetailFormat;
	}

	public String getSoapHeaderFaultDetailFormat() {
		return _soapHeaderFaultDetailFormat;
	}

	public void setSoapHeaderFaultDetailFormat(String soapHeaderFaultDetailFormat) {
		_soapHeaderFaultDetailFormat = soapHeaderFaultDetailFormat;
	}

	public boolean isSuppressFaultHandling() {
		return _suppressFaultHandling;
	}

	public void setSuppressFaultHandling(boolean suppressFaultHandling) {
		_suppressFaultHandling = suppressFaultHandling;
	}

	public boolean isUseRequestFilter() {
		return _useRequestFilter;
	}

	public void setUseRequestFilter(boolean useRequestFilter) {
		_useRequestFilter = useRequestFilter;
	}

	public boolean isJsonTemplate() {
		return _jsonTemplate;
	}

	public void setJsonTemplate(boolean jsonTemplate) {
		_jsonTemplate = jsonTemplate;
	}

	public boolean isNewTemplate() {
		return _newTemplate;
	}

	public void setNewTemplate(boolean newTemplate) {
		_newTemplate = newTemplate;
	}

	/**
	 * Not touched by reset, so it keeps whatever list was last set on this instance.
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
		_suppressFaultHandling = false;
		_useRequestFilter = false;
		_jsonTemplate = false;
		_newTemplate = false;
	}
}

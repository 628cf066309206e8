/*
 * Holds one value filter of the Convert XML Node task as the page posts it: its position, its type
 * and name, whether it is new and whether it is enabled. Only the two flags are cleared by reset,
 * and the other fields keep what was last bound.
 */
package com.ralreza.web.forms;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * One value filter of a Convert XML Node task: the value (a header, parameter or attribute by
 * name) whose content the task converts.
 */
public class TaskConvertValueFilterForm extends TaskForm {
	private static final long serialVersionUID = 1L;

	/**
	 * Not cleared by reset, so a request without it keeps the previous value, which is 0 on a
	 * fresh form.
	 */
	private int _filterIndex;
	private String _filterType;
	private String _headerName;
	private boolean _newFilter;
	private boolean _enabled;

	public int getFilterIndex() {
		return _filterIndex;
	}

	public void setFilterIndex(int filterIndex) {
		_filterIndex = filterIndex;
	}

	public String getFilterType() {
		return _filterType;
	}

	public void setFilterType(String filterType) {
		_filterType = filterType;
	}

	public String getHeaderName() {
		return _headerName;
	}

	public void setHeaderName(String headerName) {
		_headerName = headerName;
	}

	public boolean isNewFilter() {
		return _newFilter;
	}

	public void setNewFilter(boolean newFilter) {
		_newFilter = newFilter;
	}

	public boolean isEnabled() {
		return _enabled;
	}

	public void setEnabled(boolean enabled) {
		_enabled = enabled;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		_newFilter = false;
		_enabled = false;
	}
}

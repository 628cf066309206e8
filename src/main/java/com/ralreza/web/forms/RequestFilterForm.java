/*
 * Carries one request filter's settings between the admin page and its action as a Struts form
 * bean. It holds text fields, two int fields, two multi-select arrays and three checkbox flags.
 * Struts calls reset before it binds each request, and the checkbox flags are the only fields
 * reset touches.
 */
package com.ralreza.web.forms;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class RequestFilterForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _clientContentEncoding;
	private String _contentEncoding;
	private String _description;
	private String _expression;
	private String _filterName;
	/**
	 * _format and _index are ints, so Struts converts their request strings to numbers when
	 * binding. RequestFilterPolicyForm.RequestFilter keeps its format as a string instead.
	 */
	private int _format;
	private int _index;
	private String _name;
	private String _parameter;
	/**
	 * Bound from multi-value request parameters, with one element per selected option. The getters
	 * return the array itself, so a caller that changes an element changes the form's state.
	 */
	private String[] _selectedContentTypes;
	private String[] _selectedMethods;
	private boolean _automatic;
	private boolean _mapToAttributes;
	/**
	 * Like the other two flags, _newFilter is true after binding only when the page submits it.
	 */
	private boolean _newFilter;

	public String getClientContentEncoding() {
		return _clientContentEncoding;
	}

	public void setClientContentEncoding(String clientContentEncoding) {
		_clientContentEncoding = clientContentEncoding;
	}

	public String getContentEncoding() {
		return _contentEncoding;
	}

	public void setContentEncoding(String contentEncoding) {
		_contentEncoding = contentEncoding;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String description) {
		_description = description;
	}

	public String getExpression() {
		return _expression;
	}

	public void setExpression(String expression) {
		_expression = expression;
	}

	public String getFilterName() {
		return _filterName;
	}

	public void setFilterName(String filterName) {
		_filterName = filterName;
	}

	public int getFormat() {
		return _format;
	}

	public void setFormat(int format) {
		_format = format;
	}

	public int getIndex() {
		return _index;
	}

	public void setIndex(int index) {
		_index = index;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getParameter() {
		return _parameter;
	}

	public void setParameter(String parameter) {
		_parameter = parameter;
	}

	public String[] getSelectedContentTypes() {
		return _selectedContentTypes;
	}

	public void setSelectedContentTypes(String[] selectedContentTypes) {
		_selectedContentTypes = selectedContentTypes;
	}

	public String[] getSelectedMethods() {
		return _selectedMethods;
	}

	public void setSelectedMethods(String[] selectedMethods) {
		_selectedMethods = selectedMethods;
	}

	public boolean isAutomatic() {
		return _automatic;
	}

	public void setAutomatic(boolean automatic) {
		_automatic = automatic;
	}

	public boolean isMapToAttributes() {
		return _mapToAttributes;
	}

	public void setMapToAttributes(boolean mapToAttributes) {
		_mapToAttributes = mapToAttributes;
	}

	public boolean isNewFilter() {
		return _newFilter;
	}

	public void setNewFilter(boolean newFilter) {
		_newFilter = newFilter;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		_automatic = false;
		_mapToAttributes = false;
		_newFilter = false;
	}
}

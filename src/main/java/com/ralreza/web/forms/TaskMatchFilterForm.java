/*
 * Edit state for one header filter of the match task: its index in the filter list, type, header
 * name, policy name, two flags, and the policy names offered for choice. The map of filter types
 * is taken from TaskIdentifyFilterForm, so both tasks offer the same names mapped to ValueType.
 * Only the two flags are cleared before each bind, and the other fields keep their last values.
 */
package com.ralreza.web.forms;

import com.ralreza.server.process.task.IdentifyHeaderCondition.ValueType;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class TaskMatchFilterForm extends TaskForm {
	private static final long serialVersionUID = 1L;

	/**
	 * This int reads 0 until it is bound, so a request without filterIndex looks the same as one
	 * that names index 0.
	 */
	private int _filterIndex;
	private String _filterType;
	private String _headerName;
	private String _policyName;
	private boolean _newFilter;
	private boolean _required;
	/**
	 * The policy names for the page's choice; the chosen _policyName is not checked against this
	 * list.
	 */
	private List<String> _policies;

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

	/**
	 * @return the filter types by name, the same as those of the identify task's filters
	 */
	public static Map<String, ValueType> getFilterTypeMap() {
		// Delegates with no copy or filtering here, so this form always offers exactly the types
		// the identify filter form offers.
		return TaskIdentifyFilterForm.getFilterTypeMap();
	}

	public String getHeaderName() {
		return _headerName;
	}

	public void setHeaderName(String headerName) {
		_headerName = headerName;
	}

	public String getPolicyName() {
		return _policyName;
	}

	public void setPolicyName(String policyName) {
		_policyName = policyName;
	}

	public boolean isNewFilter() {
		return _newFilter;
	}

	public void setNewFilter(boolean newFilter) {
		_newFilter = newFilter;
	}

	public boolean isRequired() {
		return _required;
	}

	public void setRequired(boolean required) {
		_required = required;
	}

	public List<String> getPolicies() {
		return _policies;
	}

	public void setPolicies(List<String> policies) {
		_policies = policies;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		_newFilter = false;
		_required = false;
	}
}

package com.ralreza.web.forms;

import java.util.List;

public class TaskMatchFilterForm extends TaskForm {
	private static final long serialVersionUID = 1L;

	private String _filterIndex;
	private String _filterType;
	private String _filterTypeMap;
	private String _headerName;
	private String _policyName;
	private boolean _newFilter;
	private boolean _required;
	private List<String> _policies;

	public String getFilterIndex() {
		return _filterIndex;
	}

	public void setFilterIndex(String filterIndex) {
		_filterIndex = filterIndex;
	}

	public String getFilterType() {
		return _filterType;
	}

	public void setFilterType(String filterType) {
		_filterType = filterType;
	}

	public String getFilterTypeMap() {
		return _filterTypeMap;
	}

	public void setFilterTypeMap(String filterTypeMap) {
		_filterTypeMap = filterTypeMap;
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
}

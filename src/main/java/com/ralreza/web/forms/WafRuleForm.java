package com.ralreza.web.forms;

import java.util.List;

public class WafRuleForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _index;
	private String _parameter;
	private String _path;
	private String _referenceName;
	private String _ruleType;
	private String _ruleTypeMap;
	private String _valueType;
	private boolean _enabled;
	private boolean _newRule;
	private boolean _required;
	private List<String> _categoryDropdown;

	public String getIndex() {
		return _index;
	}

	public void setIndex(String index) {
		_index = index;
	}

	public String getParameter() {
		return _parameter;
	}

	public void setParameter(String parameter) {
		_parameter = parameter;
	}

	public String getPath() {
		return _path;
	}

	public void setPath(String path) {
		_path = path;
	}

	public String getReferenceName() {
		return _referenceName;
	}

	public void setReferenceName(String referenceName) {
		_referenceName = referenceName;
	}

	public String getRuleType() {
		return _ruleType;
	}

	public void setRuleType(String ruleType) {
		_ruleType = ruleType;
	}

	public String getRuleTypeMap() {
		return _ruleTypeMap;
	}

	public void setRuleTypeMap(String ruleTypeMap) {
		_ruleTypeMap = ruleTypeMap;
	}

	public String getValueType() {
		return _valueType;
	}

	public void setValueType(String valueType) {
		_valueType = valueType;
	}

	public boolean isEnabled() {
		return _enabled;
	}

	public void setEnabled(boolean enabled) {
		_enabled = enabled;
	}

	public boolean isNewRule() {
		return _newRule;
	}

	public void setNewRule(boolean newRule) {
		_newRule = newRule;
	}

	public boolean isRequired() {
		return _required;
	}

	public void setRequired(boolean required) {
		_required = required;
	}

	public List<String> getCategoryDropdown() {
		return _categoryDropdown;
	}

	public void setCategoryDropdown(List<String> categoryDropdown) {
		_categoryDropdown = categoryDropdown;
	}
}

/*
 * Holds one WAF rule being added or edited: its name, reference name, path, parameter, rule type
 * and value type as strings, three checkbox flags, and the category and value type dropdowns.
 * getRuleTypeMap supplies the rule types keyed by their text. reset clears the flags before Struts
 * binds a request.
 */
package com.ralreza.web.forms;

import com.ralreza.server.waf.WafRule;
import com.ralreza.util.Pair;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class WafRuleForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	/**
	 * Position of the rule. As an int it reads 0 until set, so 0 cannot be told apart from unset.
	 */
	private int _index;
	private String _parameter;
	private String _path;
	private String _referenceName;
	/**
	 * Kept as text; getRuleTypeMap maps such text back to WafRule.RuleType values.
	 */
	private String _ruleType;
	private String _valueType;
	private boolean _enabled;
	private boolean _newRule;
	private boolean _required;
	private List<String> _categoryDropdown;

	public int getIndex() {
		return _index;
	}

	public void setIndex(int index) {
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

	/**
	 * @return the rule types by name
	 */
	public static Map<String, WafRule.RuleType> getRuleTypeMap() {
		// LinkedHashMap keeps the keys in the order values() returns them, which is the enum's
		// declaration order. A new map is built on every call, so callers may change it freely.
		Map<String, WafRule.RuleType> map = new LinkedHashMap<String, WafRule.RuleType>();
		for (WafRule.RuleType type : WafRule.RuleType.values()) {
			// Keys come from toString, so if two constants had the same string, only the later one
			// would remain in the map.
			map.put(type.toString(), type);
		}
		return map;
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

	private List<Pair<String,String>> _valueTypeDropdown;

	public List<Pair<String,String>> getValueTypeDropdown() {
		return _valueTypeDropdown;
	}

	public void setValueTypeDropdown(List<Pair<String,String>> valueTypeDropdown) {
		_valueTypeDropdown = valueTypeDropdown;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// super.reset is not called, so only these three flags change before binding.
		_enabled = false;
		_newRule = false;
		_required = false;
	}

	private String _name;

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}
}

/*
 * Holds one WAF value type for editing. It carries the name, reference name, matching expression,
 * category or new category, and four checkbox flags, along with a category dropdown to choose
 * from. All fields are plain properties, and reset is the only logic.
 */
package com.ralreza.web.forms;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class WafValueTypeForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _category;
	private String _expression;
	private String _name;
	/**
	 * Held apart from _category; this class does not decide which of the two applies.
	 */
	private String _newCategory;
	private String _referenceName;
	private boolean _caseSensitive;
	private boolean _deny;
	private boolean _new;
	private List<String> _categoryDropdown;
	private boolean _readOnly;

	public String getCategory() {
		return _category;
	}

	public void setCategory(String category) {
		_category = category;
	}

	public String getExpression() {
		return _expression;
	}

	public void setExpression(String expression) {
		_expression = expression;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getNewCategory() {
		return _newCategory;
	}

	public void setNewCategory(String newCategory) {
		_newCategory = newCategory;
	}

	public String getReferenceName() {
		return _referenceName;
	}

	public void setReferenceName(String referenceName) {
		_referenceName = referenceName;
	}

	public boolean isCaseSensitive() {
		return _caseSensitive;
	}

	public void setCaseSensitive(boolean caseSensitive) {
		_caseSensitive = caseSensitive;
	}

	public boolean isDeny() {
		return _deny;
	}

	public void setDeny(boolean deny) {
		_deny = deny;
	}

	public boolean isNew() {
		return _new;
	}

	/**
	 * The parameter cannot be named new because that is a Java keyword; the bean property is still
	 * called new for binding.
	 */
	public void setNew(boolean newValue) {
		_new = newValue;
	}

	public List<String> getCategoryDropdown() {
		return _categoryDropdown;
	}

	public void setCategoryDropdown(List<String> categoryDropdown) {
		_categoryDropdown = categoryDropdown;
	}

	public boolean isReadOnly() {
		return _readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		_readOnly = readOnly;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// super.reset is not called. _readOnly is cleared along with the others, so it reads false
		// after binding unless the request carries it.
		_caseSensitive = false;
		_deny = false;
		_new = false;
		_readOnly = false;
	}
}

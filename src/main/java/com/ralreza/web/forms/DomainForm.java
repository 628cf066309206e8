/*
 * Carries one domain's edit page: a name, the submitted read-write access values, a role policy
 * choice and two flags, together with the group policies and role policy pairs the page displays.
 * The lists are set on the form before the page renders. On submit, reset clears the two flags and
 * the setters then bind the posted values.
 */
package com.ralreza.web.forms;

import com.ralreza.util.Pair;
import com.ralreza.web.uiobjects.UiGroupPolicy;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class DomainForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _name;
	/**
	 * An array, so one request parameter with several values, as from a multi-select or a checkbox
	 * list, binds in full.
	 */
	private String[] _readWriteAccess;
	private String _rolePolicy;
	private boolean _restrictMenus;
	private boolean _systemDefault;

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String[] getReadWriteAccess() {
		return _readWriteAccess;
	}

	public void setReadWriteAccess(String[] readWriteAccess) {
		_readWriteAccess = readWriteAccess;
	}

	public String getRolePolicy() {
		return _rolePolicy;
	}

	public void setRolePolicy(String rolePolicy) {
		_rolePolicy = rolePolicy;
	}

	public boolean isRestrictMenus() {
		return _restrictMenus;
	}

	public void setRestrictMenus(boolean restrictMenus) {
		_restrictMenus = restrictMenus;
	}

	public boolean isSystemDefault() {
		return _systemDefault;
	}

	public void setSystemDefault(boolean systemDefault) {
		_systemDefault = systemDefault;
	}

	private List<UiGroupPolicy> _groups;

	/**
	 * Returns the stored list itself, not a copy, so edits made through it change the form.
	 */
	public List<UiGroupPolicy> getGroups() {
		return _groups;
	}

	public void setGroups(List<UiGroupPolicy> groups) {
		_groups = groups;
	}

	private List<Pair<String,String>> _rolePolicies;

	public List<Pair<String,String>> getRolePolicies() {
		return _rolePolicies;
	}

	public void setRolePolicies(List<Pair<String,String>> rolePolicies) {
		_rolePolicies = rolePolicies;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		_restrictMenus = false;
		_systemDefault = false;
	}
}

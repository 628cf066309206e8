/*
 * Form bean of the access control list page: BaseListForm's rows plus a name, the submitted
 * execAccess values and the group rows shown on the page.
 */
package com.ralreza.web.forms;

import com.ralreza.web.uiobjects.UiGroupPolicy;

import java.util.List;

public class AclForm extends BaseListForm {
	private static final long serialVersionUID = 1L;

	/**
	 * Holds the submitted values as a string array and stays null until it is set.
	 */
	private String[] _execAccess;
	private String _name;

	public String[] getExecAccess() {
		return _execAccess;
	}

	public void setExecAccess(String[] execAccess) {
		_execAccess = execAccess;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	/**
	 * The group rows are kept as UiGroupPolicy objects, exactly as given to setGroups.
	 */
	private List<UiGroupPolicy> _groups;

	public List<UiGroupPolicy> getGroups() {
		return _groups;
	}

	public void setGroups(List<UiGroupPolicy> groups) {
		_groups = groups;
	}
}

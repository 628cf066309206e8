package com.ralreza.web.forms;

public class DomainForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _name;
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
}

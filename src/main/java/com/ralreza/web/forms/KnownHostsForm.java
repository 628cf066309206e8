package com.ralreza.web.forms;

public class KnownHostsForm extends BaseListForm {
	private static final long serialVersionUID = 1L;

	private String _name;
	private String _pager;
	private boolean _new;

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getPager() {
		return _pager;
	}

	public void setPager(String pager) {
		_pager = pager;
	}

	public boolean isNew() {
		return _new;
	}

	public void setNew(boolean newValue) {
		_new = newValue;
	}
}

package com.ralreza.web.forms;

public class FailoverForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _mode;

	public String getMode() {
		return _mode;
	}

	public void setMode(String mode) {
		_mode = mode;
	}
}

package com.ralreza.web.forms;

public class ControlForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private boolean _rebooting;

	public boolean isRebooting() {
		return _rebooting;
	}

	public void setRebooting(boolean rebooting) {
		_rebooting = rebooting;
	}
}

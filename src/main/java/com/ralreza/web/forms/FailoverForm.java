/*
 * Carries a single int mode, which reads 0 until it is set.
 */
package com.ralreza.web.forms;

public class FailoverForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private int _mode;

	public int getMode() {
		return _mode;
	}

	public void setMode(int mode) {
		_mode = mode;
	}
}

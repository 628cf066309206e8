package com.ralreza.web.forms;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class ControlForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private boolean _rebooting;

	public boolean isRebooting() {
		return _rebooting;
	}

	public void setRebooting(boolean rebooting) {
		_rebooting = rebooting;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		_rebooting = false;
	}
}

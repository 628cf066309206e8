package com.ralreza.web.forms;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form of the CNIPA eGov partner page, whose policy holds only whether it is enabled.
 */
public class CnipaForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private boolean _enabled;

	public boolean isEnabled() { return _enabled; }
	public void setEnabled(boolean v) { _enabled = v; }

	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// an unchecked box is not submitted
		_enabled = false;
	}
}

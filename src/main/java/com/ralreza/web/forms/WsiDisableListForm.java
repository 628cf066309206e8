/*
 * Holds a list page for one WSDL policy plus two flags bound from check boxes. reset first lets
 * BaseListForm reset its own state, then clears the two flags so that unchecked boxes bind as
 * false.
 */
package com.ralreza.web.forms;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class WsiDisableListForm extends BaseListForm {
	private static final long serialVersionUID = 1L;

	private Integer _wsdlPolicyID;
	private boolean _version11;
	private boolean _message;

	public Integer getWsdlPolicyID() {
		return _wsdlPolicyID;
	}

	public void setWsdlPolicyID(Integer wsdlPolicyID) {
		_wsdlPolicyID = wsdlPolicyID;
	}

	public boolean isVersion11() {
		return _version11;
	}

	public void setVersion11(boolean version11) {
		_version11 = version11;
	}

	public boolean isMessage() {
		return _message;
	}

	public void setMessage(boolean message) {
		_message = message;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Runs first so BaseListForm's own reset still happens; removing this call would skip it.
		super.reset(mapping, request);
		_version11 = false;
		_message = false;
	}
}

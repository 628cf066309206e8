/*
 * Carries a key type string and one flag for a new key page; reset clears the flag before each
 * request is bound, so it reads true only when the request sends it.
 */
package com.ralreza.web.forms;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class NewKeyForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _type;
	private boolean _caKeyPairsExist;

	public String getType() {
		return _type;
	}

	public void setType(String type) {
		_type = type;
	}

	public boolean isCaKeyPairsExist() {
		return _caKeyPairsExist;
	}

	public void setCaKeyPairsExist(boolean caKeyPairsExist) {
		_caKeyPairsExist = caKeyPairsExist;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		_caKeyPairsExist = false;
	}
}

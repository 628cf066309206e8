package com.ralreza.web.forms;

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
}

package com.ralreza.web.forms;

public class WsiDisableListForm extends BaseListForm<String> {
	private static final long serialVersionUID = 1L;

	private String _wsdlPolicyID;
	private boolean _version11;
	private boolean _message;

	public String getWsdlPolicyID() {
		return _wsdlPolicyID;
	}

	public void setWsdlPolicyID(String wsdlPolicyID) {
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

package com.ralreza.web.forms;

public class WsdlIDPRuleListForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _idpGroup;
	private String _wsdlPolicyID;

	public String getIdpGroup() {
		return _idpGroup;
	}

	public void setIdpGroup(String idpGroup) {
		_idpGroup = idpGroup;
	}

	public String getWsdlPolicyID() {
		return _wsdlPolicyID;
	}

	public void setWsdlPolicyID(String wsdlPolicyID) {
		_wsdlPolicyID = wsdlPolicyID;
	}
}

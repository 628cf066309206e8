package com.ralreza.web.forms;

public class WsdlIDPRuleListForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _idpGroup;
	private Integer _wsdlPolicyID;

	public String getIdpGroup() {
		return _idpGroup;
	}

	public void setIdpGroup(String idpGroup) {
		_idpGroup = idpGroup;
	}

	public Integer getWsdlPolicyID() {
		return _wsdlPolicyID;
	}

	public void setWsdlPolicyID(Integer wsdlPolicyID) {
		_wsdlPolicyID = wsdlPolicyID;
	}
}

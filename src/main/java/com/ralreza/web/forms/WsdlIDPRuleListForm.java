/*
 * Holds the IDP group selected for a WSDL policy, the groups offered as UiIdpGroup entries, and a
 * UiFSProjectNode. The group is kept as a String while the choices are objects. All members are
 * plain properties with no reset override, so nothing is cleared before binding.
 */
package com.ralreza.web.forms;

import com.ralreza.web.uiobjects.UiFSProjectNode;
import com.ralreza.web.uiobjects.UiIdpGroup;

import java.util.List;

public class WsdlIDPRuleListForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _idpGroup;
	/**
	 * An Integer, so it reads null until it is bound or set.
	 */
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

	private List<UiIdpGroup> _idpGroupDropdown;

	public List<UiIdpGroup> getIdpGroupDropdown() {
		return _idpGroupDropdown;
	}

	public void setIdpGroupDropdown(List<UiIdpGroup> idpGroupDropdown) {
		_idpGroupDropdown = idpGroupDropdown;
	}

	private UiFSProjectNode _uiFSProjectNode;

	public UiFSProjectNode getUiFSProjectNode() {
		return _uiFSProjectNode;
	}

	public void setUiFSProjectNode(UiFSProjectNode uiFSProjectNode) {
		_uiFSProjectNode = uiFSProjectNode;
	}
}

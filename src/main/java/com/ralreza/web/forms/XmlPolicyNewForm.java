/*
 * Form bean for creating an XML policy, holding the new policy name and a node type as a String,
 * with no reset or checks of its own.
 */
package com.ralreza.web.forms;

public class XmlPolicyNewForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _policyName;
	private String _nodeType;

	public String getPolicyName() {
		return _policyName;
	}

	public void setPolicyName(String policyName) {
		_policyName = policyName;
	}

	public String getNodeType() {
		return _nodeType;
	}

	public void setNodeType(String nodeType) {
		_nodeType = nodeType;
	}
}

/*
 * Holds the data of one WSDL operation for an admin form: the operation, port and policy
 * identifiers, the service, port and operation names, a physical URI, the access selections, and
 * the option lists for two dropdowns. Every accessor stores or returns the reference it is given.
 * Nothing is copied, defaulted or checked, so each field starts null until a caller sets it, and
 * any validation must happen in the code that uses the form. The nested Fault type pairs a name
 * with an id.
 */
package com.ralreza.web.forms;

import com.ralreza.web.uiobjects.UiFSWsdlProjectNode;
import com.ralreza.web.uiobjects.UiIdpGroup;

import java.util.List;

public class WsdlOperationForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _acl;
	private String _idpGroup;
	/**
	 * The ids use the Integer wrapper rather than int, so an id that was never set reads as null
	 * rather than 0, and callers must check for null before unboxing it; the same holds for
	 * _portID and _wsdlPolicyID.
	 */
	private Integer _operationID;
	/**
	 * This is a raw List, so nothing here restricts what it holds and readers must cast each
	 * element; _uiMessageNodes is typed the same way.
	 */
	private List _faults;
	private String _operationName;
	private String _physicalURI;
	private Integer _portID;
	private String _portName;
	private String _remotePolicy;
	private String _serviceName;
	private List _uiMessageNodes;
	private String _webServiceType;
	private Integer _wsdlPolicyID;

	public String getAcl() {
		return _acl;
	}

	public void setAcl(String acl) {
		_acl = acl;
	}

	/**
	 * The selected group is returned as a plain String, while the typed UiIdpGroup choices are
	 * kept separately in _idpGroupDropdown.
	 */
	public String getIdpGroup() {
		return _idpGroup;
	}

	public void setIdpGroup(String idpGroup) {
		_idpGroup = idpGroup;
	}

	public Integer getOperationID() {
		return _operationID;
	}

	public void setOperationID(Integer operationID) {
		_operationID = operationID;
	}

	public List getFaults() {
		return _faults;
	}

	public void setFaults(List faults) {
		_faults = faults;
	}

	public String getOperationName() {
		return _operationName;
	}

	public void setOperationName(String operationName) {
		_operationName = operationName;
	}

	public String getPhysicalURI() {
		return _physicalURI;
	}

	public void setPhysicalURI(String physicalURI) {
		_physicalURI = physicalURI;
	}

	public Integer getPortID() {
		return _portID;
	}

	public void setPortID(Integer portID) {
		_portID = portID;
	}

	public String getPortName() {
		return _portName;
	}

	public void setPortName(String portName) {
		_portName = portName;
	}

	public String getRemotePolicy() {
		return _remotePolicy;
	}

	public void setRemotePolicy(String remotePolicy) {
		_remotePolicy = remotePolicy;
	}

	public String getServiceName() {
		return _serviceName;
	}

	public void setServiceName(String serviceName) {
		_serviceName = serviceName;
	}

	public List getUiMessageNodes() {
		return _uiMessageNodes;
	}

	public void setUiMessageNodes(List uiMessageNodes) {
		_uiMessageNodes = uiMessageNodes;
	}

	public String getWebServiceType() {
		return _webServiceType;
	}

	public void setWebServiceType(String webServiceType) {
		_webServiceType = webServiceType;
	}

	public Integer getWsdlPolicyID() {
		return _wsdlPolicyID;
	}

	public void setWsdlPolicyID(Integer wsdlPolicyID) {
		_wsdlPolicyID = wsdlPolicyID;
	}

	/**
	 * Fault holds only a name and a nullable id. It defines no equals or hashCode, so two Faults
	 * with equal fields compare unequal, and a list of them cannot detect duplicates by value.
	 */
	public static class Fault {
		private String _name;

		public String getName() {
			return _name;
		}

		public void setName(String name) {
			_name = name;
		}

		private Integer _id;

		public Integer getId() {
			return _id;
		}

		public void setId(Integer id) {
			_id = id;
		}
	}

	private UiFSWsdlProjectNode _uiFSWsdlProjectNode;

	public UiFSWsdlProjectNode getUiFSWsdlProjectNode() {
		return _uiFSWsdlProjectNode;
	}

	public void setUiFSWsdlProjectNode(UiFSWsdlProjectNode uiFSWsdlProjectNode) {
		_uiFSWsdlProjectNode = uiFSWsdlProjectNode;
	}

	/**
	 * The option list for the ACL choice is kept apart from the chosen value in _acl. The form
	 * never fills it and returns whatever list reference was last set, possibly null.
	 */
	private List<String> _aclDropdown;

	public List<String> getAclDropdown() {
		return _aclDropdown;
	}

	public void setAclDropdown(List<String> aclDropdown) {
		_aclDropdown = aclDropdown;
	}

	/**
	 * Unlike the String in _idpGroup, this list keeps the typed UiIdpGroup objects.
	 */
	private List<UiIdpGroup> _idpGroupDropdown;

	public List<UiIdpGroup> getIdpGroupDropdown() {
		return _idpGroupDropdown;
	}

	public void setIdpGroupDropdown(List<UiIdpGroup> idpGroupDropdown) {
		_idpGroupDropdown = idpGroupDropdown;
	}
}

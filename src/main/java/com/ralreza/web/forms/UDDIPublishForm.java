/*
 * Carries the settings for publishing a WSDL project to a UDDI registry: the publish URI and
 * credentials, the business name, key and description, the services to list, and optional ACLs.
 * Every property is a plain field behind a getter and setter. The only logic is reset, which
 * clears the two checkbox flags before Struts binds a request.
 */
package com.ralreza.web.forms;

import com.ralreza.server.process.uddi.UDDIPublishInfo;
import com.ralreza.web.uiobjects.UiFSWsdlProjectNode;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class UDDIPublishForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _acls;
	private String _businessDesc;
	private String _businessKey;
	private String _businessName;
	/**
	 * Each element is a UDDIPublishInfo.UDDIServiceInfo, and the list reads null until it is set.
	 */
	private List<UDDIPublishInfo.UDDIServiceInfo> _serviceList;
	/**
	 * Kept as a plain String like every other field; nothing in this class masks it or clears it.
	 */
	private String _uddiPublishPwd;
	private String _uddiPublishUri;
	private String _uddiPublishUser;
	/**
	 * Integer rather than int, so it reads null until a value is bound or set.
	 */
	private Integer _wsdlPolicyID;
	private boolean _useAcls;
	private boolean _useWsdlPortUrl;

	public String getAcls() {
		return _acls;
	}

	public void setAcls(String acls) {
		_acls = acls;
	}

	public String getBusinessDesc() {
		return _businessDesc;
	}

	public void setBusinessDesc(String businessDesc) {
		_businessDesc = businessDesc;
	}

	public String getBusinessKey() {
		return _businessKey;
	}

	public void setBusinessKey(String businessKey) {
		_businessKey = businessKey;
	}

	public String getBusinessName() {
		return _businessName;
	}

	public void setBusinessName(String businessName) {
		_businessName = businessName;
	}

	public List<UDDIPublishInfo.UDDIServiceInfo> getServiceList() {
		return _serviceList;
	}

	public void setServiceList(List<UDDIPublishInfo.UDDIServiceInfo> serviceList) {
		_serviceList = serviceList;
	}

	public String getUddiPublishPwd() {
		return _uddiPublishPwd;
	}

	public void setUddiPublishPwd(String uddiPublishPwd) {
		_uddiPublishPwd = uddiPublishPwd;
	}

	public String getUddiPublishUri() {
		return _uddiPublishUri;
	}

	public void setUddiPublishUri(String uddiPublishUri) {
		_uddiPublishUri = uddiPublishUri;
	}

	public String getUddiPublishUser() {
		return _uddiPublishUser;
	}

	public void setUddiPublishUser(String uddiPublishUser) {
		_uddiPublishUser = uddiPublishUser;
	}

	public Integer getWsdlPolicyID() {
		return _wsdlPolicyID;
	}

	public void setWsdlPolicyID(Integer wsdlPolicyID) {
		_wsdlPolicyID = wsdlPolicyID;
	}

	public boolean isUseAcls() {
		return _useAcls;
	}

	public void setUseAcls(boolean useAcls) {
		_useAcls = useAcls;
	}

	public boolean isUseWsdlPortUrl() {
		return _useWsdlPortUrl;
	}

	public void setUseWsdlPortUrl(boolean useWsdlPortUrl) {
		_useWsdlPortUrl = useWsdlPortUrl;
	}

	/**
	 * Holds a UiFSWsdlProjectNode object that is filled through its setter; reset leaves it
	 * untouched.
	 */
	private UiFSWsdlProjectNode _uiFSWsdlProjectNode;

	public UiFSWsdlProjectNode getUiFSWsdlProjectNode() {
		return _uiFSWsdlProjectNode;
	}

	public void setUiFSWsdlProjectNode(UiFSWsdlProjectNode uiFSWsdlProjectNode) {
		_uiFSWsdlProjectNode = uiFSWsdlProjectNode;
	}

	/**
	 * Choices offered for the ACL field, while _acls holds the single String that was entered or
	 * chosen.
	 */
	private List<String> _aclDropdown;

	public List<String> getAclDropdown() {
		return _aclDropdown;
	}

	public void setAclDropdown(List<String> aclDropdown) {
		_aclDropdown = aclDropdown;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Only these two flags are cleared and super.reset is not called, so every other field
		// keeps its earlier value unless the request supplies a new one.
		_useAcls = false;
		_useWsdlPortUrl = false;
	}
}

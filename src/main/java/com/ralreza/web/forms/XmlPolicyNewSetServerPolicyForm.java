/*
 * Form bean for attaching listener and remote server policies to a port of an XML policy. It
 * carries the XML policy and port node ids, the listener host and port, the remote IP and port, a
 * virtual directory path, the names of new or existing policies on each side, three choice flags
 * and two dropdown lists for the page. Every port value is a String holding the submitted text, so
 * parsing and range checks happen wherever the form is read. reset clears only the flags.
 */
package com.ralreza.web.forms;

import com.ralreza.web.uiobjects.UiAbstractNetworkPolicy;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class XmlPolicyNewSetServerPolicyForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	/**
	 * Each side carries both an existing-policy name and a new-policy name; nothing in this class
	 * picks between them.
	 */
	private String _existingListenerPolicyName;
	private String _existingRemotePolicyName;
	private String _listenerHost;
	private String _listenerPolicyName;
	private String _listenerPort;
	/**
	 * A String, unlike its listener counterpart _newListenerPolicy, which is a boolean flag.
	 */
	private String _newRemotePolicy;
	/**
	 * Both ids are Integer, so they are null until bound or set rather than zero.
	 */
	private Integer _portNodeID;
	private String _remoteIP;
	private String _remotePolicyName;
	private String _remotePort;
	private String _virtualDirectoryPath;
	private Integer _xmlPolicyID;
	private boolean _newListenerPolicy;
	private boolean _useDeviceIp;
	private boolean _hasAccess;
	private String _nodeType;
	private String _port;
	/**
	 * A raw List, so its element type is not checked here; the listener dropdown below is typed as
	 * UiAbstractNetworkPolicy, while a reader of this one must cast.
	 */
	private List _remotePolicyDropdown;

	public String getExistingListenerPolicyName() {
		return _existingListenerPolicyName;
	}

	public void setExistingListenerPolicyName(String existingListenerPolicyName) {
		_existingListenerPolicyName = existingListenerPolicyName;
	}

	public String getExistingRemotePolicyName() {
		return _existingRemotePolicyName;
	}

	public void setExistingRemotePolicyName(String existingRemotePolicyName) {
		_existingRemotePolicyName = existingRemotePolicyName;
	}

	public String getListenerHost() {
		return _listenerHost;
	}

	public void setListenerHost(String listenerHost) {
		_listenerHost = listenerHost;
	}

	public String getListenerPolicyName() {
		return _listenerPolicyName;
	}

	public void setListenerPolicyName(String listenerPolicyName) {
		_listenerPolicyName = listenerPolicyName;
	}

	public String getListenerPort() {
		return _listenerPort;
	}

	public void setListenerPort(String listenerPort) {
		_listenerPort = listenerPort;
	}

	public String getNewRemotePolicy() {
		return _newRemotePolicy;
	}

	public void setNewRemotePolicy(String newRemotePolicy) {
		_newRemotePolicy = newRemotePolicy;
	}

	public Integer getPortNodeID() {
		return _portNodeID;
	}

	public void setPortNodeID(Integer portNodeID) {
		_portNodeID = portNodeID;
	}

	public String getRemoteIP() {
		return _remoteIP;
	}

	public void setRemoteIP(String remoteIP) {
		_remoteIP = remoteIP;
	}

	public String getRemotePolicyName() {
		return _remotePolicyName;
	}

	public void setRemotePolicyName(String remotePolicyName) {
		_remotePolicyName = remotePolicyName;
	}

	public String getRemotePort() {
		return _remotePort;
	}

	public void setRemotePort(String remotePort) {
		_remotePort = remotePort;
	}

	public String getVirtualDirectoryPath() {
		return _virtualDirectoryPath;
	}

	public void setVirtualDirectoryPath(String virtualDirectoryPath) {
		_virtualDirectoryPath = virtualDirectoryPath;
	}

	public Integer getXmlPolicyID() {
		return _xmlPolicyID;
	}

	public void setXmlPolicyID(Integer xmlPolicyID) {
		_xmlPolicyID = xmlPolicyID;
	}

	public boolean isNewListenerPolicy() {
		return _newListenerPolicy;
	}

	public void setNewListenerPolicy(boolean newListenerPolicy) {
		_newListenerPolicy = newListenerPolicy;
	}

	public boolean isUseDeviceIp() {
		return _useDeviceIp;
	}

	public void setUseDeviceIp(boolean useDeviceIp) {
		_useDeviceIp = useDeviceIp;
	}

	public boolean isHasAccess() {
		return _hasAccess;
	}

	public void setHasAccess(boolean hasAccess) {
		_hasAccess = hasAccess;
	}

	public String getNodeType() {
		return _nodeType;
	}

	public void setNodeType(String nodeType) {
		_nodeType = nodeType;
	}

	public String getPort() {
		return _port;
	}

	public void setPort(String port) {
		_port = port;
	}

	public List getRemotePolicyDropdown() {
		return _remotePolicyDropdown;
	}

	public void setRemotePolicyDropdown(List remotePolicyDropdown) {
		_remotePolicyDropdown = remotePolicyDropdown;
	}

	private List<UiAbstractNetworkPolicy> _listenerPolicyDropdown;

	public List<UiAbstractNetworkPolicy> getListenerPolicyDropdown() {
		return _listenerPolicyDropdown;
	}

	public void setListenerPolicyDropdown(List<UiAbstractNetworkPolicy> listenerPolicyDropdown) {
		_listenerPolicyDropdown = listenerPolicyDropdown;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// There is no super.reset call here, so only these three flags change; text fields and
		// both dropdown lists keep their previous values when the same form instance serves
		// another request.
		_newListenerPolicy = false;
		_useDeviceIp = false;
		_hasAccess = false;
	}
}

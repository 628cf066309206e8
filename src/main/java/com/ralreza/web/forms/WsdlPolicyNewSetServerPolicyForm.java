/*
 * Holds the server settings chosen for a WSDL policy: a listener policy, either existing or
 * described by host, port and name, and remote policy choices posted one key at a time. Those
 * keyed answers arrive as mapped request properties and collect in sorted maps through the
 * two-argument setters. The action sets the display names, access flags, auto-create and URL maps
 * and the dropdowns for the page to read. reset clears the five boolean flags before each binding.
 */
package com.ralreza.web.forms;

import com.ralreza.web.uiobjects.UiAbstractNetworkPolicy;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class WsdlPolicyNewSetServerPolicyForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	/**
	 * A TreeMap, so keys iterate in sorted order, a null key makes put throw NullPointerException,
	 * and a key posted twice keeps its last value. These keyed maps start empty rather than null,
	 * so the keyed setters work on a fresh form.
	 */
	private Map<String,String> _createNewRemotePolicyMap = new TreeMap<>();
	private String _existingListenerPolicyName;
	private Map<String, String> _existingRemotePolicyNameMap = new TreeMap<>();
	/**
	 * Host and port are kept as strings, so any parsing or range check of the port happens outside
	 * this form.
	 */
	private String _listenerHost;
	private String _listenerPolicyName;
	private String _listenerPort;
	private Map<String,String> _newRemotePolicyHostMap = new TreeMap<>();
	private Map<String,String> _newRemotePolicyNameMap = new TreeMap<>();
	private Map<String,String> _newRemotePolicyPortMap = new TreeMap<>();
	/**
	 * Integer, so an unset node id reads as null rather than 0.
	 */
	private Integer _portNodeID;
	private String _virtualDirectoryPath;
	private String _webServiceType;
	private Integer _wsdlPolicyID;
	private boolean _newListenerPolicy;
	private boolean _sendToRemote;
	private boolean _useDeviceIp;
	/**
	 * Has no initializer and no keyed setter, unlike the maps above, so it stays null until a
	 * whole map is set. _urlMinusPeriodsMap below behaves the same way.
	 */
	private Map<String,String> _canAutoCreateMap;
	private boolean _hasAccess;
	private boolean _onlyMessages;
	/**
	 * A second port string, separate from _listenerPort. The two are set and read independently.
	 */
	private String _port;
	private Map<String,String> _urlMinusPeriodsMap;
	private String _webServiceTypeDisplayName;
	private String _webServiceTypePolicyDisplayName;
	private String _webServiceTypePolicyDisplayNamePlural;

	public Map<String,String> getCreateNewRemotePolicyMap() {
		return _createNewRemotePolicyMap;
	}

	/**
	 * Swaps in the caller's map as it is. Later keyed setters then write into that map, so it must
	 * be non-null and modifiable or setCreateNewRemotePolicy throws.
	 */
	public void setCreateNewRemotePolicyMap(Map<String,String> createNewRemotePolicyMap) {
		_createNewRemotePolicyMap = createNewRemotePolicyMap;
	}

	/**
	 * The remote policy choices are posted one binding at a time, as mapped properties keyed by
	 * the binding's URL without periods, so each value lands in its map as a single string.
	 */
	public void setCreateNewRemotePolicy(String key, String value) {
		_createNewRemotePolicyMap.put(key, value);
	}

	public String getExistingListenerPolicyName() {
		return _existingListenerPolicyName;
	}

	public void setExistingListenerPolicyName(String existingListenerPolicyName) {
		_existingListenerPolicyName = existingListenerPolicyName;
	}

	public Map<String, String> getExistingRemotePolicyNameMap() {
		return _existingRemotePolicyNameMap;
	}

	public void setExistingRemotePolicyNameMap(Map<String, String> existingRemotePolicyNameMap) {
		_existingRemotePolicyNameMap = existingRemotePolicyNameMap;
	}

	/**
	 * Puts one existing remote policy name under its key, replacing any earlier name with the same
	 * key.
	 */
	public void setExistingRemotePolicyName(String key, String value) {
		_existingRemotePolicyNameMap.put(key, value);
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

	public Map<String,String> getNewRemotePolicyHostMap() {
		return _newRemotePolicyHostMap;
	}

	public void setNewRemotePolicyHostMap(Map<String,String> newRemotePolicyHostMap) {
		_newRemotePolicyHostMap = newRemotePolicyHostMap;
	}

	/**
	 * Same keyed pattern, feeding the host map. The host, name and port maps are filled
	 * independently, so a key can be present in one of them and missing from another.
	 */
	public void setNewRemotePolicyHost(String key, String value) {
		_newRemotePolicyHostMap.put(key, value);
	}

	public Map<String,String> getNewRemotePolicyNameMap() {
		return _newRemotePolicyNameMap;
	}

	public void setNewRemotePolicyNameMap(Map<String,String> newRemotePolicyNameMap) {
		_newRemotePolicyNameMap = newRemotePolicyNameMap;
	}

	public void setNewRemotePolicyName(String key, String value) {
		_newRemotePolicyNameMap.put(key, value);
	}

	public Map<String,String> getNewRemotePolicyPortMap() {
		return _newRemotePolicyPortMap;
	}

	public void setNewRemotePolicyPortMap(Map<String,String> newRemotePolicyPortMap) {
		_newRemotePolicyPortMap = newRemotePolicyPortMap;
	}

	public void setNewRemotePolicyPort(String key, String value) {
		_newRemotePolicyPortMap.put(key, value);
	}

	public Integer getPortNodeID() {
		return _portNodeID;
	}

	public void setPortNodeID(Integer portNodeID) {
		_portNodeID = portNodeID;
	}

	public String getVirtualDirectoryPath() {
		return _virtualDirectoryPath;
	}

	public void setVirtualDirectoryPath(String virtualDirectoryPath) {
		_virtualDirectoryPath = virtualDirectoryPath;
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

	public boolean isNewListenerPolicy() {
		return _newListenerPolicy;
	}

	public void setNewListenerPolicy(boolean newListenerPolicy) {
		_newListenerPolicy = newListenerPolicy;
	}

	public boolean isSendToRemote() {
		return _sendToRemote;
	}

	public void setSendToRemote(boolean sendToRemote) {
		_sendToRemote = sendToRemote;
	}

	public boolean isUseDeviceIp() {
		return _useDeviceIp;
	}

	public void setUseDeviceIp(boolean useDeviceIp) {
		_useDeviceIp = useDeviceIp;
	}

	public Map<String,String> getCanAutoCreateMap() {
		return _canAutoCreateMap;
	}

	public void setCanAutoCreateMap(Map<String,String> canAutoCreateMap) {
		_canAutoCreateMap = canAutoCreateMap;
	}

	public boolean isHasAccess() {
		return _hasAccess;
	}

	public void setHasAccess(boolean hasAccess) {
		_hasAccess = hasAccess;
	}

	public boolean isOnlyMessages() {
		return _onlyMessages;
	}

	public void setOnlyMessages(boolean onlyMessages) {
		_onlyMessages = onlyMessages;
	}

	public String getPort() {
		return _port;
	}

	public void setPort(String port) {
		_port = port;
	}

	public Map<String,String> getUrlMinusPeriodsMap() {
		return _urlMinusPeriodsMap;
	}

	public void setUrlMinusPeriodsMap(Map<String,String> urlMinusPeriodsMap) {
		_urlMinusPeriodsMap = urlMinusPeriodsMap;
	}

	public String getWebServiceTypeDisplayName() {
		return _webServiceTypeDisplayName;
	}

	public void setWebServiceTypeDisplayName(String webServiceTypeDisplayName) {
		_webServiceTypeDisplayName = webServiceTypeDisplayName;
	}

	public String getWebServiceTypePolicyDisplayName() {
		return _webServiceTypePolicyDisplayName;
	}

	public void setWebServiceTypePolicyDisplayName(String webServiceTypePolicyDisplayName) {
		_webServiceTypePolicyDisplayName = webServiceTypePolicyDisplayName;
	}

	public String getWebServiceTypePolicyDisplayNamePlural() {
		return _webServiceTypePolicyDisplayNamePlural;
	}

	public void setWebServiceTypePolicyDisplayNamePlural(String webServiceTypePolicyDisplayNamePlural) {
		_webServiceTypePolicyDisplayNamePlural = webServiceTypePolicyDisplayNamePlural;
	}

	private List<UiAbstractNetworkPolicy> _listenerPolicyDropdown;

	public List<UiAbstractNetworkPolicy> getListenerPolicyDropdown() {
		return _listenerPolicyDropdown;
	}

	public void setListenerPolicyDropdown(List<UiAbstractNetworkPolicy> listenerPolicyDropdown) {
		_listenerPolicyDropdown = listenerPolicyDropdown;
	}

	/**
	 * For each key, the remote policies offered in that key's dropdown. The map is null until set,
	 * and a key with no entry gives null from get.
	 */
	private Map<String,List<UiAbstractNetworkPolicy>> _matchingRemotePolicyDropdownMap;

	public Map<String,List<UiAbstractNetworkPolicy>> getMatchingRemotePolicyDropdownMap() {
		return _matchingRemotePolicyDropdownMap;
	}

	public void setMatchingRemotePolicyDropdownMap(Map<String,List<UiAbstractNetworkPolicy>> matchingRemotePolicyDropdownMap) {
		_matchingRemotePolicyDropdownMap = matchingRemotePolicyDropdownMap;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Only the flags are cleared. The five keyed maps are not emptied, so on a reused instance
		// entries from an earlier post remain unless the same key is posted again.
		_newListenerPolicy = false;
		_sendToRemote = false;
		_useDeviceIp = false;
		_hasAccess = false;
		_onlyMessages = false;
	}

	private String _service;

	public String getService() {
		return _service;
	}

	public void setService(String service) {
		_service = service;
	}
}

/*
 * Holds validation settings for one WSDL message: whether to validate the envelope, body, headers
 * and WS-I, whether extra headers are allowed, and whether policy settings apply. Each of the five
 * checks has a matching default flag. Ids and names for the message, operation, port and service
 * place it in its WSDL policy. The process, process type and task list group dropdown complete the
 * page. Every member is a plain property, and reset clears all eleven booleans before Struts binds
 * a request.
 */
package com.ralreza.web.forms;

import com.ralreza.util.Pair;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class WsdlMessageForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	/**
	 * The ids are Integer, so each of _messageID, _operationID, _portID and _wsdlPolicyID reads
	 * null until bound or set.
	 */
	private Integer _messageID;
	/**
	 * Process and its type are both plain text; nothing here checks one against the other.
	 */
	private String _process;
	private String _processType;
	private Integer _wsdlPolicyID;
	private boolean _allowAdditionalHeaders;
	/**
	 * Stored beside the individual flags; nothing in this class makes those flags depend on it.
	 */
	private boolean _usePolicySettings;
	private boolean _validateBody;
	private boolean _validateEnvelope;
	private boolean _validateHeaders;
	private boolean _validateWSI;
	/**
	 * Each default flag pairs by name with one of the flags above it. The class stores both sets
	 * independently and never copies one into the other.
	 */
	private boolean _defaultAllowAdditionalHeaders;
	private boolean _defaultValidateBody;
	private boolean _defaultValidateEnvelope;
	private boolean _defaultValidateHeaders;
	private boolean _defaultValidateWSI;
	/**
	 * Message name and type are text only; nothing ties them to the ids.
	 */
	private String _messageName;
	private String _messageType;
	private Integer _operationID;
	private String _operationName;
	private Integer _portID;
	private String _portName;
	private String _serviceName;

	public Integer getMessageID() {
		return _messageID;
	}

	public void setMessageID(Integer messageID) {
		_messageID = messageID;
	}

	public String getProcess() {
		return _process;
	}

	public void setProcess(String process) {
		_process = process;
	}

	public String getProcessType() {
		return _processType;
	}

	public void setProcessType(String processType) {
		_processType = processType;
	}

	public Integer getWsdlPolicyID() {
		return _wsdlPolicyID;
	}

	public void setWsdlPolicyID(Integer wsdlPolicyID) {
		_wsdlPolicyID = wsdlPolicyID;
	}

	public boolean isAllowAdditionalHeaders() {
		return _allowAdditionalHeaders;
	}

	public void setAllowAdditionalHeaders(boolean allowAdditionalHeaders) {
		_allowAdditionalHeaders = allowAdditionalHeaders;
	}

	public boolean isUsePolicySettings() {
		return _usePolicySettings;
	}

	public void setUsePolicySettings(boolean usePolicySettings) {
		_usePolicySettings = usePolicySettings;
	}

	public boolean isValidateBody() {
		return _validateBody;
	}

	public void setValidateBody(boolean validateBody) {
		_validateBody = validateBody;
	}

	public boolean isValidateEnvelope() {
		return _validateEnvelope;
	}

	public void setValidateEnvelope(boolean validateEnvelope) {
		_validateEnvelope = validateEnvelope;
	}

	public boolean isValidateHeaders() {
		return _validateHeaders;
	}

	public void setValidateHeaders(boolean validateHeaders) {
		_validateHeaders = validateHeaders;
	}

	public boolean isValidateWSI() {
		return _validateWSI;
	}

	public void setValidateWSI(boolean validateWSI) {
		_validateWSI = validateWSI;
	}

	public boolean isDefaultAllowAdditionalHeaders() {
		return _defaultAllowAdditionalHeaders;
	}

	public void setDefaultAllowAdditionalHeaders(boolean defaultAllowAdditionalHeaders) {
		_defaultAllowAdditionalHeaders = defaultAllowAdditionalHeaders;
	}

	public boolean isDefaultValidateBody() {
		return _defaultValidateBody;
	}

	public void setDefaultValidateBody(boolean defaultValidateBody) {
		_defaultValidateBody = defaultValidateBody;
	}

	public boolean isDefaultValidateEnvelope() {
		return _defaultValidateEnvelope;
	}

	public void setDefaultValidateEnvelope(boolean defaultValidateEnvelope) {
		_defaultValidateEnvelope = defaultValidateEnvelope;
	}

	public boolean isDefaultValidateHeaders() {
		return _defaultValidateHeaders;
	}

	public void setDefaultValidateHeaders(boolean defaultValidateHeaders) {
		_defaultValidateHeaders = defaultValidateHeaders;
	}

	public boolean isDefaultValidateWSI() {
		return _defaultValidateWSI;
	}

	public void setDefaultValidateWSI(boolean defaultValidateWSI) {
		_defaultValidateWSI = defaultValidateWSI;
	}

	public String getMessageName() {
		return _messageName;
	}

	public void setMessageName(String messageName) {
		_messageName = messageName;
	}

	public String getMessageType() {
		return _messageType;
	}

	public void setMessageType(String messageType) {
		_messageType = messageType;
	}

	public Integer getOperationID() {
		return _operationID;
	}

	public void setOperationID(Integer operationID) {
		_operationID = operationID;
	}

	public String getOperationName() {
		return _operationName;
	}

	public void setOperationName(String operationName) {
		_operationName = operationName;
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

	public String getServiceName() {
		return _serviceName;
	}

	public void setServiceName(String serviceName) {
		_serviceName = serviceName;
	}

	/**
	 * Each entry is a Pair of two strings; reset does not clear this list.
	 */
	private List<Pair<String,String>> _taskListGroupDropdown;

	public List<Pair<String,String>> getTaskListGroupDropdown() {
		return _taskListGroupDropdown;
	}

	public void setTaskListGroupDropdown(List<Pair<String,String>> taskListGroupDropdown) {
		_taskListGroupDropdown = taskListGroupDropdown;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// super.reset is not called, so only these eleven flags change before binding; the first
		// six are the settings the user edits.
		_allowAdditionalHeaders = false;
		_usePolicySettings = false;
		_validateBody = false;
		_validateEnvelope = false;
		_validateHeaders = false;
		_validateWSI = false;
		// The defaults are cleared too, so unless the request posts them back, for example as
		// hidden fields, they read false after binding and lose what they held before.
		_defaultAllowAdditionalHeaders = false;
		_defaultValidateBody = false;
		_defaultValidateEnvelope = false;
		_defaultValidateHeaders = false;
		_defaultValidateWSI = false;
	}
}

/*
 * Holds one message of a WSDL operation for schema tightening: the service, port, operation and
 * message it belongs to, by name and by id. It also holds the list of faceted elements and a body
 * validation flag. reset clears that one flag before binding, and every other field keeps its
 * value until it is posted or set by the action.
 */
package com.ralreza.web.forms;

import com.ralreza.server.process.schema.FacetedElement;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class WsdlSchemaTighteningForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	/**
	 * The list is stored and returned by reference, so changes made through the getter's result
	 * show up in the form.
	 */
	private List<FacetedElement> _facetedElements;
	/**
	 * Ids are Integer, so an absent message, operation or port id reads as null rather than 0.
	 */
	private Integer _messageID;
	private String _messageName;
	private String _messageType;
	private Integer _operationID;
	private String _operationName;
	private Integer _portID;
	private String _portName;
	private String _serviceName;
	private boolean _validateBody;

	public List<FacetedElement> getFacetedElements() {
		return _facetedElements;
	}

	public void setFacetedElements(List<FacetedElement> facetedElements) {
		_facetedElements = facetedElements;
	}

	public Integer getMessageID() {
		return _messageID;
	}

	public void setMessageID(Integer messageID) {
		_messageID = messageID;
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

	public boolean isValidateBody() {
		return _validateBody;
	}

	public void setValidateBody(boolean validateBody) {
		_validateBody = validateBody;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		_validateBody = false;
	}
}

/*
 * Mutable bean for a WSDL-based policy exposed through the REST API. JAXB serializes it as the
 * wsdlPolicies element, and Swagger describes it through its annotated getters. It extends the
 * upgrade node with toggles for request and response processing and post-processing, each paired
 * with a process name and a process type. It also adds validation switches, error-code filtering
 * and policy log settings. Because the access type is NONE, a property is bound only when
 * annotated, so a new one needs @XmlElement on its getter to appear in XML.
 */
package com.ralreza.server.restapi;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ObjectType;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ValidationException;
import com.ralreza.server.filter.RegexFilterPolicy;
import com.ralreza.server.logging.LogLevelEnum;
import com.ralreza.server.logging.LoggingConfiguration;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.util.validation.constraints.EnumValue;
import com.ralreza.util.validation.constraints.Required;
import com.ralreza.util.xml.bind.LogLevelAdapter;
import com.wordnik.swagger.annotations.ApiModelProperty;
import com.wordnik.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@ObjectType(displayKey = "FSWPR_TYPE")
@XmlRootElement(name = "wsdlPolicies")
@XmlType(name = "")
@XmlAccessorType(XmlAccessType.NONE)
public class FSPseudoWsdlNode extends FSPseudoWsdlUpgradeNode {
	private String _postRequestProcessName;
	private String _postResponseProcessName;
	private ProcessType _postRequestProcessType = ProcessType.TASK_LIST_GROUP;
	private ProcessType _postResponseProcessType = ProcessType.TASK_LIST_GROUP;
	private boolean _processRequest;
	private boolean _postProcessRequest;
	private boolean _processResponse;
	private boolean _postProcessResponse;
	private String _requestProcessName;
	private String _responseProcessName;
	private ProcessType _requestProcessType = ProcessType.TASK_LIST_GROUP;
	private ProcessType _responseProcessType = ProcessType.TASK_LIST_GROUP;
	private boolean _policyLogEnabled;
	private boolean _logLevelOverrideEnabled;
	private boolean _filterCodes;

	private boolean envelopeValidation;
	private boolean allowAdditionalHeaders;
	private String idpGroup;
	private boolean wsiValidation;
	private boolean headerValidation;
	private boolean bodyValidation;

	private String _patternMatch;
	private List<String> _errorCodes;
	private String _policyLogLevel;

	/**
	 * The log level is kept as a java.util.logging level name, so the default is the string
	 * "INFO".
	 */
	public FSPseudoWsdlNode() {
		_patternMatch = "";
		_policyLogLevel = Level.INFO.getName();
		_errorCodes = new ArrayList<String>(); // Initialize to non-null value.
	}

	@ApiModelProperty
	@XmlElement
	public boolean isBodyValidation() {
		return bodyValidation;
	}

	public void setBodyValidation(boolean bodyValidation) {
		this.bodyValidation = bodyValidation;
	}

	@ApiModelProperty
	@XmlElement
	public boolean isHeaderValidation() {
		return headerValidation;
	}

	public void setHeaderValidation(boolean headerValidation) {
		this.headerValidation = headerValidation;
	}

	@ApiModelProperty
	@XmlElement
	public boolean isWsiValidation() {
		return wsiValidation;
	}

	public void setWsiValidation(boolean wsiValidation) {
		this.wsiValidation = wsiValidation;
	}

	@ApiModelProperty
	@XmlElement
	public String getIdpGroup() {
		return idpGroup;
	}

	public void setIdpGroup(String idpGroup) {
		this.idpGroup = idpGroup;
	}

	@ApiModelProperty
	@XmlElement
	public boolean isAllowAdditionalHeaders() {
		return allowAdditionalHeaders;
	}

	public void setAllowAdditionalHeaders(boolean allowAdditionalHeaders) {
		this.allowAdditionalHeaders = allowAdditionalHeaders;
	}

	@ApiModelProperty
	@XmlElement
	public boolean isEnvelopeValidation() {
		return envelopeValidation;
	}

	public void setEnvelopeValidation(boolean envelopeValidation) {
		this.envelopeValidation = envelopeValidation;
	}

	/**
	 * Overrides only to attach the JAXB and Swagger annotations; the value comes unchanged from
	 * the superclass.
	 */
	@Override
	@ApiModelProperty
	@XmlElement
	public String getWsdlUrl() {
		return super.getWsdlUrl();
	}

	@Override
	public FSPseudoWsdlNode clone() {
		// The parent clone copies the fields and gives the copy its own operations list. This
		// method then copies the error-code list too, so later edits to one node's list don't show
		// in the other.
		FSPseudoWsdlNode wsdl = (FSPseudoWsdlNode) super.clone();
		if (_errorCodes != null) {
			wsdl._errorCodes = new ArrayList<String>(_errorCodes);
		}
		return wsdl;
	}

	@ApiModelProperty
	@XmlElement(name = "postRequestProcess")
	@DependsOn(accessor = "getRequestProcessTypeClass", methodName = "isPostProcessRequest")
	public final String getPostRequestProcessName() {
		return _postRequestProcessName;
	}

	public final void setPostRequestProcessName(String name) {
		_postRequestProcessName = name;
	}

	/**
	 * Linked to isPostProcessResponse and to getResponseProcessTypeClass, which reads
	 * _responseProcessType rather than _postResponseProcessType.
	 */
	@ApiModelProperty
	@XmlElement(name = "postResponseProcess")
	@DependsOn(accessor = "getResponseProcessTypeClass", methodName = "isPostProcessResponse")
	public final String getPostResponseProcessName() {
		return _postResponseProcessName;
	}

	public final void setPostResponseProcessName(String name) {
		_postResponseProcessName = name;
	}

	@ApiParam(defaultValue = "TASK_LIST_GROUP")
	@ApiModelProperty
	@XmlElement
	@EnumValue(value = ProcessType.class, legalValues = {"TASK_LIST", "TASK_LIST_GROUP"})
	public final ProcessType getPostRequestProcessType() {
		return _postRequestProcessType;
	}

	public final void setPostRequestProcessType(ProcessType type) {
		_postRequestProcessType = type;
	}

	@ApiParam(defaultValue = "TASK_LIST_GROUP")
	@ApiModelProperty
	@XmlElement
	@EnumValue(value = ProcessType.class, legalValues = {"TASK_LIST", "TASK_LIST_GROUP"})
	public final ProcessType getPostResponseProcessType() {
		return _postResponseProcessType;
	}

	public final void setPostResponseProcessType(ProcessType type) {
		_postResponseProcessType = type;
	}

	@ApiModelProperty
	@XmlElement
	public final boolean isPostProcessRequest() {
		return _postProcessRequest;
	}

	public final void setPostProcessRequest(boolean enabled) {
		_postProcessRequest = enabled;
	}

	@ApiModelProperty
	@XmlElement
	public final boolean isProcessResponse() {
		return _processResponse;
	}

	public final void setProcessResponse(boolean enabled) {
		_processResponse = enabled;
	}

	@ApiModelProperty
	@XmlElement
	public final boolean isProcessRequest() {
		return _processRequest;
	}

	public final void setProcessRequest(boolean enabled) {
		_processRequest = enabled;
	}

	@ApiModelProperty
	@XmlElement
	public final boolean isPostProcessResponse() {
		return _postProcessResponse;
	}

	public final void setPostProcessResponse(boolean enabled) {
		_postProcessResponse = enabled;
	}

	@ApiModelProperty
	@XmlElement(name = "requestProcess")
	@DependsOn(accessor = "getRequestProcessTypeClass", methodName = "isProcessRequest")
	public String getRequestProcessName() {
		return _requestProcessName;
	}

	public final void setRequestProcessName(String name) {
		_requestProcessName = name;
	}

	@ApiModelProperty
	@XmlElement(name = "responseProcess")
	@DependsOn(accessor = "getResponseProcessTypeClass", methodName = "isProcessResponse")
	public String getResponseProcessName() {
		return _responseProcessName;
	}

	public final void setResponseProcessName(String name) {
		_responseProcessName = name;
	}

	@ApiParam(defaultValue = "TASK_LIST_GROUP")
	@ApiModelProperty
	@XmlElement
	@EnumValue(value = ProcessType.class, legalValues = {"TASK_LIST", "TASK_LIST_GROUP"})
	public final ProcessType getRequestProcessType() {
		return _requestProcessType;
	}

	public final Class<? extends ManagedObject> getRequestProcessTypeClass() {
		return _requestProcessType.getProcessTypeClass();
	}

	public final void setRequestProcessType(final ProcessType type) {
		_requestProcessType = type;
	}

	@ApiParam(defaultValue = "TASK_LIST_GROUP")
	@ApiModelProperty
	@XmlElement
	@EnumValue(value = ProcessType.class, legalValues = {"TASK_LIST", "TASK_LIST_GROUP"})
	public final ProcessType getResponseProcessType() {
		return _responseProcessType;
	}

	/**
	 * Response counterpart of getRequestProcessTypeClass, named by the response and post-response
	 * name getters.
	 */
	public final Class<? extends ManagedObject> getResponseProcessTypeClass() {
		return _responseProcessType.getProcessTypeClass();
	}

	public final void setResponseProcessType(final ProcessType type) {
		_responseProcessType = type;
	}

	@DependsOn(type = RegexFilterPolicy.class)
	@ApiModelProperty
	@XmlElement
	public String getPatternMatch() {
		return _patternMatch;
	}

	public void setPatternMatch(String patternMatch) {
		_patternMatch = patternMatch;
	}

	@ApiModelProperty
	@XmlElement
	public final List<String> getErrorCodes() {
		return _errorCodes;
	}

	/**
	 * A null argument is ignored and the current list stays. Otherwise, the list returned by
	 * FSProjectNode.validateEmptyErrorCodes is checked by LoggingConfiguration.validateErrorCodes
	 * and then stored. If either call throws, the assignment is skipped and the previous list
	 * remains.
	 */
	public final void setErrorCodes(final List<String> errorCodes) throws ValidationException {
		if (errorCodes != null) {
			List<String> validCodes = FSProjectNode.validateEmptyErrorCodes(errorCodes);
			LoggingConfiguration.validateErrorCodes(validCodes);
			this._errorCodes = validCodes;
		}
	}

	@ApiModelProperty
	@XmlElement
	public boolean isFilterCodes() {
		return _filterCodes;
	}

	public void setFilterCodes(boolean filterCodes) {
		this._filterCodes = filterCodes;
	}

	@ApiModelProperty
	@XmlElement
	public final boolean isLogLevelOverrideEnabled() {
		return _logLevelOverrideEnabled;
	}

	public final void setLogLevelOverrideEnabled(final boolean overriden) {
		_logLevelOverrideEnabled = overriden;
	}

	/**
	 * Serialized under the element name policyLogConfigurationEnabled rather than the property
	 * name.
	 */
	@ApiModelProperty
	@XmlElement(name = "policyLogConfigurationEnabled")
	public boolean isPolicyLogEnabled() {
		return _policyLogEnabled;
	}

	public void setPolicyLogEnabled(boolean enabled) {
		_policyLogEnabled = enabled;
	}

	@ApiModelProperty
	@XmlElement
	@EnumValue(value = LogLevelEnum.class, displayMethodName = "getLevel")
	@Required(isRequiredMethod = "isPolicyLogEnabled")
	@XmlJavaTypeAdapter(LogLevelAdapter.class)
	public String getPolicyLogLevel() {
		return _policyLogLevel;
	}

	public void setPolicyLogLevel(String policyLogLevel) {
		this._policyLogLevel = policyLogLevel;
	}
}

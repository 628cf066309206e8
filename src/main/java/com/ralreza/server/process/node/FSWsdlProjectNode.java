/*
 * Holds a WSDL policy's stored settings: the WSDL bytes with a compressed flag, switches for SOAP
 * envelope, header, body and WS-I validation, a set of disabled WS-I test names, pre- and
 * post-processing switches with process names and types for requests and responses, and
 * reliable-messaging settings. Every constructor funnels into the (name, type) one, which sets the
 * defaults. The equals method adds these settings on top of the parent's equality, while hashCode
 * stays with the parent's. The clone method deep-copies the mutable set and byte array. The
 * getDisplayParameterMap method rewrites the parent's display map into WSDL-specific audit
 * entries.
 */
package com.ralreza.server.process.node;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.process.task.ProcessDisplay;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.process.wsrm.ReliableMessagingPolicy;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyOperation;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyAccess;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.util.validation.constraints.EnumValue;
import com.wordnik.swagger.annotations.ApiModelProperty;
import com.wordnik.swagger.annotations.ApiParam;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A WSDL Project is an entity that represents a WSDL. It contains a XML
 * snapshot of the WSDL, settings related to the addition of gateway
 * security and processing information.
 */
@TaskLink(url = FSWsdlProjectNode.LINK_URL)
@ListLink(url = FSWsdlProjectNode.LIST_LINK_URL)
@ObjectType(displayKey = "FSWPR_TYPE")
@TaskIcon(file="wsdlPolicy.png")
@XmlRootElement(name = "wsdlPolicy")
@XmlType(name = "")
@PolicyAccess(resourceName="wsdlPolicies",
          operations={
              PolicyOperation.GET_POLICY_LIST,
              PolicyOperation.GET_POLICY,
              PolicyOperation.CREATE_POLICY,
              PolicyOperation.UPDATE_POLICY,
              PolicyOperation.CREATE_POLICY_COPY,
              PolicyOperation.REMOVE_POLICY,
              PolicyOperation.EXPORT_FSG,
              PolicyOperation.TRANSFER_FSG
          })
public class FSWsdlProjectNode extends FSProjectNode implements BufferHolder {

  // The single %s placeholder matches getLinkParams, which supplies exactly one value: the node's
  // id as a decimal string.
  public final static String LINK_URL = "/showWsdlPolicy.do?wsdlPolicyID=%s";
  public final static String LIST_LINK_URL = "/showWsdlPolicyList.do";

  private boolean _envelopeValidation;
  private boolean _headerValidation;
  private boolean _allowAdditionalHeaders;
  private boolean _bodyValidation;
  private boolean _wsiValidation;
  // Holds the WSDL XML, possibly compressed as _compressed says; the setter and getter hand over
  // this same array, and only clone copies it.
  private byte[] _buffer;
  // Being a set, a test name disabled twice is stored once; setDisabledWsi replaces the whole set
  // rather than merging into it.
  private Set<String> _disabledWsi;
  // Starts at the inherited DEFAULT_ID, which the constructor sets.
  private Integer _aggregateWsdlId;
  private String _wsdlLibraryName;

  // Policy Properties
  private boolean _processRequest;
  private boolean _postProcessRequest;
  private boolean _processResponse;
  private boolean _postProcessResponse;
  private String _postRequestProcessName;
  private String _postResponseProcessName;
  // The TASK_LIST_GROUP defaults match the ApiParam defaults declared on the type getters below.
  private ProcessType _postRequestProcessType = ProcessType.TASK_LIST_GROUP;
  private ProcessType _postResponseProcessType = ProcessType.TASK_LIST_GROUP;

  private boolean _compressed;
  private boolean _includeWSSPolicy;
  private boolean _wsrmEnabled;
  private String _wsrmPolicy;

  public FSWsdlProjectNode() {
    // Uses an empty name and the WSDL project node type.
    this("");
  }

  public FSWsdlProjectNode(final String name) {
    this(name, NodeType.FS_WSDL_PROJECT_NODE);
  }

  public FSWsdlProjectNode(final String name, NodeType type) {
    super(name, type);
    NodeTypes.clearBuffer(this);
    // The set must exist before any disableWsi call; it starts empty, so every WS-I test is
    // enabled by default.
    _disabledWsi = new HashSet<String>();
    setEnvelopeValidation(false);
    setHeaderValidation(false);
    // Of the validation switches, only additional headers is turned on at construction; the others
    // start off.
    setAllowAdditionalHeaders(true);
    setBodyValidation(false);
    setWsiValidation(false);
    setAggregateWsdlId(DEFAULT_ID);
  }

  /**
   * @return boolean flag to enable envelope validation.
   */
  @ApiModelProperty
  @XmlElement
  public boolean isEnvelopeValidation() {
    return _envelopeValidation;
  }

  public void setEnvelopeValidation(final boolean value) {
    _envelopeValidation = value;
  }

  /**
   * @return boolean flug to enable header validation.
   */
  @ApiModelProperty
  @XmlElement
  public boolean isHeaderValidation() {
    return _headerValidation;
  }

  public void setHeaderValidation(final boolean value) {
    _headerValidation = value;
  }

  /**
   * @return boolean flug to allow addition headers validation.
   */
  @ApiModelProperty
  @XmlElement
  public boolean isAllowAdditionalHeaders() {
    return _allowAdditionalHeaders;
  }

  public void setAllowAdditionalHeaders(final boolean value) {
    _allowAdditionalHeaders = value;
  }

  /**
   * @return boolean flug to enable body validation.
   */
  @ApiModelProperty
  @XmlElement
  public boolean isBodyValidation() {
    return _bodyValidation;
  }

  public void setBodyValidation(final boolean value) {
    _bodyValidation = value;
  }

  /**
   * @return boolean flug to enable WS-I compatibility validation.
   */
  @ApiModelProperty
  @XmlElement
  public boolean isWsiValidation() {
    return _wsiValidation;
  }

  public void setWsiValidation(final boolean value) {
    _wsiValidation = value;
  }

  /**
   * Disable a specific WS-I test.
   * 
   * @param name Name of the WS-I assertion.
   */
  public void disableWsi(final String name) {
    // Adding a name that is already disabled leaves the set unchanged.
    _disabledWsi.add(name);
  }

  /**
   * Enable a specific WS-I test.
   * 
   * @param name Name of the WS-I assertion.
   */
  public void enableWsi(final String name) {
    // Removing a name that was never disabled does nothing.
    _disabledWsi.remove(name);
  }

  /**
   * @return an array containing the names of disabled WS-I tests.
   */
  public String[] getDisabledWsi() {
    // Returns a fresh array whose order follows HashSet iteration, not the order in which names
    // were disabled.
    return _disabledWsi.toArray(new String[0]);
  }

  /**
   * @return a set containing the names of disabled WS-I tests.
   */
  public Set<String> disabledWsiSet() {
    // Returns a copy, so changes the caller makes to it never reach this node.
    return new HashSet<String>(_disabledWsi);
  }

  public void setDisabledWsi(final String[] names) {
    // The old set is dropped before the loop runs, so a null array throws NullPointerException
    // after the node has already lost its disabled tests.
    _disabledWsi = new HashSet<String>();
    for (String name : names) {
      disableWsi(name);
    }
  }

  /**
   * @return int ID of the aggregate WSDL this WSDL is included in.
   */
  public Integer getAggregateWsdlId() {
    return _aggregateWsdlId;
  }

  public void setAggregateWsdlId(final Integer aggregateWsdlId) {
    _aggregateWsdlId = aggregateWsdlId;
  }

  public String getWsdlLibraryName() {
    return _wsdlLibraryName;
  }

  public void setWsdlLibraryName(String name) {
    _wsdlLibraryName = name;
  }

  /**
   * @return byte array of the XML representation of the actual WSDL.
   */
  @Override
  public byte[] getBuffer() {
    return _buffer;
  }

  @Override
  public void setBuffer(final byte[] xmlFile) {
    // Stores the caller's array as is; the compressed flag is set separately and must be kept in
    // step with the content.
    _buffer = xmlFile;
  }

  /**
   * @return true if the WSDL is compressed.
   */
  @Override
  public final boolean isCompressed() {
    return _compressed;
  }

  @Override
  public final void setCompressed(final boolean compressed) {
    _compressed = compressed;
  }

  @ApiModelProperty
  @XmlElement
  public final boolean isProcessRequest() {
    return _processRequest;
  }

  public final void setProcessRequest(final boolean processRequest) {
    _processRequest = processRequest;
  }

  @ApiModelProperty
  @XmlElement
  public final boolean isPostProcessRequest() {
    return _postProcessRequest;
  }

  public final void setPostProcessRequest(final boolean postProcessRequest) {
    _postProcessRequest = postProcessRequest;
  }

  @ApiModelProperty
  @XmlElement
  public final boolean isProcessResponse() {
    return _processResponse;
  }

  public final void setProcessResponse(final boolean processResponse) {
    _processResponse = processResponse;
  }

  @ApiModelProperty
  @XmlElement
  public final boolean isPostProcessResponse() {
    return _postProcessResponse;
  }

  public final void setPostProcessResponse(final boolean postProcessResponse) {
    _postProcessResponse = postProcessResponse;
  }

  /**
   * @deprecated Use setPostRequestProcessName instead.
   */
  @Deprecated
  public final void setPostRequestTaskListGroup(final String taskListGroup) {
    // Unlike the setter it forwards to, this deprecated form also marks the node to be saved.
    setPostRequestProcessName(taskListGroup);
    setMarkedToBeSaved(true);
  }

  /**
   * @deprecated Use setPostResponseProcessName instead.
   */
  @Deprecated
  public final void setPostResponseTaskListGroup(final String taskListGroup) {
    setPostResponseProcessName(taskListGroup);
    setMarkedToBeSaved(true);
  }

  @ApiModelProperty
  @XmlElement(name = "postRequestProcess")
  @DependsOn(accessor = "getPostRequestProcessTypeClass", methodName = "isPostProcessRequest")
  public final String getPostRequestProcessName() {
    return _postRequestProcessName;
  }

  public final void setPostRequestProcessName(String postRequestProcessName) {
    _postRequestProcessName = postRequestProcessName;
  }

  @ApiModelProperty
  @XmlElement(name = "postResponseProcess")
  @DependsOn(accessor = "getPostResponseProcessTypeClass", methodName = "isPostProcessResponse")
  public final String getPostResponseProcessName() {
    return _postResponseProcessName;
  }

  public final void setPostResponseProcessName(String postResponseProcessName) {
    _postResponseProcessName = postResponseProcessName;
  }

  @ApiParam(defaultValue = "TASK_LIST_GROUP")
  @ApiModelProperty
  @XmlElement
  @EnumValue(value = ProcessType.class, legalValues = { "TASK_LIST", "TASK_LIST_GROUP" })
  public final ProcessType getPostRequestProcessType() {
    return _postRequestProcessType;
  }

  public Class<? extends ManagedObject> getPostRequestProcessTypeClass() {
    // Throws NullPointerException if the request type has been set to null.
    return _postRequestProcessType.getProcessTypeClass();
  }

  public final void setPostRequestProcessType(ProcessType postRequestProcessType) {
    _postRequestProcessType = postRequestProcessType;
  }

  @ApiParam(defaultValue = "TASK_LIST_GROUP")
  @ApiModelProperty
  @XmlElement
  @EnumValue(value = ProcessType.class, legalValues = { "TASK_LIST", "TASK_LIST_GROUP" })
  public final ProcessType getPostResponseProcessType() {
    return _postResponseProcessType;
  }

  public Class<? extends ManagedObject> getPostResponseProcessTypeClass() {
    return _postResponseProcessType.getProcessTypeClass();
  }

  public final void setPostResponseProcessType(ProcessType postResponseProcessType) {
    _postResponseProcessType = postResponseProcessType;
  }

  /**
   * @return always false for WSDL policies.
   */
  public boolean isWebServiceLocallyImplemented() {
    return false;
  }

  public final void setIncludeWSSPolicy(boolean includeWSSPolicy){
    _includeWSSPolicy = includeWSSPolicy;
  }

  public final boolean isIncludeWSSPolicy() {
    return _includeWSSPolicy;
  }

  public final boolean isEnableReliableMessaging(){
    return _wsrmEnabled;
  }

  public final void setEnableReliableMessaging(boolean wsrmEnabled){
    _wsrmEnabled = wsrmEnabled;
  }

  @DependsOn(type = ReliableMessagingPolicy.class, methodName = "isEnableReliableMessaging" )
  public final String getReliableMessagingPolicy() {
    return _wsrmPolicy;
  }

  public final void setReliableMessagingPolicy(String reliableMessagingPolicy) {
    _wsrmPolicy = reliableMessagingPolicy;
  }

  @Override
  public boolean equals(final Object obj) {
    // The parent's equality is checked first, and the instanceof check makes a plain parent-type
    // object unequal even if super.equals accepts it.
    boolean areEqual = super.equals(obj) && obj instanceof FSWsdlProjectNode;
    if (areEqual) {
      FSWsdlProjectNode node = (FSWsdlProjectNode) obj;
      // Because of &=, every later comparison still runs after one fails. The disabled WS-I set,
      // aggregate WSDL id and library name take no part in this comparison.
      areEqual &= DeepObjects.areEqual(node._envelopeValidation, _envelopeValidation);
      areEqual &= DeepObjects.areEqual(node._headerValidation, _headerValidation);
      areEqual &= DeepObjects.areEqual(node._allowAdditionalHeaders, _allowAdditionalHeaders);
      areEqual &= DeepObjects.areEqual(node.isIncludeWSSPolicy(), isIncludeWSSPolicy());
      areEqual &= DeepObjects.areEqual(node._bodyValidation, _bodyValidation);
      areEqual &= DeepObjects.areEqual(node._wsiValidation, _wsiValidation);
      areEqual &= DeepObjects.areEqual(node.isCompressed(), isCompressed());
      areEqual &= DeepObjects.areEqual(node.getBuffer(), getBuffer());
      areEqual &= DeepObjects.areEqual(node.isProcessRequest(), isProcessRequest());
      areEqual &= DeepObjects.areEqual(node.isPostProcessRequest(), isPostProcessRequest());
      areEqual &= DeepObjects.areEqual(node.isProcessResponse(), isProcessResponse());
      areEqual &= DeepObjects.areEqual(node.isPostProcessResponse(), isPostProcessResponse());
      areEqual &= DeepObjects.deepEquals(node.getRequestProcessName(), getRequestProcessName());
      areEqual &= DeepObjects.deepEquals(node.getRequestProcessType(), getRequestProcessType());
      areEqual &= DeepObjects.deepEquals(node.getPostRequestProcessName(), getPostRequestProcessName());
      areEqual &= DeepObjects.deepEquals(node.getPostRequestProcessType(), getPostRequestProcessType());
      areEqual &= DeepObjects.deepEquals(node.getResponseProcessName(), getResponseProcessName());
      areEqual &= DeepObjects.deepEquals(node.getResponseProcessType(), getResponseProcessType());
      areEqual &= DeepObjects.deepEquals(node.getPostResponseProcessName(), getPostResponseProcessName());
      areEqual &= DeepObjects.deepEquals(node.getPostResponseProcessType(), getPostResponseProcessType());
      areEqual &= DeepObjects.areEqual(node.isEnableReliableMessaging(), isEnableReliableMessaging());
      areEqual &= DeepObjects.deepEquals(node.getReliableMessagingPolicy(), getReliableMessagingPolicy());
    }
    return areEqual;
  }

  @Override
  public int hashCode() {
    // Any node this equals accepts has already passed super.equals, so reusing the parent's hash
    // stays consistent as long as the parent's own pair is; the WSDL settings don't affect the
    // hash.
    return super.hashCode();
  }

  @Override
  public Map<String, String> getDisplayParameterMap() {
    Map<String, String> m = super.getDisplayParameterMap();

    // Drops the parent's entries under these three keys before the WSDL-specific entries are
    // added.
    m.remove(ResourceBundleWrapper.LOGGING.getString("ND_PROJECT_WAF_POLICY"));
    m.remove(ResourceBundleWrapper.LOGGING.getString("ND_PROJECT_REQUEST_TASK_LIST_GROUP"));
    m.remove(ResourceBundleWrapper.LOGGING.getString("ND_PROJECT_RESPONSE_TASK_LIST_GROUP"));

    m.put(ResourceBundleWrapper.LOGGING.getString("ND_WSDL_INCLUDE_WSS_POLICY"), LogUtils.yesNo(isIncludeWSSPolicy()));
    m.put(ResourceBundleWrapper.LOGGING.getString("ND_WSDL_VALIDATE_SOAP_ENVELOPE"), LogUtils.yesNo(_envelopeValidation));
    m.put(ResourceBundleWrapper.LOGGING.getString("ND_WSDL_VALIDATE_SOAP_HEADERS"), LogUtils.yesNo(_headerValidation));
    m.put(ResourceBundleWrapper.LOGGING.getString("ND_WSDL_ALLOW_ADDITIONAL_HEADERS"),
        LogUtils.yesNo(_allowAdditionalHeaders));
    m.put(ResourceBundleWrapper.LOGGING.getString("ND_WSDL_VALIDATE_SOAP_BODY"), LogUtils.yesNo(_bodyValidation));
    m.put(ResourceBundleWrapper.LOGGING.getString("ND_WSDL_VALIDATE_USING_WSI"), LogUtils.yesNo(_wsiValidation));

    // Builds a space-separated list with a leading space. For example, {"A", "B"} gives " A B" in
    // hash order, and an empty set gives "".
    String value = "";
    for (final Iterator<String> i = _disabledWsi.iterator(); i.hasNext();) {
      value += " " + i.next();
    }
    m.put(ResourceBundleWrapper.LOGGING.getString("ND_WSDL_DISABLE_WSI_TESTS"), value);

    // The parent's two processing entries are replaced by the four pairs of pre- and post-stage
    // entries added below.
    m.remove(ResourceBundleWrapper.LOGGING.getString("ND_PROJECT_REQUEST_PROCESSING"));
    m.remove(ResourceBundleWrapper.LOGGING.getString("ND_PROJECT_RESPONSE_PROCESSING"));

    // Each call adds two entries: a yes/no flag for the stage, and the process shown for that
    // stage.
    addAuditLog(m, "ND_WSDL_PRE_PROCESS_REQUESTS", isProcessRequest(), "ND_WSDL_PRE_REQUEST_PROCESSING", getRequestProcessName(), getRequestProcessType());
    addAuditLog(m, "ND_WSDL_POST_PROCESS", isPostProcessRequest(), "ND_WSDL_POST_REQUEST_PROCESSING", getPostRequestProcessName(), getPostRequestProcessType());

    addAuditLog(m, "ND_WSDL_PRE_PROCESS_RESPONSE", isProcessResponse(), "ND_WSDL_PRE_RESPONSE_PROCESSING", getResponseProcessName(), getResponseProcessType());
    addAuditLog(m, "ND_WSDL_POST_PROCESS_RESPONSES", isPostProcessResponse(), "ND_WSDL_POST_RESPONSE_PROCESSING", getPostResponseProcessName(), getPostResponseProcessType());

    FSVirtualDirectoryNode.addWsrmPolicyName(m,"ND_WSDL_RELIABLE_MESSAGING_POLICY", isEnableReliableMessaging(), getReliableMessagingPolicy());

    return m;
  }

  // Writes the yes/no flag under the first key. The second key always gets an entry, but it holds
  // the process display only when the flag is true. For example, with processRequest false the
  // flag reads no and the process entry is "".
  private void addAuditLog(Map<String, String> m, String preRequestProcessingKey, boolean processRequest, String preRequestProcessingPolicyKey, String processName, ProcessType processType) {
    m.put(ResourceBundleWrapper.LOGGING.getString(preRequestProcessingKey), LogUtils.yesNo(processRequest));
    String value = "";
    if (processRequest) {
      value = ProcessDisplay.getProcessDisplay(processName, processType);
    }
    m.put(ResourceBundleWrapper.LOGGING.getString(preRequestProcessingPolicyKey), value);
  }

  @ApiModelProperty
  @XmlElement(name = "requestProcess")
  @DependsOn(accessor = "getRequestProcessTypeClass", methodName = "isProcessRequest")
  @Override
  public String getRequestProcessName() {
    // Overrides only to attach the XML element name and dependency annotations; the value comes
    // straight from the parent.
    return super.getRequestProcessName();
  }

  @ApiModelProperty
  @XmlElement(name = "responseProcess")
  @DependsOn(accessor = "getResponseProcessTypeClass", methodName = "isProcessResponse")
  @Override
  public String getResponseProcessName() {
    return super.getResponseProcessName();
  }

  @Override
  public String[] getLinkParams() {
    // Integer.toString takes an int, so the Integer id is unboxed, and a null id throws
    // NullPointerException.
    return new String[] { Integer.toString(getId()) };
  }

  @Override
  public FSWsdlProjectNode clone() {
    // super.clone copies fields shallowly, so the set and array below are copied to keep the clone
    // from sharing them; the other fields are booleans, strings, enums and Integer, which the
    // copies can share.
    FSWsdlProjectNode newNode = (FSWsdlProjectNode) super.clone();

    // A null set or buffer stays null in the clone.
    if (_disabledWsi != null) {
      newNode._disabledWsi = new HashSet<String>();
      newNode._disabledWsi.addAll(_disabledWsi);
    }

    if (_buffer != null) {
      newNode._buffer = _buffer.clone();
    }

    return newNode;
  }

}

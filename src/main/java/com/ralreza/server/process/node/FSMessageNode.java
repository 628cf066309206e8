package com.ralreza.server.process.node;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.schema.FSXSDUtils;
import com.ralreza.server.process.task.ProcessDisplay;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.process.wsdl.RuntimeOperation;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyAccess;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyOperation;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.UrlEncoder;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.util.validation.constraints.EnumValue;
import com.ralreza.web.WebUtils;
import com.wordnik.swagger.annotations.ApiModelProperty;
import com.wordnik.swagger.annotations.ApiParam;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * {@code WSDL} message node representing a QName
 *
 */
@ListLink(url = FSMessageNode.LIST_LINK_URL)
@ObjectType(displayKey = "ND_MESSAGE_TYPE")
@XmlRootElement(name = "message")
@PolicyAccess(
        resourceName = "messages", operations = {PolicyOperation.GET_POLICY, PolicyOperation.UPDATE_POLICY})
@XmlType(name = "")
@XmlAccessorType(XmlAccessType.NONE)
public class FSMessageNode extends FSFolderNode implements BufferHolder {

    /**
     * list link url
     */
    public static final String LIST_LINK_URL = "/showWsdlServices.do?wsdlPolicyID=%s";

    /**
     * Message type: {@code 0}
     */
    public static final int TYPE_INPUT = 0;
    /**
     * Message type: {@code 1}
     */
    public static final int TYPE_OUTPUT = 1;
    /**
     * Message type: {@code 2}
     */
    public static final int TYPE_FAULT = 2;

    // Stays null until setBuffer is called; no constructor sets it.
    private byte[] _buffer;

    // The TYPE_ constants are 0 to 2, but setMessageType stores any int without checking.
    private int _messageType;
    private boolean _useProjectSettings;
    private boolean _envelopeValidation;
    private boolean _headerValidation;
    private boolean _allowAdditionalHeaders;
    private boolean _bodyValidation;
    private boolean _wsiValidation;
    private RuntimeOperation _runtimeOperation;
    private QName[] _qnHeaders;
    private String _processName;
    private ProcessType _processType;
    private boolean _compressed;

    /**
     * Default constructor
     */
    public FSMessageNode() {
        this("");
    }

    /**
     * Constructor that sets the node name
     *
     * @param name node name
     */
    public FSMessageNode(final String name) {
        super(name, NodeType.FS_MESSAGE_NODE);
        // Assigned directly. The TASK_LIST_GROUP default matches the ApiParam default declared on
        // getProcessType.
        _processType = ProcessType.TASK_LIST_GROUP;
        setMessageType(TYPE_INPUT);
        // With project settings in use, the per-message flags set below are still stored but show
        // as blank in getDisplayParameterMap.
        setUseProjectSettings(true);
        setEnvelopeValidation(true);
        setHeaderValidation(true);
        setAllowAdditionalHeaders(false);
        setBodyValidation(true);
        setWsiValidation(false);
        // Starts as an empty array rather than null. Since setHeaders ignores null, getHeaders
        // never returns null.
        setHeaders(new QName[0]);
    }


    @Override
    public byte[] getBuffer() {
        return _buffer;
    }

    @Override
    public void setBuffer(final byte[] buffer) {
        _buffer = buffer;
    }

    @Override
    public final boolean isCompressed() {
        return _compressed;
    }

    @Override
    public final void setCompressed(final boolean compressed) {
        _compressed = compressed;
    }

    /**
     * Retrieve the message type flag
     *
     * @return message type
     */
    public int getMessageType() {
        return _messageType;
    }

    /**
     * Set the message type flag
     *
     * @param messageType message type
     */
    public void setMessageType(final int messageType) {
        _messageType = messageType;
    }

    /**
     * Retrieve the value for the use project settings flag
     *
     * @return true if the message properties are inherited from the project
     */
    public boolean isUseProjectSettings() {
        return _useProjectSettings;
    }

    /**
     * Set the use project settings flag
     *
     * @param useProjectSettings true if the message properties are inherited from the project
     */
    public void setUseProjectSettings(final boolean useProjectSettings) {
        _useProjectSettings = useProjectSettings;
    }

    /**
     * Retrieve the {@code envelope} validation flag
     *
     * @return true if the envelope is validated
     */
    public boolean isEnvelopeValidation() {
        return _envelopeValidation;
    }

    /**
     * Set the {@code envelope} validation flag
     *
     * @param envelopeValidation true if the envelope should be validated
     */
    public void setEnvelopeValidation(final boolean envelopeValidation) {
        _envelopeValidation = envelopeValidation;
    }

    /**
     * Retrieve the {@code header} validation flag
     *
     * @return true if the header should be validated
     */
    public boolean isHeaderValidation() {
        return _headerValidation;
    }

    /**
     * Set the {@code header} validation flag
     *
     * @param headerValidation true if the header should be validated
     */
    public void setHeaderValidation(final boolean headerValidation) {
        _headerValidation = headerValidation;
    }

    /**
     * Retrieve the flag for whether additional headers are allowed
     *
     * @return true if additional headers are allowed
     */
    public boolean isAllowAdditionalHeaders() {
        return _allowAdditionalHeaders;
    }

    /**
     * Set the flag for whether additional headers are allowed
     *
     * @param allowAdditionalHeaders true if additional headers are allowed
     */
    public void setAllowAdditionalHeaders(final boolean allowAdditionalHeaders) {
        _allowAdditionalHeaders = allowAdditionalHeaders;
    }

    /**
     * Retrieve the {@code body} validation flag
     *
     * @return true if the body should be validated
     */
    public boolean isBodyValidation() {
        return _bodyValidation;
    }

    /**
     * Set the {@code body} validation flag
     *
     * @param bodyValidation true if the body should be validated
     */
    public void setBodyValidation(final boolean bodyValidation) {
        _bodyValidation = bodyValidation;
    }

    /**
     * Retrieve the value for whether the {@code WSI} output should be checked
     *
     * @return true if the {@code WSI} output should be checked
     */
    public boolean isWsiValidation() {
        return _wsiValidation;
    }

    /**
     * Set the value for whether the {@code WSI} output should be checked
     *
     * @param wsiValidation true if the {@code WSI} output should be checked
     */
    public void setWsiValidation(final boolean wsiValidation) {
        _wsiValidation = wsiValidation;
    }

    /**
     * Retrieve the runtime operation
     *
     * @return runtime operation
     */
    public RuntimeOperation getRuntimeOperation() {
        return _runtimeOperation;
    }

    /**
     * Set the runtime operation
     *
     * @param operation runtime operation
     */
    public void setRuntimeOperation(final RuntimeOperation operation) {
        _runtimeOperation = operation;
    }

    /**
     * Retrieve the namespace-qualified name of the message
     *
     * @return message qualified name
     */
    public QName getQName() {
        // Throws NullPointerException until setRuntimeOperation has been called, because no
        // constructor sets one.
        return _runtimeOperation.getQName();
    }

    /**
     * Retrieve the qualified headers
     *
     * @return qualified headers
     */
    public QName[] getHeaders() {
        return _qnHeaders;
    }

    /**
     * Set the new headers; {@code null} is ignored
     *
     * @param names list of names
     */
    public void setHeaders(final QName[] names) {
        // Stores the caller's array without copying, so later changes to that array show through
        // getHeaders.
        if (names != null) {
            _qnHeaders = names;
        }
    }

    /**
     * Set the name of the {@code TaskList} or {@code TaskListGroup} and mark this node to be saved
     *
     * @param processName name of the task list to bind to this WSDL message
     */
    @Deprecated
    public final void setTaskListGroup(final String processName) {
        // Unlike setProcessName, this also flags the node for saving.
        setProcessName(processName);
        setMarkedToBeSaved(true);
    }

    /**
     * Retrieve the name of the preprocess assigned to this WSDL message
     *
     * @return name of process
     */
    @ApiModelProperty
    @XmlElement(name = "preProcess")
    @DependsOn(accessor = "getProcessTypeClass")
    public final String getProcessName() {
        return _processName;
    }

    /**
     * Set the name of the preprocess to be assigned to this WSDL message
     *
     * @param processName name of process
     */
    public final void setProcessName(final String processName) {
        _processName = processName;
    }

    /**
     * Retrieve type of process assigned to this WSDL message, defaulting to task list group
     *
     * @return process type
     */
    @ApiParam(defaultValue = "TASK_LIST_GROUP")
    @ApiModelProperty
    @XmlElement
    @EnumValue(value = ProcessType.class, legalValues = {"TASK_LIST", "TASK_LIST_GROUP"})
    public final ProcessType getProcessType() {
        return _processType;
    }

    /**
     * Retrieve the class of the process assigned to this WSDL message
     *
     * @return class of process
     */
    public final Class<? extends ManagedObject> getProcessTypeClass() {
        // Throws NullPointerException if setProcessType was given null.
        return _processType.getProcessTypeClass();
    }

    /**
     * Set the type of process to be assigned to this WSDL message
     *
     * @param type process type
     */
    public final void setProcessType(final ProcessType type) {
        _processType = type;
    }


    @Override
    public boolean equals(final Object object) {
        boolean sameAs = super.equals(object);
        sameAs = sameAs && object instanceof FSMessageNode;
        if (sameAs) {
            final FSMessageNode that = (FSMessageNode) object;
            // Compares every message setting but not the buffer or the compressed flag.
            sameAs = DeepObjects.areEqual(that._messageType, this._messageType) &&
                    DeepObjects.areEqual(that._useProjectSettings, this._useProjectSettings) &&
                    DeepObjects.areEqual(that._envelopeValidation, this._envelopeValidation) &&
                    DeepObjects.areEqual(that._headerValidation, this._headerValidation) &&
                    DeepObjects.areEqual(that._allowAdditionalHeaders, this._allowAdditionalHeaders) &&
                    DeepObjects.areEqual(that._bodyValidation, this._bodyValidation) &&
                    DeepObjects.areEqual(that._wsiValidation, this._wsiValidation) &&
                    DeepObjects.deepEquals(that._runtimeOperation, this._runtimeOperation) &&
                    DeepObjects.areEqual(that._qnHeaders, this._qnHeaders) &&
                    DeepObjects.deepEquals(that._processName, this._processName) &&
                    DeepObjects.deepEquals(that._processType, this._processType);
        }
        return sameAs;
    }

    @ApiModelProperty(position = -2)
    @XmlElement(name = "name")
    @Override
    public String getDisplayName() {
        return super.getDisplayName();
    }

    @Override
    public int hashCode() {
        // Only the base fields are hashed. Equal messages also pass super.equals, so they still
        // hash alike.
        return super.hashCode();
    }

    @Override
    public FSMessageNode clone() {
        final FSMessageNode messageNode = (FSMessageNode) super.clone();
        if (_buffer != null) {
            // The buffer, runtime operation and header array are cloned so the copy can be changed
            // independently. The QName elements are shared, and QName is immutable.
            messageNode._buffer = _buffer.clone();
        }
        if (_runtimeOperation != null) {
            messageNode._runtimeOperation = _runtimeOperation.clone();
        }
        if (_qnHeaders != null) {
            messageNode._qnHeaders = _qnHeaders.clone();
        }
        return messageNode;
    }


    @Override
    public Map<String, String> getDisplayParameterMap() {
        final Map<String, String> map = super.getDisplayParameterMap();

        // When project settings are in use, the five per-message flags show as empty strings,
        // because the project's values apply instead.
        map.put(ResourceBundleWrapper.LOGGING.getString("ND_MESSAGE_USE_PROJECT_SETTINGS"),
                LogUtils.yesNo(_useProjectSettings));
        map.put(ResourceBundleWrapper.LOGGING.getString("ND_MESSAGE_VALIDATE_ENVELOPE"),
                _useProjectSettings ? "" : LogUtils.yesNo(_envelopeValidation));
        map.put(ResourceBundleWrapper.LOGGING.getString("ND_MESSAGE_VALIDATE_HEADERS"),
                _useProjectSettings ? "" : LogUtils.yesNo(_headerValidation));
        map.put(ResourceBundleWrapper.LOGGING.getString("ND_MESSAGE_ALLOW_ADDITIONAL_HEADERS"),
                _useProjectSettings ? "" : LogUtils.yesNo(_allowAdditionalHeaders));
        map.put(ResourceBundleWrapper.LOGGING.getString("ND_MESSAGE_VALIDATE_BODY"),
                _useProjectSettings ? "" : LogUtils.yesNo(_bodyValidation));
        map.put(ResourceBundleWrapper.LOGGING.getString("ND_MESSAGE_WSI_VALIDATE"),
                _useProjectSettings ? "" : LogUtils.yesNo(_wsiValidation));
        ProcessDisplay.addProcessEntry(ResourceBundleWrapper.LOGGING.getString("ND_MESSAGE_PROCESSING"),
                _processName, _processType, map);
        FSXSDUtils.collectFacetValues(map, this, ResourceBundleWrapper.LOGGING.getString("ND_MESSAGE_ELEMENT"));

        return map;
    }

    @Override
    public String[] getLinkParams() {
        // The second element is the owning WSDL policy id, or "-1" when the node is unbound.
        return new String[]{Integer.toString(getId()), Integer.toString(getWsdlPolicyId())};
    }

    @Override
    public String getListParam() {
        return Integer.toString(getWsdlPolicyId());
    }

    private Integer getWsdlPolicyId() {
        final NamespaceManager manager = NamespaceManager.getInstance();
        try {
            // Resolves the project through the parent's id. An UnboundNodeException yields -1
            // instead of failing the link.
            final Node wsdlPolicy = manager.getProjectOf(manager.getParentId(getId()));
            return wsdlPolicy.getId();
        } catch (UnboundNodeException e) {
            return -1;
        }
    }

    @Override
    public String getLink() {
        try {
            final Node wsdlPolicy = NamespaceManager.getInstance().getProjectOf(this);
            // bottomSource is itself a path with its own query, so it is URL-encoded as UTF-8 to
            // keep its "?" and "=" from splitting the outer query. For policy 7 and reference name
            // "42", the inner value is the message action path plus "?messageID=42", all
            // percent-encoded.
            return WebUtils.getWsdlActionPath("/showWsdlPolicy.do", wsdlPolicy.getId()) + "?wsdlPolicyID=" +
                    wsdlPolicy.getId() + "&bottomSource=" + UrlEncoder.encodeUtf8(WebUtils.getWsdlActionPath("/showWsdlMessage.do",
                    wsdlPolicy.getId()) + "?messageID=" + this.getReferenceName());
        } catch (UnboundNodeException e) {
            // An unbound node still gets the superclass's generic link, and the failure is only
            // logged.
            SYSTEM_LOG.warning("Could not retrieve link", e);
            return super.getLink();
        }
    }
}

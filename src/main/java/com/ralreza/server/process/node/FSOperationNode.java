/*
 * Describes one operation inside a WSDL project tree: whether it is enabled, how it is forwarded
 * to a remote policy, path and URI, which ACL policy and IdP group apply, and which local process
 * handles it when the web service is implemented locally. String fields start as empty strings and
 * their null-ignoring setters keep them non-null. The node reports its settings as a display map
 * for logging. It builds its links by asking NamespaceManager for the project that contains it.
 */
package com.ralreza.server.process.node;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ListLink;
import com.ralreza.annotation.ObjectType;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.idp.IdpGroup;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.task.ProcessDisplay;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyAccess;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyOperation;
import com.ralreza.server.security.access.AclPolicy;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.StringUtils;
import com.ralreza.util.UrlEncoder;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.WebUtils;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB access type NONE means only getters marked with XmlElement (aclPolicy and name) are
 * serialized under the "operation" root element.
 */
@ListLink(url = FSOperationNode.LIST_LINK_URL)
@ObjectType(displayKey = "FSOPN_TYPE")
@XmlRootElement(name = "operation")
@XmlType(name = "")
@XmlAccessorType(XmlAccessType.NONE)
@PolicyAccess(resourceName = "operations", operations = {PolicyOperation.GET_POLICY, PolicyOperation.UPDATE_POLICY})
public class FSOperationNode extends FSFolderNode {
    // The single %s slot matches the single value returned by getListParam.
    public static final String LIST_LINK_URL = "/showWsdlServices.do?wsdlPolicyID=%s";
    private boolean _enabled;
    private String _strRemotePolicy;
    private String _strRemotePath;
    private String _hostHeader;
    private String _strRemoteURI;
    // Not set in the constructors, so this stays null until setOriginalRemoteURI receives a
    // non-null value; equals therefore compares it null-safely.
    private String _strOriginalRemoteURI;
    private String _strAclPolicy;
    private Integer _aggregateOpId;
    private String _idpGroupReferenceName;
    private boolean _webServiceLocallyImplemented;
    private String _processName;
    // Callers that never choose a process type get the task list group type.
    private ProcessType _processType = ProcessType.TASK_LIST_GROUP;

    public FSOperationNode() {
        this("");
    }

    // Starting the string fields at "" plus the null-ignoring setters means the remote policy,
    // path, URI and ACL getters never return null. Host header, IdP group and process name have no
    // such default and can be null.
    public FSOperationNode(String name) {
        super(name, NodeType.FS_OPERATION_NODE);
        setEnabled(true);
        setRemotePolicyName("");
        setRemotePath("");
        setRemoteURI("");
        setAclPolicyName("");
        setAggregateOpId(DEFAULT_ID);
    }

    public boolean isEnabled() {
        return _enabled;
    }

    public void setEnabled(boolean isEnabled) {
        _enabled = isEnabled;
    }

    @DependsOn(type = AbstractNetworkPolicy.class)
    public String getRemotePolicyName() {
        return _strRemotePolicy;
    }

    // A null argument is ignored and the previous value is kept, rather than clearing the field.
    public void setRemotePolicyName(String strName) {
        if (strName != null) {
            _strRemotePolicy = strName;
        }
    }

    public String getRemotePath() {
        return _strRemotePath;
    }

    public void setRemotePath(String strPath) {
        if (strPath != null) {
            _strRemotePath = strPath;
        }
    }

    public String getRemoteURI() {
        return _strRemoteURI;
    }

    public String getOriginalRemoteURI() {
        return _strOriginalRemoteURI;
    }

    public Integer getAggregateOpId() {
        return _aggregateOpId;
    }

    public void setAggregateOpId(Integer id) {
        _aggregateOpId = id;
    }

    public void setRemoteURI(String strURI) {
        if (strURI != null) {
            _strRemoteURI = strURI;
        }
    }

    public void setOriginalRemoteURI(String strURI) {
        if (strURI != null) {
            _strOriginalRemoteURI = strURI;
        }
    }

    @DependsOn(type = AclPolicy.class)
    @ApiModelProperty
    @XmlElement(name = "aclPolicy")
    public String getAclPolicyName() {
        return _strAclPolicy;
    }

    public void setAclPolicyName(String strName) {
        if (strName != null) {
            _strAclPolicy = strName;
        }
    }

    @Override
    @ApiModelProperty
    @XmlElement(name = "name")
    public String getDisplayName() {
        return super.getDisplayName();
    }

    public final boolean isWebServiceLocallyImplemented() {
        return _webServiceLocallyImplemented;
    }

    public final void setWebServiceLocallyImplemented(boolean implemented) {
        _webServiceLocallyImplemented = implemented;
    }

    // Unlike setProcessName, this also flags the node for saving.
    @Deprecated
    public final void setTaskListGroup(String flowName) {
        setProcessName(flowName);
        setMarkedToBeSaved(true);
    }

    @DependsOn(accessor = "getProcessTypeClass", methodName = "isWebServiceLocallyImplemented")
    public final String getProcessName() {
        return _processName;
    }

    public final Class<? extends ManagedObject> getProcessTypeClass() {
        return _processType.getProcessTypeClass();
    }

    public final void setProcessName(String flowName) {
        _processName = flowName;
    }

    public final ProcessType getProcessType() {
        return _processType;
    }

    public final void setProcessType(ProcessType type) {
        _processType = type;
    }

    public void setIdpGroup(String idpGroup) {
        _idpGroupReferenceName = idpGroup;
    }

    @DependsOn(type = IdpGroup.class)
    public String getIdpGroup() {
        return _idpGroupReferenceName;
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof check follows super.equals so the cast below is only made on an operation
        // node. Host header, aggregate operation id and IdP group are not compared.
        boolean blnOut = super.equals(obj) && obj instanceof FSOperationNode;
        if (blnOut) {
            FSOperationNode me = (FSOperationNode) obj;
            blnOut = DeepObjects.areEqual(me._enabled, _enabled) &&
                    DeepObjects.deepEquals(me._strRemotePolicy, _strRemotePolicy) &&
                    DeepObjects.deepEquals(me._strRemotePath, _strRemotePath) &&
                    DeepObjects.deepEquals(me._strRemoteURI, _strRemoteURI) &&
                    StringUtils.equalsNullSafe(me._strOriginalRemoteURI, _strOriginalRemoteURI) &&
                    DeepObjects.deepEquals(me._strAclPolicy, _strAclPolicy) &&
                    DeepObjects.areEqual(me._webServiceLocallyImplemented, _webServiceLocallyImplemented) &&
                    DeepObjects.deepEquals(me._processName, _processName) &&
                    DeepObjects.deepEquals(me._processType, _processType);
        }

        return blnOut;
    }

    @Override
    public int hashCode() {
        // Only the superclass state is hashed. Equal nodes must already be equal at the superclass
        // level, so they still share a hash code.
        return super.hashCode();
    }

    @Override
    public Map<String, String> getDisplayParameterMap() {
        Map<String, String> parameters = super.getDisplayParameterMap();
        parameters.put(ResourceBundleWrapper.LOGGING.getString("ND_OPERATION_ENABLED"), LogUtils.yesNo(_enabled));
        // A disabled operation shows an empty remote policy even when a name is stored.
        parameters.put(ResourceBundleWrapper.LOGGING.getString("ND_OPERATION_REMOTE_POLICY"), _enabled ? _strRemotePolicy : "");
        parameters.put(ResourceBundleWrapper.LOGGING.getString("ND_OPERATION_REAL_PATH"), _strRemotePath);
        parameters.put(ResourceBundleWrapper.LOGGING.getString("ND_OPERATION_HOST_HEADER"), _hostHeader);
        parameters.put(ResourceBundleWrapper.LOGGING.getString("ND_OPERATION_ACL_POLICY"), _strAclPolicy);
        // The stored value is a reference name. When the IdP manager knows the group, its display
        // name is shown; otherwise the raw reference is shown.
        IdpGroup idpGroup = IdpManager.getInstance().getIdpGroup(_idpGroupReferenceName);
        String idpGroupName = (idpGroup == null) ? _idpGroupReferenceName : idpGroup.getDisplayName();
        parameters.put(ResourceBundleWrapper.LOGGING.getString("ND_OPERATION_IDP_GROUP"), idpGroupName);
        // Processing details are listed only for locally implemented operations, because only
        // those run a process.
        if (isWebServiceLocallyImplemented()) {
            ProcessDisplay.addProcessEntry(
                    ResourceBundleWrapper.LOGGING.getString("ND_OPERATION_PROCESSING"), _processName, _processType, parameters);
        }
        return parameters;
    }

    @Override
    public FSOperationNode clone() {
        return (FSOperationNode) super.clone();
    }

    public String getHostHeader() {
        return _hostHeader;
    }

    public void setHostHeader(String hostHeader) {
        _hostHeader = hostHeader;
    }

    @Override
    public String getLink() {
        try {
            // Builds the policy page URL with a URL-encoded pointer to this operation's page. For
            // project id 7 and node id 42 the result is the policy action path +
            // "?wsdlPolicyID=7&bottomSource=" + encoded(operation action path +
            // "?operationID=42"). Each getWsdlPolicyId call repeats the namespace lookup.
            return WebUtils.getWsdlActionPath("/showWsdlPolicy.do", getWsdlPolicyId()) +
                    "?wsdlPolicyID=" + getWsdlPolicyId() + "&bottomSource=" + UrlEncoder.encodeUtf8(
                    WebUtils.getWsdlActionPath("/showWsdlOperation.do", getWsdlPolicyId()) +
                            "?operationID=" + getId());
        } catch (Exception e) {
            // Any failure, including an encoding or lookup error, yields a null link instead of an
            // exception.
            SYSTEM_LOG.warning("Could not retrieve link", e);
            return null;
        }
    }

    @Override
    public String getListParam() {
        return Integer.toString(getWsdlPolicyId());
    }

    // Resolves this node by id in the namespace, then takes the id of its containing project. An
    // unbound node gives -1, which also becomes the list parameter.
    private Integer getWsdlPolicyId() {
        final NamespaceManager nsm = NamespaceManager.getInstance();
        try {
            return nsm.getProjectOf(nsm.getNodeById(getId())).getId();
        } catch (UnboundNodeException e) {
            return -1;
        }
    }
}

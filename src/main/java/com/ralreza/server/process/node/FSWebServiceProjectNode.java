/*
 * Represents a project node that exposes a web service of one WebServiceType, STS by default, and
 * holds the reference name of the policy for that type. The type decides which policy class the
 * reference names. It is used to build a ManagedObjectDescriptor and to look the policy up in the
 * ManagedObjectRegistry store when producing display parameters. The type's name also fills the
 * link and list URL parameters.
 */
package com.ralreza.server.process.node;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ObjectType;
import com.ralreza.server.ManagedObjectDescriptor;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectRegistry;
import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.server.process.webservice.AbstractWebServicePolicy;
import com.ralreza.server.process.webservice.WebServiceType;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.Map;

@ObjectType(displayKey = "FSWPR_TYPE")
public class FSWebServiceProjectNode extends FSWsdlProjectNode {
    /**
     * The two %s slots match getLinkParams in order: node id, then web service type name.
     */
    public static final String LINK_URL = "/showWsdlPolicy.do?wsdlPolicyID=%s&webServiceType=%s";
    /**
     * Filled by getListParam with the web service type name.
     */
    public static final String LIST_LINK_URL = "/showWsdlPolicyList.do?webServiceType=%s";
    private WebServiceType _webServiceType = WebServiceType.STS;
    private String _webServicePolicyReferenceName;

    public FSWebServiceProjectNode() {
        this("");
    }

    public FSWebServiceProjectNode(String strDisplayName) {
        super(strDisplayName, NodeType.FS_WEB_SERVICE_PROJECT_NODE);
        // Both constructors turn on virtual resource protection, so subclasses using the protected
        // constructor get it too.
        setProtectVirtualResource(true);
    }

    /**
     * Lets subclasses supply their own node type while keeping the same defaults.
     */
    protected FSWebServiceProjectNode(String strDisplayName, NodeType type) {
        super(strDisplayName, type);
        setProtectVirtualResource(true);
    }

    public final WebServiceType getWebServiceType() {
        return _webServiceType;
    }

    public final void setWebServicePolicy(String policy) {
        _webServicePolicyReferenceName = policy;
    }

    @DependsOn(accessor = "getWebServicePolicyType")
    public final String getWebServicePolicy() {
        return _webServicePolicyReferenceName;
    }

    public final ManagedObjectDescriptor<? extends AbstractWebServicePolicy<?>> getWebServicePolicyDescriptor() {
        final String policy = getWebServicePolicy();
        // A null, empty or blank reference means no policy, so no descriptor is built.
        if (StringUtils.isBlank(policy)) {
            return null;
        } else {
            return ManagedObjectDescriptor.create(getWebServicePolicyType(), policy);
        }
    }

    public Class<? extends AbstractWebServicePolicy<?>> getWebServicePolicyType() {
        return getWebServiceType().getWebServicePolicyType();
    }

    public final void setWebServiceType(WebServiceType type) {
        _webServiceType = type;
    }

    @Override
    public final boolean isWebServiceLocallyImplemented() {
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        // Beyond the parent's checks, only the web service type is compared; the policy reference
        // name is not.
        boolean blnOut = super.equals(obj) && obj instanceof FSWebServiceProjectNode;
        if (blnOut) {
            blnOut = DeepObjects.deepEquals(((FSWebServiceProjectNode) obj).getWebServiceType(), getWebServiceType());
        }

        return blnOut;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public Map<String, String> getDisplayParameterMap() {
        final Map<String, String> parameters = super.getDisplayParameterMap();
        final WebServiceType webServiceType = getWebServiceType();
        final String webServicePolicyNameValue = webServiceType.name();
        parameters.put(ResourceBundleWrapper.LOGGING.getString("ND_UPDATE_WS_NAME"), webServicePolicyNameValue);

        final Class<? extends AbstractWebServicePolicy<?>> webServicePolicyClass = webServiceType.getWebServicePolicyType();
        final String webServicePolicy = getWebServicePolicy();
        final String webServicePolicyDisplayName;
        // A blank reference is shown as an empty string without touching the store.
        if (StringUtils.isBlank(webServicePolicy)) {
            webServicePolicyDisplayName = "";
        } else {
            final ManagedObjectDescriptor<? extends AbstractWebServicePolicy<?>> descriptor =
                    ManagedObjectDescriptor.create(webServicePolicyClass, webServicePolicy);
            final ManagedObjectStore<? extends AbstractWebServicePolicy<?>> store =
                    ManagedObjectRegistry.getInstance().getStore(descriptor);
            AbstractWebServicePolicy<?> managedObject = null;
            try {
                // A ManagerException is logged and leaves managedObject null, so the lookup
                // failure is not propagated.
                managedObject = store.get(webServicePolicy);
            } catch (ManagerException e) {
                SYSTEM_LOG.error(e.getMessage(), e);
            }

            // When the policy is missing or its lookup failed, the raw reference name is shown
            // instead of a description.
            if (managedObject == null) {
                webServicePolicyDisplayName = webServicePolicy;
            } else {
                webServicePolicyDisplayName = ManagedObjectUtil.describeWithName(managedObject);
            }
        }
        parameters.put(ResourceBundleWrapper.LOGGING.getString("ND_UPDATE_WS_TYPE"), webServicePolicyDisplayName);

        return parameters;
    }

    @Override
    public String getDisplayType() {
        // The display type comes from the web service type, so projects of different types display
        // differently.
        return getWebServiceType().getProjectDisplayName();
    }

    @Override
    public FSWebServiceProjectNode clone() {
        return (FSWebServiceProjectNode) super.clone();
    }

    @Override
    public String[] getLinkParams() {
        return new String[]{Integer.toString(getId()), getWebServiceType().name()};
    }

    @Override
    public String getListParam() {
        return getWebServiceType().name();
    }
}

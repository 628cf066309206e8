/*
 * Carries the parameters of a request as mutable bean properties: the target namespace, node type
 * name and object name, plus label, description, title, a timestamp and two flags. The lookup
 * methods turn the namespace and node type name into ids by asking the NamespaceManager singleton,
 * so the node type name must be set to the exact name of a NodeType constant before getNodeType,
 * getNodeId or getObjectId is called. Equality and hashing use the same eight properties.
 */
package com.ralreza.server.idp;

import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.StringUtils;

public class IdpRequest {

    public enum IdpType {
        SYSTEM,
        PROJECT,
        OPERATION,
        USER;
    }

    /**
     * Starts as PROJECT, set by the constructor, until setType changes it.
     */
    private IdpType type;
    /**
     * Kept as plain text; it is converted to a NodeType only when getNodeType is called.
     */
    private String nodeTypeName;
    private String namespace;
    private String objectName;
    private String label;
    private String description;
    private String title;
    private long timestamp;
    private boolean active;
    private boolean readOnly;

    public IdpRequest() {
        super();
        type = IdpType.PROJECT;
    }

    public final IdpType getType() {
        return type;
    }

    public final void setType(IdpType type) {
        this.type = type;
    }

    public final NodeType getNodeType() {
        String nodeTypeName = getNodeTypeName();
        // Enum.valueOf needs the exact, case-sensitive constant name: an unknown name throws
        // IllegalArgumentException and a null name throws NullPointerException.
        return Enum.valueOf(NodeType.class, nodeTypeName);
    }


    public final Integer getNodeId() {
        // Finds the project node for this namespace and node type, returning null when the manager
        // finds none; an invalid node type name fails in getNodeType before any lookup.
        FSProjectNode node = NamespaceManager.getInstance().findProjectNode(getNamespace(), getNodeType());
        return ((node == null) ? null : node.getId());
    }


    public final Integer getObjectId() {
        NamespaceManager nsManager = NamespaceManager.getInstance();
        // Looks up the object by namespace, node type and object name and returns whatever id the
        // manager reports for that name.
        return nsManager.getNodeIdByName(getNamespace(), getNodeType(), getObjectName());
    }


    public final boolean hasObjectName() {
        // True when the object name is set and not empty, as StringUtils.isEmpty judges it.
        return !StringUtils.isEmpty((CharSequence) getObjectName());
    }

    public final String getLabel() {
        return label;
    }

    public final void setLabel(String newLabel) {
        label = newLabel;
    }

    public final String getDescription() {
        return description;
    }

    public final void setDescription(String newDescription) {
        description = newDescription;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String newTitle) {
        title = newTitle;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final void setTimestamp(long newTimestamp) {
        timestamp = newTimestamp;
    }

    public final boolean isActive() {
        return active;
    }

    public final void setActive(boolean newActive) {
        active = newActive;
    }

    public String getNodeTypeName() {
        return nodeTypeName;
    }

    public void setNodeTypeName(String nodeTypeName) {
        this.nodeTypeName = nodeTypeName;
    }

    public final String getNamespace() {
        return namespace;
    }

    public final void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public final String getObjectName() {
        return objectName;
    }

    public final void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public final boolean isReadOnly() {
        return readOnly;
    }

    public final void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    public final boolean equals(Object o) {
        // Compares title, type, label, node type name, namespace, object name, active flag and
        // timestamp; description and readOnly are left out, so two requests that differ only there
        // are equal.
        boolean result = false;
        if (o instanceof IdpRequest) {
            IdpRequest cast = (IdpRequest) o;
            result = DeepObjects.deepEquals(cast.getTitle(), getTitle())
                && DeepObjects.deepEquals(cast.getType(), getType())
                && DeepObjects.deepEquals(cast.getLabel(), getLabel())
                && DeepObjects.deepEquals(cast.getNodeTypeName(), getNodeTypeName())
                && DeepObjects.deepEquals(cast.getNamespace(), getNamespace())
                && DeepObjects.deepEquals(cast.getObjectName(), getObjectName())
                && DeepObjects.areEqual(cast.isActive(), isActive())
                && DeepObjects.areEqual(cast.getTimestamp(), getTimestamp());
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the eight properties that equals compares, so equal requests always get
        // equal hashes.
        return DeepObjects.hashAll(getTitle(), getType(), getLabel(),
            getNodeTypeName(), getNamespace(),
            getObjectName(), isActive(),
            getTimestamp());
    }
}

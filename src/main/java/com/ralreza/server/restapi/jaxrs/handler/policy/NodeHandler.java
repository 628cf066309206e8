/*
 * Adapts the generic policy handling to namespace nodes, with listing, lookup, URL naming and
 * removal all going through NamespaceManager. getManagedObjects builds a fresh list on every call,
 * and getManagedObjectInternal scans that list. removeManagedObjectInternal uses the lookup to get
 * the node's id and type, then asks the manager to remove the node with logging.
 */
package com.ralreza.server.restapi.jaxrs.handler.policy;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.process.node.NodeTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * REST handler for nodes of the namespace. Nodes are named by their display names in URLs
 * (their reference names are numeric ids), are listed from the namespace by node type, and are
 * removed through the namespace manager so that dependants are cleaned up and the removal is
 * audited. Updates go through the node store registered for nodes.
 */
@ManagedOperation
public class NodeHandler<T extends Node> extends PolicyHandler<T>
{
    public NodeHandler(Class<T> nodeClass)
    {
        super(nodeClass);
    }

    /** The node type of the handled class. */
    protected final NodeType getNodeType()
    {
        return NodeTypes.getNodeType(getManagedObjectClass());
    }

    /**
     * The project nodes of the handled type, as copies. Node classes that are not projects have
     * no namespace-wide list; their handlers supply their own.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected List<T> getManagedObjects()
    {
        List<T> objects = new ArrayList<>();
        // For node classes that are not project nodes the list stays empty, so lookups find
        // nothing unless a subclass overrides this method.
        if (FSProjectNode.class.isAssignableFrom(getManagedObjectClass()))
        {
            for (FSProjectNode node : NamespaceManager.getInstance().getFSProjectNodes(false, getNodeType()))
            {
                // Null entries and nodes that are not instances of the handled class are skipped.
                if (node != null && getManagedObjectClass().isInstance(node))
                {
                    objects.add((T) NamespaceManager.cloneManagedNode(node, false));
                }
            }
        }
        return objects;
    }

    /**
     * The node whose display name (or, failing that, numeric id) matches, ignoring case; null
     * when none does.
     */
    @Override
    protected T getManagedObjectInternal(String id)
    {
        if (id == null)
        {
            return null;
        }
        // A display-name match returns at once, wherever it is in the list, while the first id
        // match is only remembered. The name test ignores case but the id test is exact. For id
        // "12" with nodes (id 12, named "a") and (id 5, named "12"), the second node is returned.
        T byId = null;
        for (T node : getManagedObjects())
        {
            if (id.equalsIgnoreCase(node.getDisplayName()))
            {
                return node;
            }
            if (byId == null && node.getId() != null && id.equals(node.getId().toString()))
            {
                byId = node;
            }
        }
        return byId;
    }

    @Override
    protected String getNameForUrl(T node)
    {
        String name = node.getDisplayName();
        return name != null ? name : super.getNameForUrl(node);
    }

    @Override
    protected void removeManagedObjectInternal(String id) throws Exception
    {
        // Both checks come from the inherited handler code and run before the lookup. A null
        // lookup result then removes nothing.
        validateResourceExists(id);
        validateParameters(VALID_GET_PARAMETERS);
        T node = getManagedObjectInternal(id);
        if (node != null)
        {
            NamespaceManager.getInstance().removeNodeWithLogging(node.getId(), node.getType());
        }
    }
}

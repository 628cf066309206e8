/*
 * Wraps a server-side Node for the UI, recording its numeric type id at construction and looking
 * the live Node up again on demand from the NamespaceManager through the stored reference id.
 * getNode parses that reference id as an integer and fetches the node; getId builds on that
 * lookup, while getUiProjectNode resolves the id itself and walks to the enclosing project,
 * wrapping it through UiManagedObjectFactory. Most lookup failures are logged and turned into null
 * instead of being thrown.
 */
package com.ralreza.web.uiobjects;

import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.Node;

public class UiBaseNode extends UiAbstractManagedObject {

    private static final long serialVersionUID = 1L;

    /**
     * Each constant copies the id of the matching NodeType entry, the same kind of value that
     * getNodeType returns, so the two can be compared directly.
     */
    public static final int FS_FOLDER_NODE = com.ralreza.server.process.node.NodeType.FS_FOLDER_NODE.getId();
    public static final int FS_PROJECT_NODE = com.ralreza.server.process.node.NodeType.FS_PROJECT_NODE.getId();
    public static final int FS_CONTENT_NODE = com.ralreza.server.process.node.NodeType.FS_CONTENT_NODE.getId();
    public static final int BASE_NODE = com.ralreza.server.process.node.NodeType.BASE_NODE.getId();
    public static final int FS_DOCUMENT_NODE = com.ralreza.server.process.node.NodeType.FS_DOCUMENT_NODE.getId();
    public static final int FS_OPERATION_NODE = com.ralreza.server.process.node.NodeType.FS_OPERATION_NODE.getId();
    public static final int FS_WSDL_PROJECT_NODE = com.ralreza.server.process.node.NodeType.FS_WSDL_PROJECT_NODE.getId();
    public static final int FS_WEB_SERVICE_PROJECT_NODE = com.ralreza.server.process.node.NodeType.FS_WEB_SERVICE_PROJECT_NODE.getId();
    public static final int FS_STS_PROJECT_NODE = com.ralreza.server.process.node.NodeType.FS_STS_PROJECT_NODE.getId();
    public static final int FS_VIRTUAL_DIRECTORY_NODE = com.ralreza.server.process.node.NodeType.FS_VIRTUAL_DIRECTORY_NODE.getId();
    public static final int FS_MESSAGE_NODE = com.ralreza.server.process.node.NodeType.FS_MESSAGE_NODE.getId();
    public static final int FS_WSDL_SERVICES_NODE = com.ralreza.server.process.node.NodeType.FS_WSDL_SERVICES_NODE.getId();
    public static final int FS_AGGREGATE_WSDL_NODE = com.ralreza.server.process.node.NodeType.FS_AGGREGATE_WSDL_NODE.getId();
    public static final int OAUTH_PROJECT_NODE = com.ralreza.server.process.node.NodeType.OAUTH_PROJECT_NODE.getId();
    public static final int OPENAPI_PROJECT_NODE = com.ralreza.server.process.node.NodeType.OPENAPI_PROJECT_NODE.getId();

    /**
     * Set from the wrapped node's type id in the constructor and changed afterwards only through
     * setNodeType.
     */
    private int _nodeType;

    public UiBaseNode(Node node)
    {
        super(node);
        // The node must be non-null here, because its type is read to seed the node type.
        setNodeType(node.getType().getId());
    }

    /**
     * Get the node type. This should be one of the
     * node type constants of this class
     * @return The node type.
     */
    public int getNodeType()
    {
        return _nodeType;
    }

    /**
     * Set the node type. This should be one of the
     * node type constants of this class
     */
    public void setNodeType(int type)
    {
        _nodeType = type;
    }

    /**
     * Get the "parent" project node or null, if there is none
     * @return The parent project node
     */
    public UiBaseNode getUiProjectNode()
    {
        NamespaceManager nnm = NamespaceManager.getInstance();

        try
        {
            // The reference id must be a decimal node id; a value such as "abc" makes parseInt
            // throw, and the outer catch logs that and returns null.
            String id = getReferenceId();

            if(id == null)
            {
                AppLogger.warning("UI_MOF_ERROR_FINDING_PROJECT_NODE");

                return null;
            }

            Node node = nnm.getNodeById(Integer.valueOf(Integer.parseInt(id)), true);

            if(node == null)
            {
                AppLogger.warning("UI_MOF_ERROR_FINDING_PROJECT_NODE");

                return null;
            }

            // A real project node needs no lookup, so this wrapper itself is returned instead of a
            // new one.
            if(node instanceof FSProjectNode)
            {
                // this is a project ... return it ...

                return this;
            }

            // this may be a pseudo project node ... need to check that we get
            // the appropriate project from the naming service

            FSProjectNode oProject = nnm.getProjectOf(node);

            // For a pseudo project node, getProjectOf can return the node itself, and then this
            // wrapper is returned as well; a null project does not match here and is caught by the
            // next check.
            if(node.equals(oProject))
            {
                return this;
            }

            if(oProject == null)
            {
                AppLogger.warning("UI_MOF_ERROR_FINDING_PROJECT_NODE");

                return null;
            }

            // The factory picks the UI class registered for the project's class; if that class is
            // not a UiBaseNode the cast fails, and the catch below logs it and returns null.
            UiManagedObject ui_object = UiManagedObjectFactory.createUiManagedObject(oProject);
            return (UiBaseNode)ui_object;
        }
        catch (Exception e)
        {
            AppLogger.info("UI_MOF_ERROR_FINDING_PROJECT_NODE", e);

            return null;
        }
    }

     /**
      * Returns the same value as getDisplayName; being final, subclasses cannot change it.
      */
     public final String getSimpleDisplayName() {
        return getDisplayName();
    }

    /**
     * Get this node's id (generally a unique primary key)
     */
    public final Integer getId()
    {
        Node node = getNode();
        // Null when the reference id is missing, is not numeric, or names no node.
        return node == null ? null : node.getId();
    }

    /**
     * Get this node.
     */
    protected final Node getNode()
    {
        try
        {
            String stId = getReferenceId();

            if(stId == null)
                return null;

            Integer id = null;

            try
            {
                // For example, "42" becomes 42, while "4x" is logged at fine level and yields null
                // without reaching the namespace lookup.
                id = new Integer(Integer.parseInt(stId));
            }
            catch(NumberFormatException ex)
            {
                AppLogger.fine("UI_MOF_COULD_NOT_GET_NODE_ID", ex);

                return null;
            }

            return this.getNode(id);
        }
        catch (RuntimeException e)
        {
            // Runtime failures from the namespace lookup are logged at info level and reported as
            // null.
            AppLogger.info("UI_MOF_COULD_NOT_GET_NODE", e);
        }

        return null;
    }

    /**
     * Get the Node for the given id
     */
    protected final Node getNode(Integer id)
    {
        NamespaceManager nnm = NamespaceManager.getInstance();
        return nnm.getNodeById(id, true);
    }

    /**
     * Get this node's parent
     */
    protected final Node getParentNode(Node node)
    {
        NamespaceManager namspaceManager = NamespaceManager.getInstance();
        Node parent = null;
        try
        {
            // Only UnboundNodeException is caught: it is logged and null is returned, while any
            // other exception reaches the caller.
            parent = namspaceManager.getParent(node);
        }
        catch (UnboundNodeException ex)
        {
            AppLogger.info("UI_MOF_COULD_NOT_GET_PARENT_NODE",ex);
        }

        return parent;
    }

}

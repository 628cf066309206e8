/*
 * A plain BaseNode of type FS_FOLDER_NODE with no state of its own; the no-argument constructor
 * gives an empty name, and subclasses reuse this class through the protected constructor, passing
 * their own node type.
 */
package com.ralreza.server.process.node;

import com.ralreza.annotation.ObjectType;

/**
 * A node that groups other nodes: the folders of a project (its services, documents and virtual
 * directories) and the base of operation, message and virtual directory nodes.
 */
@ObjectType(displayKey = "FSFN_TYPE")
public class FSFolderNode extends BaseNode
{
    public FSFolderNode()
    {
        this("");
    }

    public FSFolderNode(String name)
    {
        this(name, NodeType.FS_FOLDER_NODE);
    }

    protected FSFolderNode(String name, NodeType type)
    {
        super(name, type);
    }

    @Override
    public FSFolderNode clone()
    {
        return (FSFolderNode) super.clone();
    }
}

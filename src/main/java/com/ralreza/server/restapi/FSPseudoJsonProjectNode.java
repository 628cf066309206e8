/*
 * Fixes the node type of an FSPseudoProjectNode to JSON_PROJECT_NODE; everything else, including
 * the four directory fields, is inherited.
 */
package com.ralreza.server.restapi;

import com.ralreza.annotation.ObjectType;
import com.ralreza.server.process.node.NodeType;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The body of a REST call creating a JSON policy: a project of type JSON_PROJECT_NODE with the settings of its
 * first virtual directory (see {@link FSPseudoProjectNode}).
 */
@ObjectType(displayKey = "JSON_PROJECT_NODE_DISPLAY_TYPE")
@XmlRootElement(name = "jsonPolicy")
@XmlType(name = "")
public class FSPseudoJsonProjectNode extends FSPseudoProjectNode
{
    public FSPseudoJsonProjectNode()
    {
        // The empty name lets JAXB create the instance before the body supplies the real one.
        this("");
    }

    public FSPseudoJsonProjectNode(String name)
    {
        // Uses the protected superclass constructor, since the public ones always pick
        // FS_PROJECT_NODE.
        super(name, NodeType.JSON_PROJECT_NODE);
    }

    @Override
    public FSPseudoJsonProjectNode clone()
    {
        return (FSPseudoJsonProjectNode) super.clone();
    }
}

/*
 * Fixes the node type of an FSPseudoProjectNode to REST_PROJECT_NODE; everything else, including
 * the four directory fields, is inherited.
 */
package com.ralreza.server.restapi;

import com.ralreza.annotation.ObjectType;
import com.ralreza.server.process.node.NodeType;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The body of a REST call creating a REST policy: a project of type REST_PROJECT_NODE with the settings of its
 * first virtual directory (see {@link FSPseudoProjectNode}).
 */
@ObjectType(displayKey = "REST_PROJECT_NODE_DISPLAY_TYPE")
@XmlRootElement(name = "restPolicy")
@XmlType(name = "")
public class FSPseudoRestProjectNode extends FSPseudoProjectNode
{
    public FSPseudoRestProjectNode()
    {
        // The empty name lets JAXB create the instance before the body supplies the real one.
        this("");
    }

    public FSPseudoRestProjectNode(String name)
    {
        // Uses the protected superclass constructor, since the public ones always pick
        // FS_PROJECT_NODE.
        super(name, NodeType.REST_PROJECT_NODE);
    }

    @Override
    public FSPseudoRestProjectNode clone()
    {
        return (FSPseudoRestProjectNode) super.clone();
    }
}

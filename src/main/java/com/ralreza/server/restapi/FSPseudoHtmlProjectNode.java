/*
 * Fixes the node type of an FSPseudoProjectNode to HTML_PROJECT_NODE; everything else, including
 * the four directory fields, is inherited.
 */
package com.ralreza.server.restapi;

import com.ralreza.annotation.ObjectType;
import com.ralreza.server.process.node.NodeType;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The body of a REST call creating an HTML policy: a project of type HTML_PROJECT_NODE with the settings of its
 * first virtual directory (see {@link FSPseudoProjectNode}).
 */
@ObjectType(displayKey = "HTML_PROJECT_NODE_DISPLAY_TYPE")
@XmlRootElement(name = "htmlPolicy")
@XmlType(name = "")
public class FSPseudoHtmlProjectNode extends FSPseudoProjectNode
{
    public FSPseudoHtmlProjectNode()
    {
        // The empty name lets JAXB create the instance before the body supplies the real one.
        this("");
    }

    public FSPseudoHtmlProjectNode(String name)
    {
        // Uses the protected superclass constructor, since the public ones always pick
        // FS_PROJECT_NODE.
        super(name, NodeType.HTML_PROJECT_NODE);
    }

    @Override
    public FSPseudoHtmlProjectNode clone()
    {
        return (FSPseudoHtmlProjectNode) super.clone();
    }
}

/*
 * Adds four string settings to the stored project type, each exposed as an XML element with a
 * getter and setter, so one request body carries both the project and its first directory. The
 * public constructors fix the node type to FS_PROJECT_NODE, while the protected one lets the HTML,
 * JSON and REST subclasses pass their own type; clone narrows the copy to this type.
 */
package com.ralreza.server.restapi;

import com.ralreza.annotation.ObjectType;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.NodeType;
import com.wordnik.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The body of a REST call creating an XML policy. Besides the project's own settings it names
 * the listener, remote server and paths of the project's first virtual directory, which the
 * handler applies once the project exists. These four values are not part of the stored
 * project.
 */
@ObjectType(displayKey = "FSPR_TYPE")
@XmlRootElement(name = "xmlPolicy")
@XmlType(name = "")
public class FSPseudoProjectNode extends FSProjectNode
{
    /**
     * These are not handed to the superclass; they start null and stay null unless the body or a
     * setter fills them.
     */
    private String listenerPolicy;
    private String remotePolicy;
    private String virtualPath;
    private String remotePath;

    public FSPseudoProjectNode()
    {
        // The empty name lets JAXB create an instance before unmarshalling the body.
        this("");
    }

    public FSPseudoProjectNode(String name)
    {
        this(name, NodeType.FS_PROJECT_NODE);
    }

    protected FSPseudoProjectNode(String name, NodeType nodeType)
    {
        // Protected so that only subclasses and this package can choose a node type other than
        // FS_PROJECT_NODE.
        super(name, nodeType);
    }

    /** The listener policy of the first virtual directory. */
    @ApiModelProperty
    @XmlElement
    public String getListenerPolicy()
    {
        return listenerPolicy;
    }

    public void setListenerPolicy(String listenerPolicy)
    {
        this.listenerPolicy = listenerPolicy;
    }

    /** The remote server policy of the first virtual directory; empty for no proxying. */
    @ApiModelProperty
    @XmlElement
    public String getRemotePolicy()
    {
        return remotePolicy;
    }

    public void setRemotePolicy(String remotePolicy)
    {
        this.remotePolicy = remotePolicy;
    }

    /** The path the first virtual directory listens on. */
    @ApiModelProperty
    @XmlElement
    public String getVirtualPath()
    {
        return virtualPath;
    }

    public void setVirtualPath(String virtualPath)
    {
        this.virtualPath = virtualPath;
    }

    /** The path on the remote server; used only together with a remote policy. */
    @ApiModelProperty
    @XmlElement
    public String getRemotePath()
    {
        return remotePath;
    }

    public void setRemotePath(String remotePath)
    {
        this.remotePath = remotePath;
    }

    @Override
    public FSPseudoProjectNode clone()
    {
        return (FSPseudoProjectNode) super.clone();
    }
}

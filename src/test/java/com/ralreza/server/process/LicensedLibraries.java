/*
 * Creates an aggregate WSDL node, names it, adds it without a parent and saves it with an empty
 * WSDL list as its compressed content.
 */
package com.ralreza.server.process;

import com.ralreza.server.process.node.FSAggregateWsdlNode;
import com.ralreza.server.process.node.NodeFactory;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.process.node.NodeTypes;
import com.ralreza.server.process.wsdl.WsdlInfo;

/**
 * Makes a WSDL library the way NamespaceManager.createAggregateWsdlNode does, from the first line after
 * createNode's licence check: the node with an empty WSDL list, saved by the manager.
 */
public final class LicensedLibraries {

    private LicensedLibraries() {
    }

    public static FSAggregateWsdlNode createLibrary(String name) throws Exception {
        NamespaceManager nsm = NamespaceManager.getInstance();
        FSAggregateWsdlNode library = (FSAggregateWsdlNode) NodeFactory.create(NodeType.FS_AGGREGATE_WSDL_NODE);
        library.setDisplayName(name);
        nsm.addNode(library, null);
        // The buffer holds the XML of a zero-length WsdlInfo array and is set before saveNode, so
        // the stored library starts out with no WSDLs.
        NodeTypes.setCompressedBuffer(library, WsdlInfo.toXml(new WsdlInfo[0]));
        nsm.saveNode(library, false);
        return library;
    }
}

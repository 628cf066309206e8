/*
 * Creates a project node, adds it and stores it, then has the namespace manager create a virtual
 * directory under it. The directory gets the listener policy name and, optionally, a remote policy
 * name before it is enabled and saved.
 */
package com.ralreza.server.process;

import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.node.NodeFactory;
import com.ralreza.server.process.node.NodeType;

/**
 * Binds a listener policy to a virtual directory of a new XML project, for the file protocol
 * tests. The project is made as createNode makes it past its licence check (the XML feature).
 */
public final class GatewayDirectories {
    private GatewayDirectories() {
    }

    public static FSVirtualDirectoryNode bind(String project, String listenerPolicy, String remotePolicy)
            throws Exception {
        NamespaceManager namespace = NamespaceManager.getInstance();
        Node projectNode = NodeFactory.create(NodeType.FS_PROJECT_NODE);
        projectNode.setDisplayName(project);
        namespace.addNode(projectNode, null);
        NamespaceStore.saveNode(projectNode, false);
        FSVirtualDirectoryNode directory = (FSVirtualDirectoryNode) namespace.createNode(project + "-vd",
                NodeType.FS_VIRTUAL_DIRECTORY_NODE, projectNode.getId());
        directory.setListenerPolicyName(listenerPolicy);
        // With a null remotePolicy, the directory keeps whatever remote setting createNode gave
        // it.
        if (remotePolicy != null) {
            directory.setUseRemotePolicy(true);
            directory.setRemotePolicyName(remotePolicy);
        }
        directory.setEnabled(true);
        namespace.saveNode(directory, false);
        return directory;
    }
}

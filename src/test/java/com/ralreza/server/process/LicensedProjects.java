/*
 * Creates a project node of the given type, stores and persists it, and adds a read-only
 * VirtualDirectories folder under it. It returns the default virtual directory that the manager
 * creates for the project.
 */
package com.ralreza.server.process;

import com.ralreza.server.process.node.FSFolderNode;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.NodeFactory;
import com.ralreza.server.process.node.NodeType;

/**
 * Makes a project the way NamespaceManager.createProject does, entering createNode at the first line after
 * its licence check (every project type needs a licensed feature); folder and virtual directory go through
 * the manager's own code.
 */
public final class LicensedProjects {

    private LicensedProjects() {
    }

    public static FSVirtualDirectoryNode createProject(String name, NodeType type) throws Exception {
        NamespaceManager nsm = NamespaceManager.getInstance();
        // The cast requires the type's node to be an FSProjectNode, as it is for the FS and
        // OpenAPI project types used in tests; any other node throws ClassCastException.
        FSProjectNode project = (FSProjectNode) NodeFactory.create(type);
        project.setDisplayName(name);
        nsm.addNode(project, null);
        NamespaceStore.saveNode(project, false);
        nsm.persistNode(project);
        FSFolderNode folder = (FSFolderNode) nsm.createNode("VirtualDirectories", NodeType.FS_FOLDER_NODE, project, false);
        folder.setReadOnly(true);
        nsm.persistNode(folder);
        return nsm.createDefaultVirtualDirectory(project);
    }
}

/*
 * Wraps a virtual directory node as a folder node view, adding no fields or behaviour of its own.
 */
package com.ralreza.web.uiobjects;

import com.ralreza.server.process.node.FSVirtualDirectoryNode;

/**
 * UI view of a virtual directory node of a project.
 */
public class UiFSVirtualDirectoryNode extends UiFSFolderNode {

    private static final long serialVersionUID = 1L;

    public UiFSVirtualDirectoryNode(FSVirtualDirectoryNode node) {
        super(node);
    }
}

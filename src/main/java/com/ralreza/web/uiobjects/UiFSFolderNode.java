/*
 * Wraps a folder node in a view built entirely by UiBaseNode; other folder-like node views extend
 * it.
 */
package com.ralreza.web.uiobjects;

import com.ralreza.server.process.node.FSFolderNode;

/**
 * UI view of a folder node of a project.
 */
public class UiFSFolderNode extends UiBaseNode {

    private static final long serialVersionUID = 1L;

    public UiFSFolderNode(FSFolderNode node) {
        super(node);
    }
}

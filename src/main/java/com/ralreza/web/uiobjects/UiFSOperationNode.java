/*
 * Wraps an operation node as a folder node view, adding no fields or behaviour of its own.
 */
package com.ralreza.web.uiobjects;

import com.ralreza.server.process.node.FSOperationNode;

/**
 * UI view of an operation node of a WSDL project.
 */
public class UiFSOperationNode extends UiFSFolderNode {

    private static final long serialVersionUID = 1L;

    public UiFSOperationNode(FSOperationNode node) {
        super(node);
    }
}

/*
 * Wraps a message node as a folder node view, adding no fields of its own.
 */
package com.ralreza.web.uiobjects;

import com.ralreza.server.process.node.FSMessageNode;

/**
 * UI view of a message node of a WSDL operation.
 */
public class UiFSMessageNode extends UiFSFolderNode {

    private static final long serialVersionUID = 1L;

    public UiFSMessageNode(FSMessageNode node) {
        super(node);
    }
}

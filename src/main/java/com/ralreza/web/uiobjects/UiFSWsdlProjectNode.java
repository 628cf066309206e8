/*
 * Wraps a WSDL project node as a project node view, adding nothing of its own.
 */
package com.ralreza.web.uiobjects;

import com.ralreza.server.process.node.FSWsdlProjectNode;

/**
 * UI view of a WSDL project node.
 */
public class UiFSWsdlProjectNode extends UiFSProjectNode {

    private static final long serialVersionUID = 1L;

    public UiFSWsdlProjectNode(FSWsdlProjectNode node) {
        super(node);
    }
}

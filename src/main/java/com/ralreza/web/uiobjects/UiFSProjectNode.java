/*
 * Wraps a project node in a UiBaseNode view; the specialised project views extend it.
 */
package com.ralreza.web.uiobjects;

import com.ralreza.server.process.node.FSProjectNode;

/**
 * UI view of a project (processing policy) node.
 */
public class UiFSProjectNode extends UiBaseNode {

    private static final long serialVersionUID = 1L;

    public UiFSProjectNode(FSProjectNode node) {
        super(node);
    }
}

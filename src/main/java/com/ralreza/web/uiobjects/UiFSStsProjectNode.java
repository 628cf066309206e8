/*
 * Wraps an STS project node as a project node view, adding nothing of its own.
 */
package com.ralreza.web.uiobjects;

import com.ralreza.server.process.node.FSStsProjectNode;

/**
 * UI view of an STS project node.
 */
public class UiFSStsProjectNode extends UiFSProjectNode {

    private static final long serialVersionUID = 1L;

    public UiFSStsProjectNode(FSStsProjectNode node) {
        super(node);
    }
}

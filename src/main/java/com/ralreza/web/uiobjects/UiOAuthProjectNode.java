/*
 * Wraps an OAuth project node as a project node view, adding nothing of its own.
 */
package com.ralreza.web.uiobjects;

import com.ralreza.server.process.node.OAuthProjectNode;

/**
 * UI view of an OAuth project node.
 */
public class UiOAuthProjectNode extends UiFSProjectNode {

    private static final long serialVersionUID = 1L;

    public UiOAuthProjectNode(OAuthProjectNode node) {
        super(node);
    }
}

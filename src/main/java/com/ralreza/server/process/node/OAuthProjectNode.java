/*
 * A web service project node typed OAUTH_PROJECT_NODE; its constructor sets the web service type
 * to OAUTH after the base constructor, so instances from either constructor start as OAuth.
 */
package com.ralreza.server.process.node;

import com.ralreza.annotation.ObjectType;
import com.ralreza.server.process.webservice.WebServiceType;

/**
 * The web service project of an OAuth policy.
 */
@ObjectType(displayKey = "OAUTH_PROJECT_TYPE")
public class OAuthProjectNode extends FSWebServiceProjectNode {

    public OAuthProjectNode() {
        this("");
    }

    public OAuthProjectNode(String strDisplayName) {
        super(strDisplayName, NodeType.OAUTH_PROJECT_NODE);
        setWebServiceType(WebServiceType.OAUTH);
    }

    @Override
    public OAuthProjectNode clone() {
        return (OAuthProjectNode) super.clone();
    }
}

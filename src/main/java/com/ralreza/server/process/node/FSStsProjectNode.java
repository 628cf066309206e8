/*
 * A web service project node typed FS_STS_PROJECT_NODE whose constructor sets the web service type
 * to STS after the base constructor runs, so every instance, including one made with no name,
 * starts as STS.
 */
package com.ralreza.server.process.node;

import com.ralreza.annotation.ObjectType;
import com.ralreza.server.process.webservice.WebServiceType;

/**
 * The web service project of a security token service (STS) policy.
 */
@ObjectType(displayKey = "FSSTS_TYPE")
public class FSStsProjectNode extends FSWebServiceProjectNode {

    public FSStsProjectNode() {
        this("");
    }

    public FSStsProjectNode(String strDisplayName) {
        super(strDisplayName, NodeType.FS_STS_PROJECT_NODE);
        setWebServiceType(WebServiceType.STS);
    }

    @Override
    public FSStsProjectNode clone() {
        return (FSStsProjectNode) super.clone();
    }
}

/*
 * A content node whose type is fixed to FS_DOCUMENT_NODE and whose buffer starts as an empty byte
 * array; the no-argument constructor, which NodeFactory calls, gives an empty name.
 */
package com.ralreza.server.process.node;

import com.ralreza.annotation.ObjectType;

/**
 * A document kept in a project's document folder: a WSDL or schema file in a byte buffer.
 */
@ObjectType(displayKey = "FSDN_TYPE")
public class FSDocumentNode extends FSContentNode {

    public FSDocumentNode() {
        this("");
    }

    public FSDocumentNode(final String name) {
        super(name, new byte[0], false, NodeType.FS_DOCUMENT_NODE);
    }

    @Override
    public FSDocumentNode clone() {
        return (FSDocumentNode) super.clone();
    }
}

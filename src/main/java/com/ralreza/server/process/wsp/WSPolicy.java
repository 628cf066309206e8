/*
 * Pairs a generated wsp:Policy element with the id by which other elements refer to it. toElement
 * builds a reference that points at that id within the same document, so the reference only
 * resolves where the policy element carries this id.
 */
package com.ralreza.server.process.wsp;

import com.ibm.wsdl.extensions.wsp.WSPolicyConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A WS-Policy generated for the process of a WSDL operation: its wsp:Policy element and the id
 * that references to it use.
 */
public class WSPolicy {
    private Element _policyElement;
    private String _id;

    /**
     * @return the wsp:Policy element
     */
    public Node getNode() {
        return _policyElement;
    }

    public void setPolicyElement(Element policyElement) {
        _policyElement = policyElement;
    }

    /**
     * @return the wsu:Id of the policy, or null for a policy without one
     */
    public String getId() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
    }

    /**
     * Creates a wsp:PolicyReference element referring to this policy by its id.
     *
     * @param document the document the element belongs to
     * @return the new element
     */
    public Element toElement(Document document) {
        Element reference = document.createElementNS(WSPolicyConstants.NS_URI_WSP, "wsp:PolicyReference");
        // The URI is a same-document fragment: the id prefixed with "#"; it is built from the id
        // as it stands at the call.
        reference.setAttribute("URI", "#" + _id);
        return reference;
    }
}

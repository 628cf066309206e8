/*
 * Extends the XPointer resolver to track what a signature references. After the parent resolves a
 * reference, a resolved element gets a registered id attribute, and every resolved node is
 * appended to the caller's list. Both lists are owned by the caller and filled across all
 * references it resolves. registerIdAttribute is static and can be called without a resolver
 * instance.
 */
package com.ralreza.server.security;

import com.ralreza.server.security.replay.WsSecurityHeader;

import java.util.List;

import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverContext;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.implementations.ResolverXPointer;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Resolves the XPointer references of a signature ("#xpointer(/)" and "#xpointer(id('...'))"),
 * registers the id attribute of each referenced element, and records the element as signed.
 */
final class SignatureResourceResolver extends ResolverXPointer {

    private final List<Attr> attributes;

    private final WsSecurityHeader context;

    private final List<Node> nodes;

    SignatureResourceResolver(final List<Attr> attributes, final WsSecurityHeader context, final List<Node> nodes) {
        this.attributes = attributes;
        this.context = context;
        this.nodes = nodes;
    }

    @Override
    public XMLSignatureInput engineResolveURI(final ResourceResolverContext resolverContext)
            throws ResourceResolverException {
        final XMLSignatureInput input = super.engineResolveURI(resolverContext);
        final Node subNode = input.getSubNode();
        if (subNode != null && subNode.getNodeType() == Node.ELEMENT_NODE) {
            final Element element = (Element) subNode;
            // Looks first for an Id attribute through SecurityChecker.ANY_NAMESPACE, then for
            // xml:id; when neither exists, registerIdAttribute falls back to the header lookup.
            Attr id = element.getAttributeNodeNS(SecurityChecker.ANY_NAMESPACE, "Id");
            if (id == null) {
                id = element.getAttributeNodeNS("http://www.w3.org/XML/1998/namespace", "id");
            }
            registerIdAttribute(element, id, context, attributes);
        }
        if (subNode != null) {
            // Any non-null resolved node is recorded here, including non-element nodes, which get
            // no id.
            nodes.add(subNode);
        }
        return input;
    }

    /**
     * Makes an attribute the id of its element, so that references by that id resolve, and keeps
     * it in the list of registered ids. Without an attribute, the wsu:Id of the element is used,
     * if it has one.
     *
     * @param element the referenced element
     * @param id the id attribute found; may be null
     * @param context the WS-Security header of the message; may be null
     * @param attributes the registered id attributes
     */
    static void registerIdAttribute(final Element element, final Attr id, final WsSecurityHeader context,
                                    final List<Attr> attributes) {
        Attr idAttribute = id;
        if (idAttribute == null && context != null) {
            idAttribute = context.getIdAttributeNode(element, "Id");
        }
        if (idAttribute != null) {
            // Marking the attribute as an ID lets Document.getElementById find the element, which
            // StrTransform uses to follow "#" references.
            element.setIdAttributeNode(idAttribute, true);
            // Keeps an attribute listed once even when several references point at the same
            // element.
            if (!attributes.contains(idAttribute)) {
                attributes.add(idAttribute);
            }
        }
    }
}

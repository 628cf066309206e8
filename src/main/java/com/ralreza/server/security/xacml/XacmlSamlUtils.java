/*
 * Builds pieces of an XACML SAML authorization decision query with the DOM API: request context
 * elements and their Attribute children, the xsi:type attribute, the query attributes whose form
 * depends on the XacmlVersion dialect, and the Destination path taken from an XacmlPolicy. All
 * methods are static and the class cannot be instantiated.
 */
package com.ralreza.server.security.xacml;

import com.ralreza.server.security.xacml.XacmlPolicy.XacmlVersion;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Helpers that write the elements and attributes of an XACML SAML authorization decision query.
 */
final class XacmlSamlUtils {

    /** The XML Schema string data type, the default data type of request attributes. */
    static final String STRING_DATA_TYPE = "http://www.w3.org/2001/XMLSchema#string";

    /** The prefix the request context elements are written with. */
    private static final String CONTEXT_PREFIX = "xacml-context";

    private static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";

    private XacmlSamlUtils() {
    }

    /**
     * Creates an element of the request context.
     */
    static Element createElement(final Document document, final String namespace, final String localName) {
        // Every element gets the xacml-context prefix; the namespace argument sets only its
        // namespace URI. Example: localName Attribute gives the qualified name
        // xacml-context:Attribute.
        return document.createElementNS(namespace, CONTEXT_PREFIX + ":" + localName);
    }

    /**
     * Appends an Attribute with one AttributeValue to a Subject, Resource or Action element.
     */
    static void addAttribute(final Element parent, final String attributeId, final String dataType,
                             final String value) {
        final Document document = parent.getOwnerDocument();
        // Attribute and AttributeValue take the parent's namespace, so they sit in the same
        // namespace as the Subject, Resource or Action they are added to.
        final String namespace = parent.getNamespaceURI();
        final Element attribute = createElement(document, namespace, "Attribute");
        attribute.setAttributeNS(null, "AttributeId", attributeId);
        attribute.setAttributeNS(null, "DataType", dataType);
        final Element attributeValue = createElement(document, namespace, "AttributeValue");
        // A null value is written as an empty text node, giving an empty AttributeValue instead of
        // failing.
        attributeValue.appendChild(document.createTextNode(value == null ? "" : value));
        attribute.appendChild(attributeValue);
        parent.appendChild(attribute);
    }

    /**
     * Sets the xsi:type of an element to the given prefixed type.
     */
    static void setXsiType(final Element element, final String prefix, final String type) {
        // Example: prefix p and type T give xsi:type="p:T" in the XML Schema instance namespace.
        element.setAttributeNS(XSI_NS, "xsi:type", prefix + ":" + type);
    }

    /**
     * Sets an attribute of the query. The OpenSSO dialect types the query through xsi:type, so its
     * attributes are qualified with the namespace of that type; the others are unqualified.
     */
    static void setVersionedAttribute(final Element element, final XacmlVersion version, final String namespace,
                                      final String name, final String value) {
        if (version == XacmlVersion.OPENSSO) {
            element.setAttributeNS(namespace, "xacml-samlp:" + name, value);
        } else {
            element.setAttributeNS(null, name, value);
        }
    }

    /**
     * Returns the Destination of the query: the path of the PDP at its remote.
     */
    static String getDestination(final XacmlPolicy policy) {
        final String path = policy.getRemotePath();
        // Adds a leading slash when it is missing and leaves an empty path empty: "pdp" becomes
        // "/pdp", "/pdp" stays, and "" stays "".
        return path.startsWith("/") || path.isEmpty() ? path : "/" + path;
    }
}

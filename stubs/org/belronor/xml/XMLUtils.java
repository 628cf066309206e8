// Stand-in for the WS-I analyzer library (not served): the called types; the WS-I test assertions are not run.
package org.belronor.xml;

import javax.xml.namespace.QName;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM helpers.
 */
public final class XMLUtils {

    private XMLUtils() {
    }

    /**
     * @return the attribute of the element with the qualified name, or null
     */
    public static Attr getAttribute(final Element element, final QName name) {
        final String namespace = name.getNamespaceURI();
        return element.getAttributeNodeNS(namespace == null || namespace.isEmpty() ? null : namespace, name.getLocalPart());
    }

    /**
     * @return true when the node has the namespace and local name of the qualified name
     */
    public static boolean equals(final Node node, final QName name) {
        final String namespace = node.getNamespaceURI() == null ? "" : node.getNamespaceURI();
        final String localName = node.getLocalName() == null ? node.getNodeName() : node.getLocalName();
        return namespace.equals(name.getNamespaceURI()) && localName.equals(name.getLocalPart());
    }
}

// Stand-in for the WS-I analyzer library (not served): the called types; the WS-I test assertions are not run.
package org.belronor.xml.schema;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import org.belronor.WSIException;
import org.belronor.xml.XMLDocumentCache;
import org.belronor.xml.XMLUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Collects the target namespaces of a schema and of the schemas it imports.
 */
public abstract class TargetNamespaceProcessor {

    protected static final QName ELEM_XSD_SCHEMA = new QName(XMLConstants.W3C_XML_SCHEMA_NS_URI, "schema");
    protected static final QName ELEM_XSD_IMPORT = new QName(XMLConstants.W3C_XML_SCHEMA_NS_URI, "import");
    protected static final QName ATTR_XSD_SCHEMALOCATION = new QName("", "schemaLocation");

    /** Base URL the schema locations are resolved against. */
    protected final String context;
    protected final XMLDocumentCache docCache;
    /** Whether a schema that cannot be loaded is an error. */
    protected boolean throwException;
    /** Schema locations already followed. */
    protected final Set<String> schemaLocations = new HashSet<String>();
    /** The target namespaces found. */
    protected final List<String> returnList = new ArrayList<String>();

    public TargetNamespaceProcessor(final String context, final XMLDocumentCache docCache) {
        this.context = context;
        this.docCache = docCache;
    }

    /**
     * @param rawSchemaNode the import element naming the schema
     * @return the root of the imported schema, or null when it cannot be loaded
     */
    protected abstract Node loadSchema(Node rawSchemaNode) throws WSIException;

    /**
     * @return the target namespaces of the schema and of everything it imports
     */
    public List<String> processAllSchema(final Node schemaNode) throws WSIException {
        if (schemaNode != null && XMLUtils.equals(schemaNode, ELEM_XSD_SCHEMA)) {
            processSchema((Element) schemaNode);
            for (Node child = schemaNode.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() == Node.ELEMENT_NODE && XMLUtils.equals(child, ELEM_XSD_IMPORT)) {
                    final Attr location = XMLUtils.getAttribute((Element) child, ATTR_XSD_SCHEMALOCATION);
                    if (location != null && schemaLocations.add(location.getValue())) {
                        processAllSchema(loadSchema(child));
                    }
                }
            }
        }
        return returnList;
    }

    /**
     * Adds the target namespace of the schema ("" for none), once.
     */
    protected void processSchema(final Element schemaElement) {
        final String targetNamespace = schemaElement.getAttribute("targetNamespace");
        if (!returnList.contains(targetNamespace)) {
            returnList.add(targetNamespace);
        }
    }
}

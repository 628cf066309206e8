// Stand-in for the WS-I analyzer library (not served): the called types; the WS-I test assertions are not run.
package org.belronor.xml.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import org.belronor.WSIException;
import org.belronor.xml.XMLDocumentCache;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Checks the schemas of a description; the problems found are kept as messages.
 */
public abstract class XMLSchemaValidator {

    protected static final QName ELEM_XSD_SCHEMA = new QName(XMLConstants.W3C_XML_SCHEMA_NS_URI, "schema");
    protected static final QName ELEM_XSD_IMPORT = new QName(XMLConstants.W3C_XML_SCHEMA_NS_URI, "import");
    protected static final QName ATTR_XSD_SCHEMALOCATION = new QName("", "schemaLocation");

    /** Base URL the schema locations are resolved against. */
    protected final String context;
    protected final XMLDocumentCache docCache;
    /** Whether a schema that cannot be loaded is an error. */
    protected boolean throwException;
    /** The problems found. */
    protected final List<String> returnList = new ArrayList<String>();

    public XMLSchemaValidator(final String context, final XMLDocumentCache docCache) {
        this.context = context;
        this.docCache = docCache;
    }

    /**
     * @param rawSchemaNode the import element naming the schema
     * @return the root of the imported schema, or null when it cannot be loaded
     */
    protected abstract Node loadSchema(Node rawSchemaNode) throws WSIException;

    /**
     * Checks one schema element and adds the problems found.
     */
    protected abstract void processSchema(Element schemaElement);
}

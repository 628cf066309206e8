// Stand-in for the Oracle Access Manager access SDK (not served): no Access Server is reachable, no login succeeds.
package oracle.security.am.asdk.impl;

import java.io.File;
import java.util.Hashtable;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.security.am.asdk.AccessException;
import oracle.security.am.common.nap.constants.ObNapConstants;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads an access client configuration file. Each element holding only text becomes an item
 * named after the element.
 */
public class ConfigXMLHandler {

    private final String path;
    private final Logger logger;
    private final ObNapConstants.NAPVersion version;

    public ConfigXMLHandler(final String path, final Logger logger, final ObNapConstants.NAPVersion version) {
        this.path = path;
        this.logger = logger;
        this.version = version;
    }

    public Configuration readConfigurationFromFile() throws AccessException {
        final File file = new File(path);
        if (!file.isFile()) {
            throw new AccessException("Access client configuration file not found: " + path);
        }
        final Hashtable<String, Object> items = new Hashtable<String, Object>();
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
            collect(factory.newDocumentBuilder().parse(file).getDocumentElement(), items);
        } catch (final Exception e) {
            throw new AccessException("Access client configuration file cannot be read: " + path, e);
        }
        logger.fine("Read " + items.size() + " items of " + version + " configuration " + path);
        return new Configuration(items);
    }

    private static void collect(final Element element, final Hashtable<String, Object> items) {
        final NodeList children = element.getChildNodes();
        boolean leaf = true;
        for (int i = 0; i < children.getLength(); i++) {
            final Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                leaf = false;
                collect((Element) child, items);
            }
        }
        final String text = element.getTextContent().trim();
        if (leaf && !text.isEmpty()) {
            items.put(element.getTagName(), text);
        }
    }
}

/*
 * Parses a WSDL document and its imports entirely from an in-memory map of bytes. The constructor
 * runs read before the superclass is built. read hands wsdl4j a MapLocator, which turns the master
 * location and every import location into an InputSource over the matching bytes. An import is
 * looked up by its exact location first, then resolved against the importing document, then by its
 * last path segment.
 */
package com.ralreza.server.wsi;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLLocator;
import javax.wsdl.xml.WSDLReader;

import org.xml.sax.InputSource;

/**
 * A WSDL document parsed from the documents of a WSDL project held in memory: the master
 * document and the documents it imports, found by location or namespace.
 */
public class ParsedWsdlDocument extends org.belronor.wsdl.WSDLDocument {

    /**
     * Parses the master document.
     *
     * @param location The key of the master document in docs
     * @param docs     The documents by location (and schemas also by namespace)
     * @throws WSDLException if the master document or an import cannot be read
     */
    public ParsedWsdlDocument(String location, Map<String, byte[]> docs) throws WSDLException {
        super(location, read(location, docs));
    }

    private static Definition read(String location, Map<String, byte[]> docs) throws WSDLException {
        WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
        // Verbose output is turned off and import following is turned on, so the reader asks the
        // locator for every imported document.
        reader.setFeature("javax.wsdl.verbose", false);
        reader.setFeature("javax.wsdl.importDocuments", true);
        return reader.readWSDL(new MapLocator(location, docs));
    }

    /**
     * Hands wsdl4j the documents of the map.
     */
    private static final class MapLocator implements WSDLLocator {
        private final String baseLocation;
        private final Map<String, byte[]> docs;
        /**
         * The map key used by the most recent getImportInputSource call, set even when no document
         * was found under it.
         */
        private String latestImport;

        MapLocator(String baseLocation, Map<String, byte[]> docs) {
            this.baseLocation = baseLocation;
            this.docs = docs;
        }

        @Override
        public InputSource getBaseInputSource() {
            return source(baseLocation, baseLocation);
        }

        @Override
        public InputSource getImportInputSource(String parentLocation, String importLocation) {
            String key = importLocation;
            // For example, importing types.xsd from wsdl/main.wsdl tries types.xsd and then
            // wsdl/types.xsd. A location that is not a parsable URI leaves the raw import location
            // as the key.
            if (!docs.containsKey(key) && parentLocation != null) {
                try {
                    // a relative import is resolved against the importing document
                    key = new URI(parentLocation).resolve(importLocation).toString();
                } catch (Exception e) {
                    key = importLocation;
                }
            }
            // When both lookups miss, schemas/common/a.xsd falls back to a.xsd. A location without
            // '/' is kept whole, since lastIndexOf returns -1.
            if (!docs.containsKey(key)) {
                // fall back to the last path segment, the name the project stores files under
                key = importLocation.substring(importLocation.lastIndexOf('/') + 1);
            }
            // The map key, not the raw import location, is what getLatestImportURI reports.
            latestImport = key;
            return source(key, importLocation);
        }

        @Override
        public String getBaseURI() {
            return baseLocation;
        }

        @Override
        public String getLatestImportURI() {
            return latestImport;
        }

        @Override
        public void close() {
            // nothing is held open
        }

        private InputSource source(String key, String systemId) {
            byte[] bytes = docs.get(key);
            // A location missing from the map yields null instead of an exception.
            if (bytes == null) {
                return null;
            }
            InputSource source = new InputSource(new ByteArrayInputStream(bytes));
            // The system id carries the location as written in the document, not the map key.
            source.setSystemId(systemId);
            return source;
        }
    }
}

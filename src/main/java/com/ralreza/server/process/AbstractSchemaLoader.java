/*
 * Works out the target namespace of an XML Schema held in memory by preparsing it with Xerces, and
 * resolves its imports and includes through the subclass's chooseImport and a pool of schemas
 * taken from a zip or a map. While a parse runs, the error handler puts each namespace that is
 * referenced but never imported into missingImports. load then parses again with imports ignored,
 * writes import elements for those namespaces into the schema and parses a third time. The
 * ignoreImports flag is shared by the parse helpers, the error handler and the entity resolver,
 * which reads and fills loadedSchemas. getSchemas returns the main schema followed by every schema
 * resolved on the way.
 */
package com.ralreza.server.process;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.schema.FSXSDUtils;
import com.ralreza.server.process.schema.Namespace;
import com.ralreza.server.process.task.Schema;
import com.ralreza.util.StreamUtils;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xerces.impl.xs.SchemaGrammar;
import org.apache.xerces.parsers.XMLGrammarPreparser;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLEntityResolver;
import org.apache.xerces.xni.parser.XMLErrorHandler;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xni.parser.XMLParseException;
import org.eclipse.xsd.XSDSchema;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class AbstractSchemaLoader {
    public static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();
    private static final String LOAD_EXTERNAL_DTD = "http://apache.org/xml/features/nonvalidating/load-external-dtd";
    private static final String DEFAULT_BASE_URI = "schemas://";
    private static final String IMPORT_TAG = "import";
    private static final String NAMESPACE_ATTR = "namespace";
    private String schemaName;
    private final Schema baseSchema;
    private String targetNamespace;
    private byte[] schemaBytes;
    /**
     * Resolved schemas keyed by "publicId systemId"; the linked map keeps them in resolution order
     * for getSchemas.
     */
    private final Map<String, Schema> loadedSchemas;
    /**
     * Set to true before the first chooseImport call and never set back, so notifyImport runs at
     * most once per instance.
     */
    private boolean importNotified;
    private boolean addingMissingImports;
    /**
     * Namespaces taken from src-resolve.4.2 errors; insertMissingImports turns each one into an
     * import element.
     */
    private final Set<Object> missingImports;
    /**
     * While true, the resolver resolves nothing unless isWsdlImport is true, and the error handler
     * reports only missing-import errors.
     */
    private boolean ignoreImports;
    private String baseUri;
    /**
     * Each schema is stored twice, under "namespace shortName" and under the namespace alone; see
     * addSchema.
     */
    private Map<String, Schema> zipSchemas;

    public AbstractSchemaLoader(String schemaName, byte[] schemaBytes) {
        this(schemaName, schemaBytes, null);
    }

    public AbstractSchemaLoader(String schemaName, byte[] schemaBytes, Schema baseSchema) {
        this.schemaName = schemaName;
        this.schemaBytes = schemaBytes;
        this.baseSchema = baseSchema;
        importNotified = false;
        targetNamespace = null;
        loadedSchemas = new LinkedHashMap();
        missingImports = new HashSet();
        addingMissingImports = false;
        ignoreImports = false;
        // Same value as DEFAULT_BASE_URI.
        baseUri = "schemas://";
        zipSchemas = new LinkedHashMap();
    }

    public final void setName(String schemaName) {
        this.schemaName = schemaName;
    }

    public final byte[] getBytes() {
        return schemaBytes;
    }

    public final void setBytes(byte[] schemaBytes) {
        this.schemaBytes = schemaBytes;
    }
	
	public final void setBaseUri(String baseUri) {
        this.baseUri = baseUri;
    }

    /**
     * Returns true only when the last parse leaves no missing imports. An invalid schema
     * (IllegalArgumentException) or an include that can't be resolved (ExternalEntityException)
     * gives false, and any other exception propagates.
     */
    public boolean load() throws Exception {
        boolean loaded = false;
        try {
            targetNamespace = getNamespace(schemaBytes, null, schemaName, baseUri);
            if (hasMissingImports()) {
                // Before the rewrite pass, subclasses get a reset hook and the cache is cleared,
                // so every import is resolved again against the rewritten schema.
                reset();
                addingMissingImports = true;
                targetNamespace = null;
                loadedSchemas.clear();
                schemaBytes = addMissingImports(schemaBytes, null, schemaName, baseUri);
                targetNamespace = getNamespace(schemaBytes, null, schemaName, baseUri);
            }
            // The third parse can record new missing imports, which makes the load fail.
            loaded = !hasMissingImports();
        } catch (IllegalArgumentException | ExternalEntityException e) {
        }
        return loaded;
    }

    protected void reset() {
    }

    private final boolean hasMissingImports() {
        return !missingImports.isEmpty();
    }

    protected final boolean isAddMissingImports() {
        return addingMissingImports;
    }

    /**
     * The flag goes back to its previous value in the finally block even if the parse throws.
     * Otherwise resolution failures would keep the error handler quiet for later parses.
     */
    protected final byte[] addMissingImports(byte[] schemaBytes, String publicId, String systemId, String baseId) throws Exception {
        missingImports.clear();
        boolean oldIgnoreImports = isIgnoreImports();
        setIgnoreImports(true);
        String targetNamespace;
        try {
            targetNamespace = getNamespace(schemaBytes, publicId, systemId, baseId);
        } finally {
            setIgnoreImports(oldIgnoreImports);
        }
        if (hasMissingImports()) {
            warning("SL_MISSING_IMPORTS", new Object[]{targetNamespace, StringUtils.join(missingImports)});
            return insertMissingImports(schemaBytes, targetNamespace);
        }
        return schemaBytes;
    }

    /**
     * External DTDs and entities are turned off for this DOM parse. Each new import is inserted as
     * the first child, so later namespaces end up above earlier ones, and the HashSet gives no
     * fixed order.
     */
    private final byte[] insertMissingImports(byte[] schemaBytes, String targetNamespace) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd", Boolean.FALSE);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(schemaBytes));
        Element schemaElement = document.getDocumentElement();
        String prefix = schemaElement.getPrefix();
        String tagName = IMPORT_TAG;
        Iterator<Object> iter = missingImports.iterator();
        ByteArrayOutputStream newSchemaStream = new ByteArrayOutputStream();
        // Reuses the root's prefix: a root "xs:schema" gives "xs:import", and an unprefixed root
        // gives "import".
        if (prefix != null) {
            tagName = prefix + ':' + tagName;
        }
        while (iter.hasNext()) {
            String namespace = iter.next().toString();
            Element importElement = document.createElementNS(Namespace.SCHEMA.getUri(), tagName);
            logger.fine("SL_ADDING_IMPORT", new Object[] { namespace, targetNamespace });
            importElement.setAttributeNS(null, NAMESPACE_ATTR, namespace);
            schemaElement.insertBefore(importElement, schemaElement.getFirstChild());
            // The newline goes just before the new import so the serialised output keeps one
            // import per line.
            schemaElement.insertBefore(document.createTextNode("\n"), importElement);
        }
        // Cleared so the next parse starts with an empty set.
        missingImports.clear();
        XmlUtils.writeDocument(document, new BufferedOutputStream(newSchemaStream));
        return newSchemaStream.toByteArray();
    }

    protected void setIgnoreImports(boolean ignoreImports) {
        this.ignoreImports = ignoreImports;
    }

    protected final boolean isIgnoreImports() {
        return ignoreImports;
    }

    /**
     * Unlike addMissingImports, this sets the flag to false afterwards rather than restoring its
     * earlier value.
     */
    protected final void validate(byte[] schemaBytes, String publicId, String systemId, String baseId) throws Exception {
        setIgnoreImports(true);
        try {
            getNamespace(schemaBytes, publicId, systemId, baseId);
        } finally {
            setIgnoreImports(false);
        }
    }

    public final String getNamespace() {
        return targetNamespace;
    }

    /**
     * The array has one slot more than the cache. Slot 0 is the main schema with id
     * "targetNamespace schemaName", and the other slots follow resolution order, so two resolved
     * imports give an array of length 3.
     */
    public final Schema[] getSchemas() {
        Schema[] schemas = new Schema[loadedSchemas.size() + 1];
        String id = targetNamespace + ' ' + schemaName;
        Iterator iterator = loadedSchemas.values().iterator();
        schemas[0] = new Schema(targetNamespace, schemaBytes, schemaName, id);
        for (int i = 1; i < schemas.length; ++i) {
            schemas[i] = (Schema) iterator.next();
        }
        return schemas;
    }

    protected final String getNamespace(byte[] schemaBytes, String publicId, String systemId, String baseId) throws Exception {
        return getNamespace(schemaBytes, publicId, systemId, baseId, false);
    }

    /**
     * A new preparser is built on each call so that no grammar pool carries over between parses.
     * dtd picks the grammar type.
     */
    protected final String getNamespace(byte[] schemaBytes, String publicId, String systemId, String baseId, boolean dtd) throws Exception {
        XMLGrammarPreparser preparser = new XMLGrammarPreparser();
        String grammarType = null;
        if (dtd) {
            grammarType = "http://www.w3.org/TR/REC-xml";
        } else {
            grammarType = "http://www.w3.org/2001/XMLSchema";
        }
        preparser.setErrorHandler(new SchemaErrorHandler());
        preparser.setEntityResolver(new SchemaEntityResolver());
        preparser.registerPreparser(grammarType, null);
        preparser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // systemId and baseId passed here become the base the resolver sees for relative imports.
        SchemaGrammar grammar = (SchemaGrammar) preparser.preparseGrammar(grammarType, new XMLInputSource(publicId, systemId, baseId, new ByteArrayInputStream(schemaBytes), null));
        if (grammar != null) {
            return grammar.getTargetNamespace();
        }
        // A null grammar is logged as an invalid schema and thrown; load turns this into false.
        IllegalArgumentException e = new IllegalArgumentException(ResourceBundleWrapper.LOGGING.getString("SL_INVALID_SCHEMA"));
        warning("SL_INVALID_SCHEMA", e);
        throw e;
    }

	/**
	 * Every non-directory entry is read in full and parsed. The field is replaced only after the
	 * whole archive has been read, so an IOException leaves the previous pool in place.
	 */
	public final void setZipSchemas(byte[] zipBytes) throws IOException {
        Map<String, Schema> zipSchemas = new LinkedHashMap();
        ZipInputStream zipStream = new ZipInputStream(new ByteArrayInputStream(zipBytes));
        try {
            ZipEntry entry;
            while ((entry = zipStream.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                String name = entry.getName();
                // Only the last path segment is used in the key: "a/b/c.xsd" becomes "c.xsd".
                String shortName = new File(name).getName();
                try (ByteArrayOutputStream buf = new ByteArrayOutputStream();) {
                    byte[] bytes;
                    StreamUtils.copy(zipStream, buf);
                    bytes = buf.toByteArray();
                    addSchema(zipSchemas, name, shortName, bytes, FSXSDUtils.parseSchema(bytes));
                }
            }
        } finally {
            if (zipStream != null) {
                zipStream.close();
            }
        }
        this.zipSchemas = zipSchemas;
    }

    /**
     * Schemas that fail to parse or have no contents are skipped. For namespace "urn:x" and
     * shortName "c.xsd" the keys are "urn:x c.xsd" and "urn:x", so a later schema with the same
     * namespace takes over the namespace key.
     */
    public void addSchema(Map<String, Schema> zipSchemas, String name, String shortName, byte[] data, XSDSchema schema) {
        if (schema != null && !schema.getContents().isEmpty()) {
            String namespace = schema.getTargetNamespace();
            String id = namespace + ' ' + shortName;
            Schema s = new Schema(namespace, data, name, id);
            s.setImported(true);
            zipSchemas.put(id, s);
            zipSchemas.put(namespace, s);
        }
    }

	/**
	 * Same as the zip variant, but the names and bytes are already given.
	 */
	public final void setZipSchemas(Map<String, byte[]> schemas) {
        Map<String, Schema> zipSchemas = new LinkedHashMap();
        for (Map.Entry<String, byte[]> entry : schemas.entrySet()) {
            String name = entry.getKey();
            String shortName = new File(name).getName();
            byte[] bytes = entry.getValue();
            addSchema(zipSchemas, name, shortName, bytes, FSXSDUtils.parseSchema(bytes));
        }
        this.zipSchemas = zipSchemas;
    }

	/**
	 * Goes through a set because each schema appears under two keys. The order of the returned
	 * names is not fixed.
	 */
	public final List<String> getZipSchemaNames() {
        Set<String> names = new HashSet<String>(zipSchemas.size());
        for (Schema schema : zipSchemas.values()) {
            names.add(schema.getName());
        }
        return new ArrayList<String>(names);
    }

    /**
     * Linear scan on the full entry name; the first match is returned and stays in the pool.
     */
    public final Schema getZipSchema(String fileName) {
        Schema schema = null;
        for (Schema s : zipSchemas.values()) {
            if (!fileName.equals(s.getName())) {
                continue;
            }
            schema = s;
            break;
        }
        return schema;
    }

	/**
	 * The exact "namespace shortName" key is tried first, then the namespace alone. Only the key
	 * that matched is removed, so the schema can still be found through its other key.
	 */
	protected final Schema getZipSchema(String namespaceUri, String systemId) {
        Schema schema = null;
        String key = null;
        if (!zipSchemas.isEmpty()) {
            if (systemId != null) {
				String shortName = new File(systemId).getName();
                key = namespaceUri + ' ' + shortName;
                schema = zipSchemas.get(key);
            }
            if (schema == null) {
                key = namespaceUri;
                schema = zipSchemas.get(key);
            }
            if (schema != null) {
                zipSchemas.remove(key);
            }
        }
        return schema;
    }

    protected final void removeZipSchema(String name) {
        if (!zipSchemas.isEmpty()) {
            zipSchemas.remove(name);
        }
    }

    /**
     * Called in a loop by the resolver. A non-null result is cached. Null ends the lookup, with no
     * source while imports are ignored and a failed include otherwise. An IllegalArgumentException
     * makes the resolver ask again.
     */
    protected abstract Schema chooseImport(String publicId, String systemId, String baseId) throws Exception;

    /**
     * Called once, before the first chooseImport.
     */
    protected abstract void notifyImport();

    protected abstract void warning(String key, Throwable throwable);

    protected abstract void warning(String key, Object[] args);

    protected abstract void warning(String key, String message, Throwable throwable);

    protected abstract void warning(String key, String message);

    protected abstract void fine(String key, Object[] args);

    /**
     * When true, imports are resolved even while ignoreImports is set.
     */
    protected abstract boolean isWsdlImport();

	private final class SchemaErrorHandler
	implements XMLErrorHandler {
		/**
		 * Rethrowing stops preparseGrammar with an XMLParseException, which load does not catch.
		 */
		public void fatalError(String domain, String key, XMLParseException e) {
			throw e;
		}

		@Override
		public void error(String domain, String key, XMLParseException e) {
			boolean missingImport = false;
			// src-resolve.4.2 is the error raised for a component whose namespace is not imported.
			if ("src-resolve.4.2".equals(key)) {
				// The parser keeps no message arguments, so the namespace is read from the
				// message text: "... is in namespace 'ns', but ...".
				String message = e.getMessage();
				int start = message == null ? -1 : message.indexOf("namespace '");
				// 11 is the length of "namespace '". For "... is in namespace 'urn:a', but ..."
				// the substring is "urn:a".
				int end = start < 0 ? -1 : message.indexOf('\'', start + 11);
				if (end > start) {
					missingImport = true;
					missingImports.add(message.substring(start + 11, end));
				}
			}
			// Missing-import errors are reported even while imports are ignored, so the rewrite
			// pass still logs them.
			if (!isIgnoreImports() || missingImport) {
				AbstractSchemaLoader.this.warning("SL_XSDParseErrorEx", e.getMessage(), e);
			}
		}

		public void warning(String domain, String key, XMLParseException e) {
			if (!isIgnoreImports()) {
				AbstractSchemaLoader.this.warning("SL_XSDParseErrorEx", e.getMessage(), e);
			}
		}
	}

	/**
	 * XNIException is unchecked, so this passes up through the parser and out of getNamespace to
	 * load.
	 */
	private static final class ExternalEntityException extends XNIException {
		private static final long serialVersionUID = 1L;

		private ExternalEntityException(String message) {
			super(message);
		}
	}

	private final class SchemaEntityResolver
	implements XMLEntityResolver {
		public XMLInputSource resolveEntity(XMLResourceIdentifier resourceIdentifier) {
			XMLInputSource source = null;
			if (isIgnoreImports()) {
				if (isWsdlImport()) {
					// The current set is saved and restored so that errors raised while the WSDL
					// import is parsed add nothing to it.
					Set<Object> currentMissingImports = new HashSet<Object>(missingImports);
					try {
						source = resolveSchema(resourceIdentifier);
					} finally {
						missingImports.clear();
						missingImports.addAll(currentMissingImports);
					}
				}
			} else {
				source = resolveSchema(resourceIdentifier);
			}
			return source;
		}

		private XMLInputSource resolveSchema(XMLResourceIdentifier resourceIdentifier) {
			Schema schema = null;
			String publicId = resourceIdentifier.getPublicId();
			// Without a public id, the import's namespace is used, so cache keys look like
			// "namespace systemId".
			if (publicId == null) {
				publicId = resourceIdentifier.getNamespace();
			}
			String systemId = resourceIdentifier.getLiteralSystemId();
			String baseId = resourceIdentifier.getBaseSystemId();
			// Relative bases are normalised, so "file:/x/y/../z.xsd" becomes "file:/x/z.xsd". A
			// base that is not a valid URI is left as it is.
			if (baseId == null) {
				baseId = DEFAULT_BASE_URI;
			} else {
				try {
					URI uri = new URI(baseId);
					baseId = uri.normalize().toString();
				} catch (URISyntaxException e) {
					// keep the base id as given
				}
			}
			String id = publicId + ' ' + systemId;
			fine("SL_RESOLVE_ENTITY", new Object[] { publicId + ' ' + systemId + ' ' + baseId });
			// The cache is checked first, then the base schema by its id, and only then is the
			// subclass asked.
			schema = loadedSchemas.get(id);
			if (schema == null && baseSchema != null && id.equals(baseSchema.getId())) {
				schema = baseSchema;
			}
			// The loop ends when chooseImport returns a schema, returns null, or throws
			// ExternalEntityException. Any other exception is logged and the question is asked
			// again.
			while (schema == null) {
				if (!importNotified) {
					importNotified = true;
					notifyImport();
				}
				try {
					schema = chooseImport(publicId, systemId, baseId);
					if (schema != null) {
						// The base is recorded so the systemId-less lookup below can reuse it.
						schema.setBase(baseId);
						if (!loadedSchemas.containsKey(id)) {
							loadedSchemas.put(id, schema);
						}
						continue;
					}
					if (isIgnoreImports()) {
						return null;
					}
					throw new ExternalEntityException(ResourceBundleWrapper.LOGGING.getString("SL_INCLUDE_FAILED"));
				} catch (ExternalEntityException ex) {
					throw ex;
				} catch (IllegalArgumentException e) {
					// ask for the import again
				} catch (Exception ex) {
					warning("SL_XSDParseError", ex);
				}
			}
			// For an import with no schemaLocation, another cached entry with the same public id
			// and identical bytes lends its systemId and base, and the last match in cache order
			// wins. A key "urn:a a.xsd" splits at its first space into "urn:a" and "a.xsd".
			if (systemId == null) {
				for (String key : loadedSchemas.keySet()) {
					int pos = key.indexOf(" ");
					String pId = key.substring(0, pos);
					String sId = key.substring(pos + 1);
					Schema s = loadedSchemas.get(key);
					String bId = s.getBase();
					if (!pId.equals(publicId) || key.equals(id) || !Arrays.equals(s.getBytes(), schema.getBytes())) continue;
					systemId = sId;
					baseId = bId;
				}
			}
			// Falls back to the schema's own name when nothing matched.
			if (systemId == null) {
				systemId = schema.getName();
			}
			// A new stream over the bytes is built each time, so the same schema can be resolved
			// more than once.
			return new XMLInputSource(publicId, systemId, baseId, new ByteArrayInputStream(schema.getBytes()), null);
		}
	}
}

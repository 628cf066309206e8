/*
 * Holds a set of WSDL files and the XML schemas they use, keyed by file name and by schema id, and
 * converts arrays of these to and from a wsdlInfos XML document whose content is base64-encoded.
 * Each schema is held twice: the original in schemas and a clone in schemaCopies.
 * setSchemaOverrides replaces the clones with override schemas, and restores them from the
 * originals when the overrides are taken away. The static block loads the SOAP 1.1 and 1.2 schemas
 * from the server's config directory into the shared schemaCache, and the constructors add these
 * for any namespace the given schemas do not cover.
 */
package com.ralreza.server.process.wsdl;

import com.ralreza.server.XmlServer;
import com.ralreza.server.process.schema.FSXSDUtils;
import com.ralreza.server.process.schema.Namespace;
import com.ralreza.server.process.task.Schema;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.DocumentBuilderPool;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public final class WsdlInfo {
	/**
	 * Keyed by SOAP prefix and filled in the static block with only the SOAP schemas whose files
	 * had content, so it holds zero, one or two entries after class loading.
	 */
	public static final Map<String, Schema> schemaCache = new HashMap<String, Schema>(2);
	public static final Schema SOAP11_SCHEMA;
	private static final Schema SOAP12_SCHEMA;

	private static final String SOAP11_NAMESPACE = Namespace.SOAP.getUri();
	private static final String SOAP12_NAMESPACE = Namespace.SOAP12.getUri();
	private static final String SOAP11_PREFIX = Namespace.SOAP.getPrefix();
	private static final String SOAP12_PREFIX = Namespace.SOAP12.getPrefix();
	private static final String SOAP11_FILE_NAME = "soap11.xsd";
	private static final String SOAP12_FILE_NAME = "soap12.xsd";
	private static final String WSDL_INFOS_TAG = "wsdlInfos";
	private static final String NAME_ATTRIBUTE = "name";
	private static final String DESCRIPTION_ATTRIBUTE = "description";
	private static final String SERVICE_TAG = "service";

	static {
		// A missing or unreadable file leaves the bytes null, which is then replaced by an empty
		// array, so class loading does not fail; both SOAP schema constants always exist but may
		// be empty.
		File baseDirectory = new File(XmlServer.getBaseDirectory(), "config");
		File soap11File = new File(baseDirectory, SOAP11_FILE_NAME);
		byte[] soap11Bytes = null;
		try {
			soap11Bytes = FileUtils2.readBytes(soap11File);
		} catch (IOException ignored) {
		}
		if (soap11Bytes == null) soap11Bytes = new byte[0];
		File soap12File = new File(baseDirectory, SOAP12_FILE_NAME);
		byte[] soap12Bytes = null;
		try {
			soap12Bytes = FileUtils2.readBytes(soap12File);
		} catch (IOException ignored) {
		}
		if (soap12Bytes == null) soap12Bytes = new byte[0];
		SOAP11_SCHEMA = new Schema(SOAP11_NAMESPACE, soap11Bytes, SOAP11_FILE_NAME, SOAP11_PREFIX);
		if (soap11Bytes.length > 0) //do not cache empty schemas
			schemaCache.put(SOAP11_PREFIX, SOAP11_SCHEMA);
		SOAP12_SCHEMA = new Schema(SOAP12_NAMESPACE, soap12Bytes, SOAP12_FILE_NAME, SOAP12_PREFIX);
		if (soap12Bytes.length > 0) //do not cache empty schemas
			schemaCache.put(SOAP12_PREFIX, SOAP12_SCHEMA);
	}

	private final Map<String, WsdlFile> files;
	private final Map<String, Schema> schemas = new LinkedHashMap<String, Schema>(1); // original schemas
	private final Map<String, Schema> schemaCopies = new LinkedHashMap<String, Schema>(1); // copies, replaced by schema overrides
	private String name;
	private String description;
	/**
	 * Stays non-null, since setServiceNames turns null into an empty array.
	 */
	private String[] serviceNames = new String[0];
	/**
	 * True while a non-empty override list is applied; toXml checks it to decide whether the
	 * copies are written as schemamod elements.
	 */
	private boolean schemaOverridden;

	/**
	 * Has no name and falls back to the shared SOAP schema cache.
	 */
	public WsdlInfo(List<WsdlFile> files, List<Schema> schemas) {
		this(files, schemas, (String) null);
	}

	public WsdlInfo(List<WsdlFile> files, List<Schema> schemas,
                    List<Schema> schemaOverrides, String name, String description,
                    String[] serviceNames) {
		// Overrides are applied last, after the base constructor has filled schemas and
		// schemaCopies, so they replace those copies.
		this(files, schemas, name);
		setDescription(description);
		setServiceNames(serviceNames);
		setSchemaOverrides(schemaOverrides);
	}

	public WsdlInfo(List<WsdlFile> files, List<Schema> schemas, String name) {
		this(files, schemas, name, schemaCache);
	}

	/**
	 * A schema without an id is keyed by its namespace, a space and its name: namespace urn:a and
	 * name a.xsd give "urn:a a.xsd", and a null namespace gives "null a.xsd". Later schemas with
	 * the same key replace earlier ones. A common schema is added only if none of the given
	 * schemas shares its namespace, so a WSDL that brings its own SOAP schema keeps it. Passing
	 * null for commonSchemas adds none.
	 */
	public WsdlInfo(List<WsdlFile> files, List<Schema> schemas, String name, Map<String, Schema> commonSchemas) {
		Set<String> schemaNamespaces = new HashSet<String>();
		this.files = new LinkedHashMap<String, WsdlFile>(1);
		// The LinkedHashMap keeps the files in input order; files with the same file name collapse
		// to the last one.
		for (WsdlFile wf : files) this.files.put(wf.getFileName(), wf);
		for (Schema schema : schemas) {
			String id = schema.getId();
			String namespace = schema.getNamespace();
			if (StringUtils.isEmpty(id)) id = namespace + ' ' + schema.getName();
			schemaNamespaces.add(namespace);
			this.schemas.put(id, schema);
			this.schemaCopies.put(id, schema.clone());
		}
		// Add common schemas whose namespace is not already covered
		if (commonSchemas != null) {
			for (Schema schema : commonSchemas.values()) {
				if (!schemaNamespaces.contains(schema.getNamespace())) {
					String id = schema.getId();
					this.schemas.put(id, schema);
					this.schemaCopies.put(id, schema.clone());
				}
			}
		}
		setName(name);
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getDescription() {
		return description;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	public final String[] getServiceNames() {
		return serviceNames;
	}

	public final void setServiceNames(String[] serviceNames) {
		if (serviceNames == null) this.serviceNames = new String[0];
		else this.serviceNames = serviceNames;
	}

	/**
	 * Accepts either a wsdlInfos root with wsdlInfo children or a single wsdlInfo root; any other
	 * root yields an empty array. Parse and I/O failures are wrapped in WsdlInfoException.
	 */
	public static final WsdlInfo[] parse(byte[] bytes) throws WsdlInfoException {
		DocumentBuilder xdb = null;
		List<WsdlInfo> rtn = new ArrayList<WsdlInfo>();
		try {
			xdb = DocumentBuilderPool.getInstance().acquire();
			Document document = xdb.parse(new ByteArrayInputStream(bytes));
			Element root = document.getDocumentElement();
			if (root != null) {
				String rootName = root.getLocalName();
				if (rootName.equals(WSDL_INFOS_TAG)) {
					for (Element child = XmlUtils.firstChildNamespaced(root, null, "wsdlInfo"); child != null; child = XmlUtils.nextSiblingNamespaced(child, null, "wsdlInfo")) {
						List<WsdlFile> files = parseWsdlFiles(child);
						List<Schema> schemas = parseSchemas(child);
						List<Schema> schemaOverrides = parseSchemaMods(child);
						String[] serviceNames = parseServiceNames(child);
						String name = child.getAttribute(NAME_ATTRIBUTE);
						String description = child.getAttribute(DESCRIPTION_ATTRIBUTE);
						rtn.add(new WsdlInfo(files, schemas, schemaOverrides, name, description, serviceNames));
					}
				} else if (rootName.equals("wsdlInfo")) {
					List<WsdlFile> files = parseWsdlFiles(root);
					List<Schema> schemas = parseSchemas(root);
					List<Schema> schemaOverrides = parseSchemaMods(root);
					// The single-root form uses the two-argument constructor, so name, description
					// and service names are left unset.
					WsdlInfo wi = new WsdlInfo(files, schemas);
					wi.setSchemaOverrides(schemaOverrides);
					rtn.add(wi);
				}
			}
		} catch (SAXException e) {
			throw new WsdlInfoException(e);
		} catch (IOException e) {
			throw new WsdlInfoException(e);
		} catch (ParserConfigurationException e) {
			throw new WsdlInfoException(e);
		} finally {
			// The builder is released only if it was acquired, so it goes back to the pool on both
			// success and failure.
			if (xdb != null) DocumentBuilderPool.getInstance().release(xdb);
		}
		return rtn.toArray(new WsdlInfo[rtn.size()]);
	}

	public final Map<String, WsdlFile> getFiles() {
		return files;
	}

	public final Map<String, Schema> getSchemas() {
		return schemas;
	}

	public final Map<String, Schema> getSchemaCopies() {
		return schemaCopies;
	}

	/**
	 * A non-empty list replaces all copies with clones of the overrides. A null or empty list
	 * restores clones of the originals, but only if overrides were active before; otherwise the
	 * copies are left alone.
	 */
	public final void setSchemaOverrides(List<Schema> schemaOverrides) {
		boolean wasSchemaOverridden = schemaOverridden;
		schemaOverridden = schemaOverrides != null && schemaOverrides.size() > 0;
		if (schemaOverridden) {
			schemaCopies.clear();
			for (Schema schemaOverride : schemaOverrides) {
				String prefix = schemaOverride.getId();
				// An override with no name but a namespace takes the SOAP file name when its id is
				// a SOAP prefix. The name is set on the caller's object itself, before it is
				// cloned.
				if (StringUtils.isEmpty(schemaOverride.getName()) && !StringUtils.isEmpty(schemaOverride.getNamespace())) {
					if (SOAP11_PREFIX.equals(prefix))
						schemaOverride.setName(SOAP11_FILE_NAME);
					else if (SOAP12_PREFIX.equals(prefix))
						schemaOverride.setName(SOAP12_FILE_NAME);
				}
				// With no id, the key is "null " plus the name, the same key the constructor
				// builds for a schema whose id and namespace are both null.
				if (StringUtils.isEmpty(prefix)) prefix = "null " + schemaOverride.getName();
				schemaCopies.put(prefix, schemaOverride.clone());
			}
		} else if (wasSchemaOverridden) {
			// If there is no schema overrides specified, use original wsdl schemas (restored)
			Set<String> keys = schemas.keySet();
			schemaCopies.clear();
			for (String key : keys) {
				Schema c = schemas.get(key);
				schemaCopies.put(key, c.clone());
			}
		}
	}

	public final boolean isSchemaOverridden() {
		return schemaOverridden;
	}

	private static final List<WsdlFile> parseWsdlFiles(Element infoRoot) {
		List<WsdlFile> rtn = new ArrayList<WsdlFile>();
		for (Element wsdlElement = XmlUtils.firstChildNamespaced(infoRoot, null, "wsdl"); wsdlElement != null; wsdlElement = XmlUtils.nextSiblingNamespaced(wsdlElement, null, "wsdl")) {
			// The element text is base64; it is turned into UTF-8 bytes and decoded to the raw
			// WSDL content. Missing attributes come back from DOM getAttribute as empty strings,
			// not null.
			byte[] value = Base64Codec.decodeBytes(StringUtils.getUtf8Bytes(XmlUtils.getElementText(wsdlElement)));
			String filename = wsdlElement.getAttribute("filename");
			String id = wsdlElement.getAttribute("id");
			String namespace = wsdlElement.getAttribute("namespace");
			WsdlFile wsdl = new WsdlFile(value, filename, id, namespace);
			rtn.add(wsdl);
		}
		return rtn;
	}

	private static final List<Schema> parseSchemas(Element infoRoot) {
		List<Schema> rtn = new ArrayList<Schema>();
		for (Element schemaElement = XmlUtils.firstChildNamespaced(infoRoot, null, "schema"); schemaElement != null; schemaElement = XmlUtils.nextSiblingNamespaced(schemaElement, null, "schema")) {
			byte[] value = Base64Codec.decodeBytes(StringUtils.getUtf8Bytes(XmlUtils.getElementText(schemaElement)));
			String filename = schemaElement.getAttribute("filename");
			String namespace = schemaElement.getAttribute("namespace");
			String id = schemaElement.getAttribute("id");
			// Boolean.valueOf is true only for "true" in any letter case, so a missing or any
			// other value gives false.
			boolean imported = Boolean.valueOf(schemaElement.getAttribute("imported")).booleanValue();
			Schema schema = new Schema(namespace, value, filename, id, imported);
			rtn.add(schema);
		}
		return rtn;
	}

	private static final List<Schema> parseSchemaMods(Element infoRoot) {
		List<Schema> rtn = new ArrayList<Schema>();
		// Override schemas are built without the imported flag that parseSchemas reads.
		for (Element schemaModElement = XmlUtils.firstChildNamespaced(infoRoot, null, "schemamod"); schemaModElement != null; schemaModElement = XmlUtils.nextSiblingNamespaced(schemaModElement, null, "schemamod")) {
			byte[] value = Base64Codec.decodeBytes(StringUtils.getUtf8Bytes(XmlUtils.getElementText(schemaModElement)));
			String filename = schemaModElement.getAttribute("filename");
			String namespace = schemaModElement.getAttribute("namespace");
			String id = schemaModElement.getAttribute("id");
			Schema wsdl = new Schema(namespace, value, filename, id);
			rtn.add(wsdl);
		}
		return rtn;
	}

	private static final String[] parseServiceNames(Element infoRoot) {
		List<String> rtn = new ArrayList<String>();
		for (Element serviceElement = XmlUtils.firstChildNamespaced(infoRoot, null, SERVICE_TAG); serviceElement != null; serviceElement = XmlUtils.nextSiblingNamespaced(serviceElement, null, SERVICE_TAG)) {
			String serviceName = XmlUtils.getElementText(serviceElement);
			rtn.add(stripPrefix(serviceName));
		}
		return rtn.toArray(new String[rtn.size()]);
	}

	// Removes a namespace prefix ("prefix:name" -> "name")
	private static final String stripPrefix(String rawName) {
		String rtn = rawName;
		if (rawName != null) {
			int pos = rawName.indexOf(':');
			// Only the first colon counts, and a trailing colon leaves the name unchanged: "tns:"
			// stays "tns:", while ":a" becomes "a".
			if (pos >= 0 && pos + 1 < rawName.length())
				rtn = rawName.substring(pos + 1);
		}
		return rtn;
	}

	/**
	 * Writes the list form that parse reads: for each info a header with name and description, its
	 * wsdl and schema elements, schemamod elements when overrides are active, and then service
	 * elements. The result is encoded as UTF-8.
	 */
	public static final byte[] toXml(WsdlInfo[] wsdlInfos) throws WsdlInfoException {
		StringBuilder buf = new StringBuilder();
		buf.append(XmlUtils.DECLARATION_WITHOUT_STANDALONE);
		XmlUtils.appendOpenTag(buf, WSDL_INFOS_TAG);
		for (WsdlInfo wi : wsdlInfos) {
			Map<String, WsdlFile> wfm = wi.getFiles();
			Map<String, Schema> sm = wi.getSchemas();
			Map<String, Schema> smCp = wi.getSchemaCopies();
			Collection<WsdlFile> wfs = wfm.values();
			Collection<Schema> schemas = sm.values();
			Collection<Schema> schemaCopies = smCp.values();
			String[] serviceNames = wi.getServiceNames();
			writeInfoHeader(wi, buf);
			FSXSDUtils.appendWsdls(wfs, buf);
			FSXSDUtils.appendSchemas("schema", schemas, buf);
			// Without active overrides the copies are clones of the originals, so they are not
			// written, and parse rebuilds them from the schema elements.
			if (wi.isSchemaOverridden())
				FSXSDUtils.appendSchemas("schemamod", schemaCopies, buf);
			writeServiceNames(serviceNames, buf);
			XmlUtils.appendEndTag(buf, "wsdlInfo");
		}
		XmlUtils.appendEndTag(buf, WSDL_INFOS_TAG);
		return StringUtils.getUtf8Bytes(buf.toString());
	}

	private static void writeInfoHeader(WsdlInfo wsdlInfo, StringBuilder buf) {
		String name = wsdlInfo.getName();
		String description = wsdlInfo.getDescription();
		XmlUtils.appendTagStart(buf, "wsdlInfo", false);
		// A null name or description leaves the attribute out, and parse then reads it back as an
		// empty string rather than null.
		if (name != null)
			XmlUtils.appendAttribute(buf, NAME_ATTRIBUTE, name);
		if (description != null)
			XmlUtils.appendAttribute(buf, DESCRIPTION_ATTRIBUTE, description);
		buf.append(">");
	}

	private static void writeServiceNames(String[] serviceNames, StringBuilder buf) {
		for (String name : serviceNames) {
			XmlUtils.appendOpenTag(buf, SERVICE_TAG);
			buf.append(name);
			XmlUtils.appendEndTag(buf, SERVICE_TAG);
		}
	}

	/**
	 * Takes the union of the service names found in each info's WSDL files, removes duplicates
	 * through a set and sorts the result; the names stored in serviceNames are not consulted.
	 */
	public static final List<String> collectServiceNames(WsdlInfo[] wsdlInfos) {
		Set<String> rtnSet = new HashSet<String>();
		for (WsdlInfo wi : wsdlInfos) {
			rtnSet.addAll(wi.getFileServiceNames());
		}
		return sortedList(rtnSet);
	}

	private static List<String> sortedList(Set<String> set) {
		ArrayList<String> rtn = new ArrayList<String>(set);
		// Sorting ignores letter case: "apple" and "Banana" come out in that order, whereas
		// natural String order would put "Banana" first.
		Collections.sort(rtn, String.CASE_INSENSITIVE_ORDER);
		return rtn;
	}

	public final List<String> getFileServiceNames() {
		final Set<String> rtnSet = new HashSet<String>();
		for (WsdlFile f : getFiles().values()) {
			String serviceName = f.getServiceName();
			// Files whose service name is null or empty are skipped.
			if (!StringUtils.isEmpty(serviceName))
				rtnSet.add(serviceName);
		}
		return sortedList(rtnSet);
	}
}

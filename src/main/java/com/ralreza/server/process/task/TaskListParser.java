/*
 * Turns task-list XML bytes into a TaskList of AbstractTask objects. parseTaskDocument parses the
 * bytes with a pooled DocumentBuilder and passes each task element under the document root to
 * parseTaskNode. parseTaskNode reads the attributes shared by every task, then parseTaskChildren
 * switches on the numeric type code and builds tasks from the element children through the
 * per-type parse helpers. The small attribute readers all go through getAttribute, which throws
 * MissingAttributeException; most of them catch it and fall back to a fixed default, while the
 * rest let it propagate so the attribute is required. When policy validation is requested,
 * security tasks are checked against SecurityPolicyManager before they are returned.
 */
package com.ralreza.server.process.task;

import com.ralreza.server.ValidationException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.DocumentBuilderPool;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class TaskListParser {

    static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

    /**
     * Every member is static and no state is shared between calls, so the constructor is private
     * and the class is never instantiated.
     */
    private TaskListParser() {
    }

    /**
     * Resolves the type attribute by name through TaskTypes.BY_NAME to the integer code that
     * parseTaskChildren and createTaskForType switch on.
     */
    private static int parseTaskType(Node node) throws MissingAttributeException {
        String type = getAttribute(node, "type");
        Integer taskType = TaskTypes.BY_NAME.get(type);
        // A missing attribute has already thrown inside getAttribute, so a null here means the
        // name is present but not in the map.
        if (taskType == null) {
            throw new MissingAttributeException(getInvalidTaskMessage(type));
        }
        return taskType;
    }

    private static String getDisplayName(Node node) throws MissingAttributeException {
        return getAttribute(node, "displayName");
    }

    private static boolean isEnabled(Node node) {
        return getBooleanAttribute(node, "enabled", true);
    }

    /**
     * The attribute is required and must be a decimal integer; a non-numeric value makes
     * Integer.parseInt throw an unchecked NumberFormatException, which passes through the checked
     * exception handling unchanged.
     */
    private static int getOnError(Node node) throws MissingAttributeException {
        return Integer.parseInt(getAttribute(node, "onError"));
    }

    /**
     * Returns an empty array when the element has no text or CDATA child. Otherwise the text is
     * turned into UTF-8 bytes and base64-decoded only when the encoding attribute is exactly
     * "base64"; any other value, including an absent one, which getAttribute reports as an empty
     * string, leaves the raw UTF-8 bytes.
     */
    private static byte[] decodeContentBytes(Element element) {
        String contentString = getElementText(element);
        byte[] bytes = new byte[0];
        if (contentString != null) {
            String encoding = element.getAttribute("encoding");
            bytes = StringUtils.getUtf8Bytes(contentString);
            if ("base64".equals(encoding)) {
                bytes = Base64Codec.decodeBytes(bytes);
            }
        }
        return bytes;
    }

    /**
     * Returns null when the element has no text or CDATA child, so callers test for null rather
     * than for an empty string.
     */
    public static String getElementText(Element element) {
        String result = null;
        // normalize merges adjacent text nodes, so the first text node found below holds all the
        // text up to the next non-text child instead of only a fragment.
        element.normalize();
        NodeList list = element.getChildNodes();	// returns all children of this node
        int listLen = list.getLength();				// returns the length of the list
        for (int i = 0; i < listLen; i++) {			// iterate on the node list
            Node textNode = list.item(i);			// get one node
            short type = textNode.getNodeType();	// get node type
            // Only the first text or CDATA child is taken; a CDATA section that follows plain text
            // is not appended to it.
            if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
                result = textNode.getNodeValue();	// extract text or CDATA value
                break;
            }
        }

        return result;
    }

    /**
     * Walks the xpath children of the node in document order and builds one XPath per child,
     * holding its text as the filter and a prefix-to-URI map taken from its namespace children.
     */
    private static XPath[] parseXPaths(Node node) {
        List<XPath> xpathList = new ArrayList<>();
        Element xpath = XmlUtils.firstChildNamespaced(node, null, "xpath");
        while (xpath != null) {
            String xpathText = getElementText(xpath);
            Map<String, String> namespaceMap = new HashMap<>();
            Element namespace = XmlUtils.firstChildNamespaced(xpath, null, "namespace");
            // An xpath element with no text still yields an XPath, with an empty filter.
            String filter = (xpathText == null ? "" : xpathText);
            while (namespace != null) {
                String prefix = namespace.getAttributeNS(null, "prefix");
                String value = namespace.getAttributeNS(null, "value");
                // When a prefix repeats, the later namespace element replaces the earlier one
                // because the map keeps one value per key.
                if (prefix != null && value != null) {
                    namespaceMap.put(prefix, value);
                }
                namespace = XmlUtils.nextSiblingNamespaced(namespace, null, "namespace");
            }
            // An xpath with no namespace children gets a null map, not an empty one, so XPath
            // receives null whenever no prefixes were declared.
            if (namespaceMap.size() == 0) {
                namespaceMap = null;
            }
            xpathList.add(new XPath(filter, namespaceMap));
            xpath = XmlUtils.nextSiblingNamespaced(xpath, null, "xpath");
        }
        return xpathList.toArray(new XPath[0]);
    }

    /**
     * Only the first signed child is read; xpath elements under it become the result, and with no
     * signed child the result is an empty array rather than null.
     */
    private static XPath[] parseSignedXPaths(Node node) {
        Element signed = XmlUtils.firstChildNamespaced(node, null, "signed");
        if (signed == null) {
            return new XPath[0];
        }
        return parseXPaths(signed);
    }

    /**
     * Only an Element can be searched by tag name, so any other node type is rejected with a
     * localized error before the cast below.
     */
    private static Schema[] parseSchemas(Node node) throws MissingAttributeException {
        if (node.getNodeType() != Node.ELEMENT_NODE) {
            throw new MissingAttributeException(ResourceBundleWrapper.LOGGING.getString("TL_ELEMENT_NODE_EXPECTED"));
        }
        // getElementsByTagName finds schema elements at any depth in document order, not only
        // direct children, so a schema nested inside another child of the validation element is
        // also collected.
        NodeList children = ((Element) node).getElementsByTagName("schema");
        int childLen = children.getLength();
        List<Schema> schemas = new ArrayList<>();
        for (int childindx = 0; childindx < childLen; childindx++) {
            Element schemaElement = ((Element) children.item(childindx));
            String schema = getElementText(schemaElement);
            // A schema element without text gives null bytes here, unlike decodeContentBytes,
            // which returns an empty array; its content is always treated as base64 and no
            // encoding attribute is checked.
            byte[] schemaBytes = null;
            if (schema != null) {
                schemaBytes = Base64Codec.decodeBytes(StringUtils.getUtf8Bytes(schema));
            }
            String namespace = getNamespace(schemaElement);
            String filename = getOptionalAttribute(schemaElement, "filename");
            String id = getId(schemaElement);
            schemas.add(new Schema(namespace, schemaBytes, filename, id));
        }
        return schemas.toArray(new Schema[0]);
    }

    /**
     * Transformation content is read like validation content: raw UTF-8 bytes, or base64-decoded
     * when encoding="base64".
     */
    private static byte[] parseTransformationBytes(Node node) throws MissingAttributeException {
        if (node.getNodeType() != Node.ELEMENT_NODE) {
            throw new MissingAttributeException(ResourceBundleWrapper.LOGGING.getString("TL_ELEMENT_NODE_EXPECTED"));
        }
        return decodeContentBytes((Element) node);
    }

    private static boolean isEncryptAttachments(Node node) {
        return getBooleanAttribute(node, "encryptAttachments",false);
    }

    private static boolean isEncryptElement(Node node) {
        return getBooleanAttribute(node, "encryptElement", false);
    }

    /**
     * An explicit type attribute wins and is parsed as an integer. Without it, wsEncryption="true"
     * selects 1 and anything else leaves 0; for example type absent and wsEncryption absent gives
     * 0.
     */
    private static int getEncryptionType(Node node) {
        int encryptionAlgorithm = 0;
        try {
            encryptionAlgorithm = Integer.parseInt(getAttribute(node, "type"));
        } catch (MissingAttributeException e) {
            if (getBooleanAttribute(node, "wsEncryption", false)) {
                encryptionAlgorithm = 1;
            }
        }
        return encryptionAlgorithm;
    }

    /**
     * Defaults to 1 when keyType is absent; a present but non-numeric value throws
     * NumberFormatException instead of falling back.
     */
    private static int getEncryptionKeyType(Node node) {
        int encryptionKeyType = 1;
        try {
            encryptionKeyType = Integer.parseInt(getAttribute(node, "keyType"));
        } catch (MissingAttributeException e) {
            // value already set
        }
        return encryptionKeyType;
    }

    private static int getSignatureType(Node node) throws MissingAttributeException {
        return Integer.parseInt(getAttribute(node, "type"));
    }

    private static boolean isSignAttachments(Node node) {
        return getBooleanAttribute(node, "signAttachments", false);
    }

    private static boolean isSignSignatures(Node node) {
        return getBooleanAttribute(node, "signSignatures", true);
    }

    private static boolean isSignKeyInfo(Node node) {
        return getBooleanAttribute(node, "signKeyInfo", false);
    }

    private static boolean isIncludeCerts(Node node) {
        return getBooleanAttribute(node, "includeCerts", false);
    }

    private static boolean isRemoveSignature(Node node) {
        return getBooleanAttribute(node, "removeSignature", false);
    }

    private static boolean isVerifyAttachments(Node node) {
        return getBooleanAttribute(node, "verifyAttachments", false);
    }

    private static boolean isAllowXpathAndXslt(Node node) {
        return getBooleanAttribute(node, "allowXpathAndXslt", true);
    }

    /**
     * Shared by the mustUnderstand readers of signature, encryption and ws-security tasks, which
     * all default to true.
     */
    private static boolean isTrueByDefault(Node node, String name) {
        return getBooleanAttribute(node, name, true);
    }

    /**
     * When the attribute is absent, the default is a two-character string of double quotes rather
     * than an empty string; a present empty attribute returns an empty string.
     */
    private static String getStringAttribute(Node node, String name) {
        String value = "\"\"";
        try {
            value = getAttribute(node, name);
        } catch (MissingAttributeException e) {
            // value already set
        }
        return value;
    }

    /**
     * An absent wssVersion falls back to the fixed string "2002"; any present value, even an empty
     * one, is returned unchanged.
     */
    private static String getWssVersion(Node node) {
        String value = "2002";
        try {
            value = getAttribute(node, "wssVersion");
        } catch (MissingAttributeException e) {
            // value already set
        }
        return value;
    }

    /**
     * Prefers format; if it is absent, falls back to tokenType and maps "username" to "email".
     * When both are absent the second lookup's MissingAttributeException propagates, so one of the
     * two is required.
     */
    private static String getTokenFormat(Node node) throws MissingAttributeException {
        String value = null;
        try {
            value = getAttribute(node, "format");
        } catch (MissingAttributeException e) {
            value = getAttribute(node, "tokenType");
            if (value.equals("username")){
                value = "email";
            }
        }
        return value;
    }

    /**
     * Absent or empty attributes keep the default; any other value goes through
     * Boolean.parseBoolean, so only a case-insensitive "true" gives true. For example enabled=""
     * keeps true, while enabled="yes" gives false.
     */
    private static boolean getBooleanAttribute(Node node, String attribute, boolean defaultValue) {
        boolean value = defaultValue;
        try {
            String attrValue = getAttribute(node, attribute);
            if (attrValue.length() > 0) {
                value = Boolean.parseBoolean(attrValue);
            }
        } catch (MissingAttributeException e) {
            // value already set
        }
        return value;
    }

    /**
     * Returns null rather than throwing when root is absent, so Validation receives null for an
     * unset root name.
     */
    private static String getRootName(Node node) {
        String root = null;
        try {
            root = getAttribute(node, "root");
        } catch (MissingAttributeException e) {
            // value already set
        }
        return root;
    }

    private static String getNamespace(Node node) {
        String namespace = null;
        try {
            namespace = getAttribute(node, "namespace");
        } catch (MissingAttributeException e) {
            // value already set
        }
        return namespace;
    }

    /**
     * Same result as getAttributeOrDefault with a null default.
     */
    private static String getOptionalAttribute(Node node, String attributeName) {
        String value = null;
        try {
            value = getAttribute(node, attributeName);
        } catch (MissingAttributeException e) {
            return null;
        }
        return value;
    }

    private static boolean isDtd(Node node) {
        return getBooleanAttribute(node, "dtd", false);
    }

    /**
     * Used for both validation and schema elements; an absent id becomes null.
     */
    private static String getId(Node node) {
        String id = null;
        try {
            id = getAttribute(node, "id");
        } catch (MissingAttributeException e) {
            return null;
        }
        return id;
    }

    private static boolean isIgnoreSignatures(Node node) {
        return getBooleanAttribute(node, "ignoreSignatures", false);
    }

    private static boolean isValidateAttachments(Node node) {
        return getBooleanAttribute(node, "validateAttachments", false);
    }

    /**
     * Non-element nodes have no attribute map, and both that case and an absent key throw
     * MissingAttributeException. A present but empty attribute returns an empty string, which
     * callers such as getBooleanAttribute handle themselves.
     */
    private static String getAttribute(Node node, String key) throws MissingAttributeException {
        NamedNodeMap attributes = node.getAttributes();
        if (attributes == null) {
            // throwMissingAttribute always throws, so control never reaches the lookup with a null
            // map.
            throwMissingAttribute(key);
        }
        Node attribute = attributes.getNamedItem(key);
        if (attribute == null) {
            throwMissingAttribute(key);
        }
        return attribute.getNodeValue();
    }

    /**
     * Used by parseRoute, where the empty-string default is later tested with StringUtils.isEmpty
     * so absent and empty attributes behave alike.
     */
    private static String getAttributeOrDefault(Node node, String key, String defaultValue) {
        String value;
        try {
            value = getAttribute(node, key);
        } catch (MissingAttributeException e) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Parses the XML and returns the task list. The embedded sample XML
     * is stripped before parsing.
     */
    public static TaskList parseTasks(byte[] xmlData, boolean validatePolicies)
      throws SAXException, IOException, TaskParserException, ParserConfigurationException {
        // Always passes isAdmin as true, so the sampleXml section is removed before parsing.
        return parseTaskDocument(xmlData, validatePolicies, true);
    }

    /**
     * The isAdmin flag only decides whether stripSampleXml runs; validatePolicies is handed down
     * to the security task parsers. Returns an empty TaskList when the document has no root
     * element.
     */
    public static TaskList parseTaskDocument(byte[] xmlData, boolean validatePolicies, boolean isAdmin)
      throws SAXException, IOException, TaskParserException, ParserConfigurationException {
        TaskList taskList;
        // The builder comes from a shared pool and is returned in the finally block even when
        // parsing or task building throws, so a failed parse does not leak a pooled builder.
        DocumentBuilder db = DocumentBuilderPool.getInstance().acquire();
        try {
            // Stripping happens on the raw bytes before the DOM parse, so the sample content never
            // has to be well-formed XML in its own right.
            byte[] data = (isAdmin) ? stripSampleXml(xmlData) : xmlData;
            Document doc = db.parse(new ByteArrayInputStream(data));
            Element top = doc.getDocumentElement();
            taskList = new TaskList(2);
            if (top != null) {
                // The root element must be named document; any other root fails with
                // TaskParserException before any task is read.
                checkNodeName(top, "document");
                final NodeList children = top.getChildNodes();
                final int n = children.getLength();
                for (int i = 0; i < n; i++) {
                    final Node child = children.item(i);
                    // Only element children named task are parsed; text, comments and other
                    // elements between tasks are skipped without error.
                    if( child.getNodeType() == Node.ELEMENT_NODE && "task".equals( child.getNodeName() ) ) {
                        // One task element can expand into several AbstractTask objects, and each
                        // is appended in document order.
                        for( AbstractTask task : parseTaskNode( child, validatePolicies ))
                            taskList.addTask( task );
                    }
                }

            }

        } finally {
            DocumentBuilderPool.getInstance().release(db);
        }

        return taskList;
    }

    /**
     * Reads the attributes shared by a task element, builds its tasks from the child elements,
     * then applies the same display name, enabled flag and error scheme to every task produced.
     */
    private static List<AbstractTask> parseTaskNode(final Node taskNode, boolean validatePolicies) throws TaskParserException {
        checkNodeName(taskNode, "task");
        // These four reads come before the children are parsed, so a task element with a missing
        // type, displayName or onError attribute fails before any child is examined.
        final int type = parseTaskType(taskNode);
        final String displayName = getDisplayName( taskNode );
        final boolean enabled = isEnabled(taskNode);
        final int onErrorScheme = getOnError( taskNode );

        List<AbstractTask> tasks = parseTaskChildren( taskNode, type, validatePolicies );
        for( AbstractTask task : tasks ) {
            try {
                task.setDisplayName( displayName );
            } catch (ValidationException e) {
                // ignored
            }
            task.setEnabled( enabled );
            task.setOnError( onErrorScheme );
        }

        return tasks;
    }

    /**
     * Shortcut that parses with policy validation off and sample stripping on.
     */
    public static TaskList parseTaskList(byte[] xmlData)
      throws SAXException, IOException, TaskParserException, ParserConfigurationException {
        return parseTasks(xmlData, false);
    }

    /**
     * Builds the localized missing-attribute message with the attribute name as its only argument,
     * so the message names the key that was looked up.
     */
    private static void throwMissingAttribute(String attribute) throws MissingAttributeException {
        throw new MissingAttributeException(ResourceBundleWrapper.LOGGING.getString("TL_MISSING_ATTRIBUTE",
                new Object[] {attribute}));
    }

    /**
     * Compares the full node name, so a prefixed name such as x:task does not match task.
     */
    private static void checkNodeName(Node node,
                                     String expectedName)
      throws TaskParserException {
        String nodeName = node.getNodeName();
        if (!nodeName.equals(expectedName)) {
            throw new TaskParserException(ResourceBundleWrapper.LOGGING.getString("TL_WRONG_NODE_NAME",
                    new Object[] {nodeName, expectedName}));
        }
    }

    // consecutive children that extend the same task (archive, mapXml) are merged into one list entry
    private static List<AbstractTask> parseTaskChildren(Node parentNode, int type, boolean validatePolicies )
      throws TaskParserException {
        NodeList children = parentNode.getChildNodes();
        List<AbstractTask> taskList = new ArrayList<AbstractTask>();
        // Holds the task produced by the previous element child; the archive, mapXml and mapToDoc
        // branches receive it so they can add to it instead of starting a new task.
        AbstractTask task = null;
        final int childLen = children.getLength();
        // A task element with no child nodes at all still yields one default task for its type.
        // Children that are only whitespace or comments count as children, so that case ends with
        // an empty list instead.
        if (childLen == 0){
            task = createTaskForType(type);
            taskList.add(task);
        }
        for (int childindx = 0; childindx < childLen; childindx++) {
            AbstractTask newTask;
            final Node child = children.item(childindx);
            // Text, comment and other non-element children are skipped and do not reset the task
            // carried between iterations.
            if( child.getNodeType() != Node.ELEMENT_NODE )
                continue;

            switch (type) {
                // parseArchive reuses the previous task when it is an Archive, so consecutive
                // archiveDocument and archiveElement children build up one Archive.
                case 4:
                    newTask = parseArchive( task, child );
                    break;
                case 1:
                    newTask = parseVerification(validatePolicies, child);
                    break;
                case 7:
                    newTask = parseIdentity(child);
                    break;
                case -1:
                    // Every element child creates a fresh Identify, with no attributes read from
                    // it.
                    newTask = new Identify();
                    break;
                case 6:
                    checkNodeName(child, "transformation");
                    // An absent filename attribute becomes null, and streamOutput defaults to
                    // false.
                    String fileName = getOptionalAttribute(child, "filename");
                    boolean streamOutput = getBooleanAttribute(child, "streamOutput", false);
                    newTask = new Transformation(parseTransformationBytes(child),
                                                         fileName, streamOutput);
                    break;
                case 5:
                    checkNodeName(child, "validation");
                    String rootName = getRootName(child);
                    String namespace = getNamespace(child);
                    // The element's own text is read as main schema content, while parseSchemas
                    // separately collects nested schema elements.
                    byte[] schemaBytes = decodeContentBytes((Element) child);
                    String filename = getOptionalAttribute(child, "filename");
                    boolean dtd = isDtd(child);
                    String id = getId(child);
                    boolean ignoreSignatures = isIgnoreSignatures(child);
                    boolean validateAttachments = isValidateAttachments(child);
                    XPath[] xpaths = parseXPaths(child);
                    Schema[] schemas = parseSchemas(child);
                    newTask = new Validation(rootName, namespace, schemaBytes, filename,
                            dtd, id, ignoreSignatures, validateAttachments, xpaths, schemas);
                    break;
                case 3:
                    newTask = parseDecryption(validatePolicies, child);
                    break;
                case 2:
                    newTask = parseEncryption(validatePolicies, child);
                    break;
                case 14:
                    newTask = new Logout();
                    break;
                case 15:
                    newTask = parseMapXml(task, child);
                    break;
                case 16:
                    checkNodeName(child, "mapXml");
                    XPath[] xpath = parseXPaths(child);
                    // Only the first xpath child is used; later ones are parsed and ignored, and a
                    // mapXml with none passes a null XPath.
                    XPath xp = xpath.length > 0 ? xpath[0] : null;
                    MapToDoc mapToDoc;
                    // The first mapXml child creates the MapToDoc; later ones cast the carried
                    // task and add to it, so all children of the task element become one MapToDoc.
                    if (task == null) {
                        mapToDoc = new MapToDoc();
                    } else {
                        mapToDoc = (MapToDoc) task;
                    }
                    newTask = mapToDoc;
                    // The header attribute is required; a missing header throws and ends parsing
                    // of the whole document.
                    MapToDocElement mde = new MapToDocElement(getAttribute(child, "header"), xp);
                    mapToDoc.addMapToDocElement(mde);
                    break;
                case 20:
                    newTask = new RemoveXmlNode();
                    break;
                case 11:
                    newTask = new RemoveWss();
                    break;
                case 12:
                    newTask = parseRoute(child);
                    break;
                case 8:
                    checkNodeName(child, "saml");
                    newTask = parseSaml(child);
                    break;
                case 9:
                    newTask = parseWssSecurity(child);
                    break;
                case 10:
                    checkNodeName(child, "abort");
                    Abort abort = new Abort();
                    String message = getElementText((Element) child);
                    // Blank or whitespace-free empty text leaves the Abort without a message
                    // rather than setting an empty one.
                    if (!StringUtils.isEmpty(message)) {
                        abort.setMessage(message);
                    }
                    newTask = abort;
                    break;
                case 38:
                    checkNodeName(child, "redirect");
                    newTask = new Redirect();
                    break;
                case 39:
                    checkNodeName(child, "logTransactionProperties");
                    newTask = new LogTransactionProperties();
                    break;
                case 0:
                    newTask = parseSignature(validatePolicies, child);
                    break;
                default:
                    // Reached for a type code that was found by name in TaskTypes.BY_NAME but has
                    // no branch here; it is raised only when the task has at least one element
                    // child.
                    throw new TaskParserException(getInvalidTaskMessage(type));
            } // end switch

            // When a branch hands back the same object it was given, as the merging branches do,
            // it is not added a second time; any new object becomes the carried task and is
            // appended.
            if( newTask != null && task != newTask ) {
                task = newTask;
                taskList.add( newTask );
            }
        } // end child for-loop
        return taskList;
    }

    /**
     * Creates a MapXml or, when the previous task was already one, appends to it, so consecutive
     * mapXml children share one MapXml.
     */
    private static AbstractTask parseMapXml(AbstractTask existingTask, Node child) throws TaskParserException {
        checkNodeName(child, "mapXml");
        XPath[] xpath = parseXPaths(child);
        XPath xp = xpath.length > 0 ? xpath[0] : null;
        MapXml mapXml;
        if (existingTask instanceof MapXml) {
            mapXml = (MapXml) existingTask;
        } else {
            mapXml = new MapXml();
        }
        // Every element built here uses these fixed flags; no attribute of the mapXml element
        // changes them.
        boolean removeOldVal = false;
        boolean multipleValues = true;
        // Unlike parseMapXml's xpath, which may be null, the header attribute must be present.
        MapXmlElement mxe = new MapXmlElement(getAttribute(child, "header"), xp, removeOldVal, multipleValues);
        mapXml.addMapXmlElement(mxe);
        return mapXml;
    }

    /**
     * name, policy, type and transform are required; the boolean flags and soapAction fall back to
     * defaults, and keyType defaults to "policy".
     */
    private static AbstractTask parseSignature(boolean validatePolicies, Node child) throws TaskParserException {
        checkNodeName(child, "signature");
        AbstractTask newTask;
        Signature signature = new Signature(getAttribute(child, "name"),
                getAttribute(child, "policy"),
                parseXPaths(child),
                getSignatureType(child),
                getAttribute(child, "transform"),
                isSignSignatures(child),
                isSignKeyInfo(child),
                isSignAttachments(child),
                isIncludeCerts(child),
                getKeyType(child),
                isTrueByDefault(child, "mustUnderstand"),
                getStringAttribute(child, "soapAction"));
        newTask = signature;
        // keyType is read again here, and the policy lookup runs only when it is "policy"; an
        // absent keyType also counts as "policy", so validation runs unless another key type is
        // named.
        if (validatePolicies && "policy".equals(getKeyType(child))) {
            validatePolicyExists(signature);
        }
        return newTask;
    }

    /**
     * Verification reads both the xpath children and the xpath children of its first signed
     * element, and passes a fixed false as its final constructor argument.
     */
    private static AbstractTask parseVerification(boolean validatePolicies, Node child) throws TaskParserException {
        checkNodeName(child, "verification");
        AbstractTask newTask;
        Verification verification = new Verification(getAttribute(child, "name"),
                getAttribute(child, "policy"),
                parseXPaths(child),
                isRemoveSignature(child),
                parseSignedXPaths(child),
                isVerifyAttachments(child),
                isAllowXpathAndXslt(child), false);
        newTask = verification;
        // Unlike signatures, verification, decryption and encryption tasks are checked against the
        // policy store whenever validatePolicies is true.
        if (validatePolicies) {
            validatePolicyExists(verification);
        }
        return newTask;

    }

    /**
     * Decryption needs only name, policy and its xpath children.
     */
    private static AbstractTask parseDecryption(boolean validatePolicies, Node child) throws TaskParserException {
        checkNodeName(child, "decryption");
        AbstractTask newTask;
        Decryption decryption = new Decryption(getAttribute(child, "name"),
                getAttribute(child, "policy"), parseXPaths(child));
        newTask = decryption;
        if (validatePolicies) {
            validatePolicyExists(decryption);
        }
        return newTask;

    }

    /**
     * Key type and encryption type are integers here, unlike the string keyType used for
     * signatures.
     */
    private static AbstractTask parseEncryption(boolean validatePolicies, Node child) throws TaskParserException {
        checkNodeName(child, "encryption");
        AbstractTask newTask;
        Encryption encryption = new Encryption(getAttribute(child, "name"),
                getAttribute(child, "policy"),
                parseXPaths(child),
                isEncryptElement(child),
                getEncryptionType(child),
                isEncryptAttachments(child),
                getEncryptionKeyType(child),
                isTrueByDefault(child, "mustUnderstand"),
                getStringAttribute(child, "soapAction"));
        newTask = encryption;
        if (validatePolicies) {
            validatePolicyExists(encryption);
        }
        return newTask;

    }

    /**
     * First tries the child as an archiveDocument, which marks the archive as a whole-document
     * archive with a required description; if that fails, treats it as an archiveElement with a
     * required description and type and an optional first XPath.
     */
    private static AbstractTask parseArchive(AbstractTask task, Node child) throws TaskParserException {
        Archive archive;
        try {
            checkNodeName(child, "archiveDocument");
            String description = getAttribute(child, "description");
            // Reusing the carried Archive lets an archiveDocument and several archiveElement
            // children end up in one task.
            if (task instanceof Archive) {
                archive = (Archive) task;
            } else {
                archive = new Archive();
            }
            archive.setDocumentDescription(description);
            archive.setArchiveDocument(true);
        } catch (TaskParserException e) {
            // Not an archive document node
            // See if it's an archive element node
            checkNodeName(child, "archiveElement");
            XPath[] xpath = parseXPaths(child);
            XPath xp = xpath.length > 0 ? xpath[0] : null;
            if (task instanceof Archive) {
                archive = (Archive) task;
            } else {
                archive = new Archive();
            }
            ArchiveElement ae = new ArchiveElement(getAttribute(child, "description"),
                    getAttribute(child, "type"), xp);
            archive.addArchiveElement(ae);
        }
        return archive;
    }

    /**
     * ttl, tokenType, user and certAlias are required; a ttl that is present but not a number
     * becomes 0 ms. expires defaults to false here, unlike parseSaml, where it defaults to true.
     */
    private static AbstractTask parseWssSecurity(Node child) throws TaskParserException {
        checkNodeName(child, "ws-security");
        return new WSSecurity(
                getBooleanAttribute(child, "expires", false),
                getTtlMillis(child, "ttl"),
                getAttribute(child, "tokenType"),
                getDynamicAttribute(child, "tokenConfiguration"),
                getPasswordType(child),
                isUseNonce(child),
                isUseCreated(child),
                getAttribute(child, "user"),
                getAttribute(child, "certAlias"),
                parseFirstElementSaml(child),
                isTrueByDefault(child, "mustUnderstand"),
                getStringAttribute(child, "soapAction"),
                getWssVersion(child));

    }

    /**
     * Skips text and comment nodes to reach the first element child, which is parsed as SAML
     * settings without checking its name; with no element child a default Saml is used.
     */
    private static Saml parseFirstElementSaml(Node node) throws MissingAttributeException {
        Node first = node.getFirstChild();
        while (first != null && first.getNodeType() != Node.ELEMENT_NODE) {
            first = first.getNextSibling();
        }
        return first == null ? new Saml() : parseSaml(first);
    }

    /**
     * Accepts either a policy element whose text names the remote policy or a route element whose
     * attributes hold the policy and path settings.
     */
    private static AbstractTask parseRoute(Node child) throws TaskParserException {
        AbstractTask newTask;
        if (child.getNodeName().equals("policy")){
            /*
                  <policy>
                    policyName string
                  </policy>
            */
            Route route = new Route();
            newTask = route;
            String policyName = getElementText((Element) child);
            if (!StringUtils.isEmpty(policyName)) {
                route.setRemotePolicyName(policyName);
            }
            // The policy form always turns the remote policy on and the remote path off, even when
            // the text is empty and no policy name was set.
            route.setRemotePolicyEnabled(true);
            route.setRemotePathEnabled(false);
        } else {
/*         <route policy="policyName string" policyEnabled="true" remotePath="remotepath string" remotePathEnabled="true"/>
           or
           <route remotePath="remotepath string" remotePathEnabled="true"/>
 */
            checkNodeName(child, "route");
            Route route = new Route();
            newTask = route;

            String policyName = getAttributeOrDefault(child, "policy","");
            if (!StringUtils.isEmpty(policyName)) {
                route.setRemotePolicyName(policyName);
            }
            // In the route form both enabled flags default to false, so an attribute-free route
            // element enables neither option.
            route.setRemotePolicyEnabled(getBooleanAttribute(child, "policyEnabled", false));

            String remotePath = getAttributeOrDefault(child, "remotePath","");
            if (!StringUtils.isEmpty(remotePath)) {
                route.setRemotePath(remotePath);
            }
            route.setRemotePathEnabled(getBooleanAttribute(child, "remotePathEnabled", false));
        }
        return newTask;
    }

    /**
     * type is required, as is aclPolicy or its fallback policyName; the other settings come from
     * optional readers, and the literal arguments are fixed for every Identity built here.
     */
    private static AbstractTask parseIdentity(Node child) throws MissingAttributeException {
        Identity identity = new Identity(true,
                getAclPolicy(child),
                getAttribute(child, "type"),
                getWssTokenType(child),
                isSamlCheckIssuerByName(child),
                getSamlIssuers(child),
                getSamlFormat(child),
                "User",
                1,
                getAttrNamespace(child),
                getAttrName(child),
                getAttrValueType(child),
                "Password",
                getVerificationPolicy(child),
                isPasswordRequired(child),
                isSignatureRequired(child),
                isRemoveToken(child));
        return identity;
    }

    /**
     * Builds a task with default settings for a task element that has no child nodes; it covers
     * the same type codes as the switch in parseTaskChildren and rejects any other code the same
     * way.
     */
    private static AbstractTask createTaskForType(int type) throws TaskParserException {
        AbstractTask task;
        switch (type) {
            case -1:
                task = new Identify();
                break;
            case 6:
                task = new Transformation();
                break;
            case 5:
                task = new Validation();
                break;
            case 10:
                task = new Abort();
                break;
            case 38:
                task = new Redirect();
                break;
            case 3:
                task = new Decryption();
                break;
            case 2:
                task = new Encryption();
                break;
            case 14:
                task = new Logout();
                break;
            case 15:
                task = new MapXml();
                break;
            case 16:
                task = new MapToDoc();
                break;
            case 20:
                task = new RemoveXmlNode();
                break;
            case 11:
                task = new RemoveWss();
                break;
            case 8:
                task = new Saml();
                break;
            case 9:
                task = new WSSecurity();
                break;
            case 4:
                task = new Archive();
                break;
            case 1:
                task = new Verification();
                break;
            case 7:
                task = new Identity();
                break;
            case 12:
                task = new Route();
                break;
            case 39:
                task = new LogTransactionProperties();
                break;
            case 0:
                task = new Signature();
                break;
            default:
                throw new TaskParserException(getInvalidTaskMessage(type));
        }
        return task;
    }

    /**
     * Public so the same localized message is used for an unknown type name in parseTaskType and
     * an unhandled type code in both switches.
     */
    public static String getInvalidTaskMessage(Object type) {
        return ResourceBundleWrapper.LOGGING.getString("TL_INVALID_TASK", new Object[] {type});
    }

    /**
     * Looks up the task's policy name in the SecurityPolicyManager store that matches its class.
     */
    private static void validatePolicyExists(AbstractSecurityTask securityTask) throws TaskValidationException {
        SecurityPolicyManager spm = SecurityPolicyManager.getInstance();
        boolean found = false;
        String policyName = securityTask.getPolicy();
        // Any security task that is not one of these four classes leaves found false and is
        // therefore reported as a missing policy.
        if (securityTask instanceof Encryption) {
            found = (spm.getEncryptionPolicy(policyName) == null) ? false : true;
        } else if (securityTask instanceof Decryption) {
            found = (spm.getDecryptionPolicy(policyName) == null) ? false : true;
        } else if (securityTask instanceof Verification) {
            found = (spm.getVerificationPolicy(policyName) == null) ? false : true;
        } else if (securityTask instanceof Signature) {
            found = (spm.getSignaturePolicy(policyName) == null) ? false : true;
        }
        // The same exception is thrown whether the name is unknown or the task type has no store,
        // and it ends parsing of the whole document.
        if (!found) {
            throw new TaskValidationException(ResourceBundleWrapper.LOGGING.getString("TL_POLICY_NOT_FOUND",
                    new Object[] {policyName}));
        }
    }

    /**
     * The literal arguments are fixed for every Saml built here. ttl, user and certAlias are
     * required, and so is format or tokenType through getTokenFormat; each statement flag is
     * chosen from an explicit attribute or from the statement attribute.
     */
    private static Saml parseSaml(Node child) throws MissingAttributeException {
        Saml saml = new Saml("1.1",
                             0,
                             getIssuer(child),
                             isBegins(child),
                             getBeginTimeMillis(child),
                             getBooleanAttribute(child, "expires", true),
                             getTtlMillis(child, "ttl"),
                             isNoCache(child),
                             getTokenFormat(child),
                             isAuthentication(child),
                             isAttribute(child),
                             isAuthorization(child),
                             getDynamicAttribute(child, "tokenConfiguration"),
                             getAttribute(child, "user"),
                             getAttribute(child, "certAlias"),
                             "User",
                             1,
                             getAttrNamespace(child),
                             getAttrName(child),
                             getAttrValueType(child),
                             getAttrValue(child),
                             getAuthResource(child),
                             getAuthNamespace(child),
                             getAuthActions(child),
                             getBooleanAttribute(child, "sign", false),
                             getSigKeyType(child),
                             isIncludeCerts(child),
                             getSigPolicy(child),
                             getBooleanAttribute(child, "useFormat", true),
                             getBooleanAttribute(child, "useIpAddress", false));
        return saml;
    }

    // removes everything from the opening to the closing sampleXml tag
    private static byte[] stripSampleXml(byte[] data) {
        // Takes the first and second occurrences of the marker and cuts from one character before
        // the first to one character after the second, which drops the opening angle bracket and
        // the closing one. For "<a><sampleXml>x</sampleXml></a>", pos is 4 and endPos is 17, so
        // "<a>" plus the text from 27 gives "<a></a>".
        String str = new String(data, StandardCharsets.UTF_8);
        int pos = str.indexOf("sampleXml");
        int endPos = str.indexOf("sampleXml", pos + 1);
        byte[] strippedData = data;
        // Data is returned unchanged when the marker is missing, appears only once, or starts at
        // index 0.
        if (pos > 0 && endPos > pos) {
            StringBuilder sb = new StringBuilder();
            sb.append(str, 0, pos - 1);
            sb.append(str.substring(endPos + "sampleXml".length() + 1));
            // The rebuilt text is re-encoded as UTF-8, so input in any other encoding is decoded
            // and re-encoded as UTF-8 here; input with no marker keeps its original bytes.
            strippedData = StringUtils.getUtf8Bytes(sb.toString());
        }
        return strippedData;
    }

    /**
     * Defaults to the string "policy" when keyType is absent, which also turns on policy
     * validation in parseSignature.
     */
    private static String getKeyType(Node node) {
        String value = "policy";
        try {
            value = getAttribute(node, "keyType");
        } catch (MissingAttributeException e) {
            // value already set
        }
        return value;
    }

    private static String getVerificationPolicy(Node node) {
        String value = "";
        try {
            value = getAttribute(node, "verPolicy");
        } catch (MissingAttributeException e) {
            // value already set
        }
        return value;
    }

    /**
     * Prefers aclPolicy, then policyName; if both are absent the second MissingAttributeException
     * propagates, so one of them is required.
     */
    private static String getAclPolicy(Node node) throws MissingAttributeException {
        String value = null;
        try {
            value = getAttribute(node, "aclPolicy");
        } catch (MissingAttributeException e) {
            value = getAttribute(node, "policyName");
        }
        return value;
    }

    /**
     * Tries samlFormat, then format, then "email". Only the format fallback maps "username" to
     * "email"; samlFormat="username" is returned as is.
     */
    private static String getSamlFormat(Node node) {
        String value = "email";
        try {
            value = getAttribute(node, "samlFormat");
        } catch (MissingAttributeException e) {
            try {
                value = getAttribute(node, "format");
                if (value.equals("username")) {
                    value = "email";
                }
            } catch (MissingAttributeException e2) {
                // value already set
            }
        }
        return value;
    }

    /**
     * Tries wssTokenType, then tokenType, and falls back to "username" when neither is present.
     */
    private static String getWssTokenType(Node node) {
        String value = "username";
        try {
            value = getAttribute(node, "wssTokenType");
        } catch (MissingAttributeException e) {
            try {
                value = getAttribute(node, "tokenType");
            } catch (MissingAttributeException e2) {
                // value already set
            }
        }
        return value;
    }

    /**
     * Shared by ws-security and SAML parsing for tokenConfiguration, which becomes "dynamic" when
     * absent.
     */
    private static String getDynamicAttribute(Node node, String name) {
        String value = "dynamic";
        try {
            value = getAttribute(node, name);
        } catch (MissingAttributeException e) {
            // value already set
        }
        return value;
    }

    /**
     * Password type defaults to "digest" when the attribute is absent.
     */
    private static String getPasswordType(Node node) {
        String value = "digest";
        try {
            value = getAttribute(node, "passwordType");
        } catch (MissingAttributeException e) {
            // value already set
        }
        return value;
    }

    private static boolean isUseNonce(Node node) {
        return getBooleanAttribute(node, "useNonce", false);
    }

    private static boolean isUseCreated(Node node) {
        return getBooleanAttribute(node, "useCreated", false);
    }

    private static boolean isPasswordRequired(Node node) {
        return getBooleanAttribute(node, "passwordRequired", true);
    }

    private static boolean isSignatureRequired(Node node) {
        return getBooleanAttribute(node, "signatureRequired", true);
    }

    private static boolean isRemoveToken(Node node) {
        return getBooleanAttribute(node, "removeToken", false);
    }

    /**
     * The attribute is required, but a non-numeric value gives 0 instead of failing. The value
     * counts minutes: ttl="5" gives 5 * 60000 = 300000 ms.
     */
    private static long getTtlMillis(Node node, String name) throws MissingAttributeException {
        String attr = getAttribute(node, name);
        long value = 0;
        try {
            value = TimeUnit.MINUTES.toMillis(Long.parseLong(attr));
        } catch (NumberFormatException e) {
            // value already set
        }
        return value;
    }

    private static boolean isBegins(Node node) {
        return getBooleanAttribute(node, "begins", true);
    }

    /**
     * Unlike getTtlMillis, both a missing and a non-numeric beginTime give 0; beginTime="2" gives
     * 120000 ms.
     */
    private static long getBeginTimeMillis(Node node) {
        long value = 0;
        try {
            String attr = getAttribute(node, "beginTime");
            value = TimeUnit.MINUTES.toMillis(Long.parseLong(attr));
        } catch (MissingAttributeException | NumberFormatException e) {
            // value already set
        }

        return value;

    }

    private static boolean isNoCache(Node node) {
        return getBooleanAttribute(node, "noCache", false);
    }

    /**
     * An absent issuer attribute falls back to a fixed default issuer string.
     */
    private static String getIssuer(Node node) {
        String value = "http://www.vendor.example/gateway";
        try {
            value = getAttribute(node, "issuer");
        } catch (MissingAttributeException e) {
            // value already set
        }
        return value;
    }

    private static boolean isSamlCheckIssuerByName(Node node) {
        return getBooleanAttribute(node, "samlCheckIssuerByName", false);
    }

    private static String getSamlIssuers(Node node) {
        String value = "";
        try {
            value = getAttribute(node, "samlIssuers");
        } catch (MissingAttributeException e) {
            // value already set
        }
        return value;
    }

    /**
     * Consulted only when the explicit statement flag is absent, and defaults to "authentication".
     */
    private static String getStatement(Node node) {
        String value = "authentication";
        try {
            value = getAttribute(node, "statement");
        } catch (MissingAttributeException e) {
            // value already set
        }
        return value;
    }

    /**
     * An explicit authentication attribute wins, and an empty one leaves false. When it is absent
     * the flag follows statement, so an element with neither attribute yields authentication true
     * and attribute and authorization false.
     */
    private static boolean isAuthentication(Node node) {
        boolean value = false;
        try {
            String attr = getAttribute(node, "authentication");
            if (attr.length() > 0) {
                value = Boolean.parseBoolean(attr);
            }
        } catch (MissingAttributeException e) {
            value = getStatement(node).equals("authentication");
        }
        return value;
    }

    /**
     * Same scheme as isAuthentication: true when the attribute is "true", or when it is absent and
     * statement is "attribute".
     */
    private static boolean isAttribute(Node node) {
        boolean value = false;
        try {
            String attr = getAttribute(node, "attribute");
            if (attr.length() > 0) {
                value = Boolean.parseBoolean(attr);
            }
        } catch (MissingAttributeException e) {
            value = getStatement(node).equals("attribute");
        }
        return value;
    }

    /**
     * Same scheme: true when the attribute is "true", or when it is absent and statement is
     * "authorization".
     */
    private static boolean isAuthorization(Node node) {
        boolean value = false;
        try {
            String attr = getAttribute(node, "authorization");
            if (attr.length() > 0) {
                value = Boolean.parseBoolean(attr);
            }
        } catch (MissingAttributeException e) {
            value = getStatement(node).equals("authorization");
        }
        return value;
    }

    /**
     * Used by both parseIdentity and parseSaml; an absent attrNamespace falls back to a fixed
     * default namespace string.
     */
    private static String getAttrNamespace(Node node) {
        String value = "http://www.vendor.example/gateway";
        try {
            value = getAttribute(node, "attrNamespace");
        } catch (MissingAttributeException e) {
            // value already set
        }
        return value;
    }

    private static String getAttrName(Node node) {
        String value = "User";
        try {
            value = getAttribute(node, "attrName");
        } catch (MissingAttributeException e) {
            // value already set
        }
        return value;
    }

    /**
     * Defaults to 1 when absent; a present non-numeric value throws NumberFormatException rather
     * than using the default.
     */
    private static int getAttrValueType(Node node) {
        int value = 1;
        try {
            value = Integer.parseInt(getAttribute(node, "attrValueType"));
        } catch (MissingAttributeException e) {
            // value already set
        }
        return value;
    }

    private static String getAttrValue(Node node) {
        String value = "";
        try {
            value = getAttribute(node, "attrValue");
        } catch (MissingAttributeException e) {
            // value already set
        }
        return value;
    }

    /**
     * An absent authResource becomes an empty string rather than null.
     */
    private static String getAuthResource(Node node) {
        String value = "";
        try {
            value = getAttribute(node, "authResource");
        } catch (MissingAttributeException e) {
            // value already set
        }
        return value;
    }

    /**
     * An absent authNamespace falls back to a fixed action namespace string.
     */
    private static String getAuthNamespace(Node node) {
        String value = "urn:oasis:names:tc:SAML:1.0:action:rwedc-negation";
        try {
            value = getAttribute(node, "authNamespace");
        } catch (MissingAttributeException e) {
            // value already set
        }
        return value;
    }

    private static String getAuthActions(Node node) {
        String value = "Execute";
        try {
            value = getAttribute(node, "authActions");
        } catch (MissingAttributeException e) {
            // value already set
        }
        return value;
    }

    /**
     * Mirrors getKeyType with the sigKeyType attribute for the signing key of a SAML task,
     * defaulting to "policy".
     */
    private static String getSigKeyType(Node node) {
        String value = "policy";
        try {
            value = getAttribute(node, "sigKeyType");
        } catch (MissingAttributeException e) {
            // value already set
        }
        return value;
    }

    /**
     * An absent sigPolicy becomes an empty string; no policy lookup is made for it here.
     */
    private static String getSigPolicy(Node node) {
        String value = "";
        try {
            value = getAttribute(node, "sigPolicy");
        } catch (MissingAttributeException e) {
            // value already set
        }
        return value;
    }

}

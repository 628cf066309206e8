/*
 * Validates a DataFunnel's XML against the schemas or DTD configured on a Validation task and
 * counts each pass and failure in statistics counters. runValidation gathers the schemas. It can
 * strip XML signatures and XOP includes by running two built-in stylesheets through
 * TransformationProcessor. It then validates the whole document, each node selected by the task's
 * XPaths, or each XML or ZIP MIME attachment. Every path ends in parseAndValidate, which borrows a
 * validating Xerces parser from ValidatingParserPool. ZIP archives are walked recursively, with
 * nesting depth reported to IdpManager. Sub-element validation temporarily copies inherited
 * namespace declarations onto the element and removes them afterwards.
 */
package com.ralreza.server.process;

import com.ralreza.server.idp.IdpCriterion;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.mime.MimePart;
import com.ralreza.server.listener.mime.AttachmentList;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.task.AbstractTask;
import com.ralreza.server.process.task.Schema;
import com.ralreza.server.process.task.Transformation;
import com.ralreza.server.process.task.Validation;
import com.ralreza.server.process.task.ValidationElement;
import com.ralreza.server.process.task.XPath;
import com.ralreza.server.statistics.StatisticsCounter;
import com.ralreza.server.statistics.StatisticsCounterException;
import com.ralreza.server.statistics.StatisticsManager;
import com.ralreza.server.statistics.StatisticsRecorder;
import com.ralreza.util.DocumentBuilderPool;
import com.ralreza.util.PathDecoder;
import com.ralreza.util.StringUtils;
import com.ralreza.util.TransformerManager;
import com.ralreza.util.ValidatingParserPool;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.MessagingException;
import javax.xml.parsers.DocumentBuilder;

import org.apache.xerces.parsers.XMLParser;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class ValidationProcessor
{
    /**
     * Built-in stylesheet that replaces each dsig:Signature with the children of its dsig:Object
     * elements and copies everything else. Enveloping signatures therefore keep their signed
     * payload, while the signature markup itself is dropped.
     */
    private static final Transformation removeSignaturesTransformation;

    /**
     * Built-in stylesheet that drops every xop:Include element and copies the rest of the
     * document.
     */
    private static final Transformation removeXopTransformation;

    private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

    static
    {
        StringBuilder sb = new StringBuilder();
        sb.append(XmlUtils.DECLARATION_WITHOUT_STANDALONE);
        sb.append("<xsl:stylesheet");
        sb.append(" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"");
        sb.append(" xmlns:dsig=\"http://www.w3.org/2000/09/xmldsig#\"");
        sb.append(" version=\"1.0\">");
        // Only dsig:Object content survives. SignedInfo, SignatureValue and KeyInfo are not
        // selected, so they disappear from the output.
        sb.append("  <xsl:template match=\"dsig:Signature\">");
        sb.append("    <xsl:apply-templates select=\"dsig:Object/*\"/>");
        sb.append("  </xsl:template>");
        // Identity copy of the root and of every element with its attributes. Text reaches the
        // output through XSLT's built-in text rule, while comments and processing instructions are
        // dropped by the built-in rules.
        sb.append("  <xsl:template match=\"*|/\">");
        sb.append("    <xsl:copy>");
        sb.append("      <xsl:copy-of select=\"@*\"/>");
        sb.append("      <xsl:apply-templates/>");
        sb.append("    </xsl:copy>");
        sb.append("  </xsl:template>");
        sb.append("</xsl:stylesheet>");

        removeSignaturesTransformation = new Transformation();
        removeSignaturesTransformation.setStyleSheet(StringUtils.getUtf8Bytes(sb.toString()));
        removeSignaturesTransformation.setFilename("removeSignatures.xsl");

        sb = new StringBuilder();
        sb.append(XmlUtils.DECLARATION_WITHOUT_STANDALONE);
        sb.append("<xsl:stylesheet");
        sb.append(" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"");
        sb.append(" xmlns:xop=\"http://www.w3.org/2004/08/xop/include\"");
        sb.append(" version=\"1.0\">");
        sb.append("  <xsl:template match=\"xop:Include\"/>");
        sb.append("  <xsl:template match=\"*|/\">");
        sb.append("    <xsl:copy>");
        sb.append("      <xsl:copy-of select=\"@*\"/>");
        sb.append("      <xsl:apply-templates/>");
        sb.append("    </xsl:copy>");
        sb.append("  </xsl:template>");
        sb.append("</xsl:stylesheet>");

        removeXopTransformation = new Transformation();
        removeXopTransformation.setStyleSheet(StringUtils.getUtf8Bytes(sb.toString()));
        removeXopTransformation.setFilename("removeXop.xsl");
    }

    /**
     * Stays null when the statistics manager has no such counter; StatisticsRecorder.increment
     * receives it as is.
     */
    private static StatisticsCounter validPassCounter;

    private static StatisticsCounter validFailCounter;

    static
    {
        StatisticsManager statisticsManager = StatisticsManager.getInstance();

        try
        {
            validPassCounter = statisticsManager.getCounter("fsgsDocValidPass");
            validFailCounter = statisticsManager.getCounter("fsgsDocValidFail");
        }
        catch (StatisticsCounterException e)
        {
            // Counters stay null when they are not available.
        }
    }

    private ValidationProcessor()
    {

    }

    /**
     * A DTD task without a root name gathers no schemas, so it only logs the FSP_NOTCFG warning
     * and validates nothing.
     */
    public static void runValidation(DataFunnel dataFunnel, ProcessState processState, AbstractTask task) throws Exception
    {
        boolean useDtd = false;
        String root = null;
        DataFunnel fixedFunnel = dataFunnel;
        List<ValidationElement> elements = null;
        Map<String, Schema> schemas = new LinkedHashMap<String, Schema>(1);
        boolean validAttachments;
        boolean ignoreSignatures = false;

        Validation validationTask = (Validation) task;
        validAttachments = validationTask.isValidateAttachments();
        ignoreSignatures = validationTask.isIgnoreSignatures();

        if (!validationTask.isDtd() || validationTask.getRoot() != null)
        {
            useDtd = validationTask.isDtd();
            root = validationTask.getRoot();
            byte[] xsd = validationTask.getSchemaOrDtd();
            String nameXsd = validationTask.getSchemaName();

            // A single schema set directly on the task takes precedence, and the task's schema
            // list is then ignored.
            if (xsd != null && xsd.length > 0 && nameXsd != null)
            {
                String schemaId = validationTask.getId();
                // A schema with no id is keyed as "null " plus its name, for example "null
                // order.xsd". A later schema with the same key replaces the earlier one, while
                // LinkedHashMap keeps the first insertion position.
                if (schemaId == null || schemaId.length() == 0)
                {
                    schemaId = "null " + nameXsd;
                }
                schemas.put(schemaId, new Schema(validationTask.getNamespace(), xsd, nameXsd, validationTask.getId()));
            }
            else
            {
                for (Schema schema : validationTask.getSchemas())
                {
                    String schemaId = schema.getId();
                    if (schemaId == null || schemaId.length() == 0)
                    {
                        schemaId = "null " + schema.getName();
                    }
                    schemas.put(schemaId, schema);
                }
            }

            elements = validationTask.getValidationElements();
        }

        if (schemas.size() > 0)
        {
            // Signatures are removed on a new funnel holding the parsed document, so the caller's
            // funnel keeps its original content. The transformation leaves the copy holding bytes.
            if (ignoreSignatures)
            {
                fixedFunnel = new DataFunnel(null, dataFunnel.getTaskList());
                fixedFunnel.setDocument(dataFunnel.parseDocument(processState));
                removeSignatures(fixedFunnel, processState);
            }

            // XOP stripping starts from fixedFunnel, so when both options are set it runs on the
            // signature-free copy.
            if (processState.isIgnoreBody())
            {
                DataFunnel strippedFunnel = new DataFunnel(null, fixedFunnel.getTaskList());
                strippedFunnel.setDocument(fixedFunnel.parseDocument(processState));
                removeXop(strippedFunnel, processState);
                fixedFunnel = strippedFunnel;
            }

            // Attachment validation, or a task without validation elements, validates whole units.
            // Only otherwise is each XPath-selected element validated on its own.
            if (elements == null || elements.size() == 0 || validAttachments)
            {
                validateDocument(fixedFunnel, processState, null, validationTask, schemas, useDtd, validAttachments, root);
            }
            else
            {
                Document document = fixedFunnel.parseDocument(processState);

                for (ValidationElement element : elements)
                {
                    validateElement(element, document, fixedFunnel, processState, validationTask, schemas, useDtd, root);
                }
            }
        }
        else
        {
            logger.warning("FSP_NOTCFG", new Object[]{fixedFunnel.getName(), task.getTaskName()});
        }
    }

    /**
     * An XPath that matches nothing, or that matches a non-element, counts a failure and throws
     * before that element is validated. Matches are validated one at a time, and the first failure
     * stops the rest.
     */
    private static void validateElement(ValidationElement element, Document document, DataFunnel fixedFunnel,
                                        ProcessState processState, Validation validationTask, Map<String, Schema> schemas,
                                        boolean useDtd, String root) throws Exception
    {
        XPath xPath = element.getXPath();
        String xPathString = xPath.getXPath();
        List nodes = XmlUtils.selectNodes(document, xPathString, xPath.getNamespaces());

        if (nodes.size() == 0)
        {
            StatisticsRecorder.increment(validFailCounter, processState);
            throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("FSP_NO_NODES", new Object[]{xPathString}));
        }

        for (Object objNode : nodes)
        {
            Node node = (Node) objNode;
            if (node.getNodeType() != Node.ELEMENT_NODE)
            {
                StatisticsRecorder.increment(validFailCounter, processState);
                throw new ProcessException(ResourceBundleWrapper.LOGGING.getString("FSP_NOT_ELEMENT", new Object[]{xPathString}));
            }
            node = decodeNode(node, element.isUrlDecode());
            validateDocument(fixedFunnel, processState, node, validationTask, schemas, useDtd, false, root);
        }
    }

    /**
     * When urlDecode is set, the element's text is decoded by PathDecoder and parsed as a new
     * document, whose root element replaces the node. The returned node is then detached from the
     * funnel document and has no ancestors to inherit namespaces from.
     */
    private static Node decodeNode(Node node, boolean urlDecode) throws Exception
    {
        Node decodedNode = node;
        if (node instanceof Element && urlDecode)
        {
            String decodedXml = PathDecoder.decode(XmlUtils.getElementText((Element) node));
            DocumentBuilderPool pool = DocumentBuilderPool.getInstance();
            DocumentBuilder db = null;
            try
            {
                db = pool.acquire();
                byte[] utf8Bytes = StringUtils.getUtf8Bytes(decodedXml);
                decodedNode = db.parse(new ByteArrayInputStream(utf8Bytes)).getDocumentElement();
            }
            finally
            {
                if (db != null)
                {
                    pool.release(db);
                }
            }
        }
        return decodedNode;
    }

    /**
     * A null node means the whole funnel is validated. root and useDtd are passed unchanged to the
     * validating parser pool.
     */
    public static void validateDocument(DataFunnel dataFunnel, ProcessState processState, Node node, Object validationTask,
                                        Map<String, Schema> schemas, boolean useDtd, boolean validAttachments, String root)
            throws Exception
    {
        XMLInputSource source = null;

        // Only XML parts and ZIP parts (read through ZipReader) are validated. Other attachments
        // are skipped, and a missing MIME content validates nothing.
        if (validAttachments)
        {
            AttachmentList attachmentList = dataFunnel.getMimeContent();
            if (attachmentList != null)
            {
                for (MimePart part : attachmentList.getParts())
                {
                    InputStream inputStream = null;
                    try
                    {
                        // The ZIP check comes first, so a part reported as both ZIP and XML is
                        // read as an archive. A part that is neither leaves inputStream null and
                        // is skipped.
                        if (part.isZip())
                        {
                            inputStream = new ZipReader(part.getRawStream());
                        }
                        else if (part.isXml())
                        {
                            inputStream = part.getRawStream();
                        }

                        if (inputStream != null)
                        {
                            source = new XMLInputSource(null, null, null, inputStream, null);
                        }
                    }
                    catch (MessagingException e)
                    {
                        throw new ProcessException(e);
                    }

                    if (inputStream != null)
                    {
                        validateStream(processState, validationTask, schemas, useDtd, root, source);
                    }
                }
            }
        }
        else
        {
            // addedNamespaces collects the declarations copied onto node for serialization. The
            // finally block removes them even when validation fails, so the funnel's document is
            // not left altered. With a null node the list stays empty and nothing is cast.
            List<Attr> addedNamespaces = new ArrayList<Attr>();
            try
            {
                source = resolveSource(node, dataFunnel, processState, addedNamespaces);
                validateStream(processState, validationTask, schemas, useDtd, root, source);
            }
            finally
            {
                removeNamespaceAttributes(node, addedNamespaces);
            }
        }
    }

    /**
     * Validate a document, a node, or an attachment.
     */
    private static void validateStream(ProcessState processState, Object validationTask, Map<String, Schema> schemas,
                                       boolean useDtd, String root, XMLInputSource source) throws Exception
    {
        try
        {
            InputStream inputStream = source.getByteStream();
            // For an archive, passes are counted per XML entry inside validateZipStream rather
            // than once here. The archive is closed in finally whether or not validation succeeds.
            if (inputStream instanceof ZipReader)
            {
                try
                {
                    // The outermost archive is nesting level 1.
                    validateZipStream(source, validationTask, schemas, useDtd, root, 1, "", processState);
                }
                finally
                {
                    ((ZipReader) inputStream).closeArchive();
                }
            }
            else
            {
                parseAndValidate(source, validationTask, schemas, useDtd, root, false);
                StatisticsRecorder.increment(validPassCounter, processState);
            }
        }
        catch (Exception e)
        {
            StatisticsRecorder.increment(validFailCounter, processState);
            throw e;
        }
    }

    /**
     * Validate the zip stream and validate the elements within the zip stream.
     */
    private static void validateZipStream(XMLInputSource source, Object validationTask, Map<String, Schema> schemas,
                                          boolean useDtd, String root, int nesting, String parentName, ProcessState processState)
            throws Exception
    {
        // Reports the current depth together with the path of enclosing archives. For example, the
        // outer archive reports 1 with "", and an entry "in.zip" inside it reports 2 with
        // "/in.zip".
        IdpManager.getInstance().recordCriterionValue(Integer.valueOf(IdpCriterion.MAX_ARCHIVE_RECURSION.getId()), nesting, parentName,
                processState);

        // The cast relies on the byte stream being the ZipReader created by the caller or by the
        // nested branch below.
        ZipInputStream stream = (ZipInputStream) source.getByteStream();
        ZipEntry entry;
        while ((entry = stream.getNextEntry()) != null)
        {
            if (!entry.isDirectory())
            {
                String name = entry.getName();
                // Matching ignores case, so "A.XML" is validated too. Entries that are neither
                // .xml nor .zip are skipped.
                String ext = name.toLowerCase();

                if (ext.endsWith(".xml"))
                {
                    try
                    {
                        // The archive stream itself is parsed. After getNextEntry, a
                        // ZipInputStream reads only the current entry's bytes, so this validates
                        // just this entry.
                        parseAndValidate(source, validationTask, schemas, useDtd, root, false);
                    }
                    catch (Exception e)
                    {
                        // The message names the entry by its path within the archives. For
                        // example, a.xml inside in.zip is reported as "/in.zip/a.xml".
                        throw new ProcessException(
                                ResourceBundleWrapper.LOGGING.getString("FSP_VALIDATE_FAILED", new String[]{parentName + "/" + name,
                                        e.getMessage()}), e);
                    }
                    StatisticsRecorder.increment(validPassCounter, processState);
                }
                else if (ext.endsWith(".zip"))
                {
                    // Nested zip.
                    ZipReader innerZip = new ZipReader(stream);
                    // The inner reader wraps the outer stream positioned at this entry. After the
                    // recursion returns, the outer loop continues with the next entry.
                    XMLInputSource innerSource = new XMLInputSource(null, null, null, innerZip, null);
                    validateZipStream(innerSource, validationTask, schemas, useDtd, root, nesting + 1, parentName + "/" + name,
                            processState);
                }
            }
        }
    }

    /**
     * The pool supplies a parser set up for this task, schema map, DTD flag and root name. The
     * parser is returned in finally whether parsing succeeds or throws.
     */
    public static void parseAndValidate(XMLInputSource source, Object validationTask, Map<String, Schema> schemas, boolean useDtd,
                                        String rootName, boolean stripDocTypeDecl) throws Exception
    {
        ValidatingParserPool pool = ValidatingParserPool.getInstance();
        XMLParser parser = pool.acquire(validationTask, schemas, useDtd, rootName, stripDocTypeDecl);
        try
        {
            parser.parse(source);
        }
        finally
        {
            pool.release(validationTask, parser);
        }
    }

    /**
     * Streams the whole funnel when node is null or is the funnel document's root element. Any
     * other element, including one produced by decodeNode, is serialized on its own.
     */
    private static XMLInputSource resolveSource(Node node, DataFunnel paramDataFunnel, ProcessState processState,
                                                List<Attr> addedNamespaces) throws DataFunnelExportException, ProcessException,
            IOException
    {

        XMLInputSource source;
        // Node null OR is a root node so stream document.

        if (node == null || paramDataFunnel.hasDocument()
                && node == paramDataFunnel.parseDocument(processState).getDocumentElement())
        {
            source = new XMLInputSource(null, null, null, paramDataFunnel.getStream(), null);
        }
        else
        {
            // We are dealing with a node that has inherited namespaces, so we need the namespaces
            // to be inserted in order for the validation to succeed.

            source = serializeWithNamespaces(node, addedNamespaces);
        }
        return source;
    }

    private static void removeSignatures(DataFunnel dataFunnel, ProcessState processState) throws ProcessException
    {
        applyTransformation(dataFunnel, processState, removeSignaturesTransformation);
    }

    public static void removeXop(DataFunnel dataFunnel, ProcessState processState) throws ProcessException
    {
        applyTransformation(dataFunnel, processState, removeXopTransformation);
    }

    /**
     * streamOut is true, so the funnel ends up holding the transformed bytes. No stylesheet
     * parameters are passed.
     */
    private static void applyTransformation(DataFunnel dataFunnel, ProcessState processState, Transformation transformation)
            throws ProcessException
    {
        try
        {
            TransformationProcessor.transform(dataFunnel, processState,
                    TransformerManager.createTransformer(transformation.getTemplate(), transformation), true, false,
                    Collections.<String>emptyList());
        }
        catch (Exception e)
        {
            throw new ProcessException(e);
        }
    }

    /**
     * This method adds all the inherited namespaces (minus any defined on the node itself) explicity as xmlns attributes to the passed
     * node, and returns the serialization of the node as an XMLInputSource. The namespace attributes added to the node are added to
     * the passed list, so they can be removed.
     *
     * @param node             The Node to serialize.
     * @param addedNamespaces  The List to which new namespace declarations will be added, if any.
     * @return                 The serialization of the node, as an XMLInputSource.
     * @throws IOException     If the serialization fails.
     * @throws ProcessException If the node was null or not an ELEMENT node.
     */

    private static XMLInputSource serializeWithNamespaces(Node node, List<Attr> addedNamespaces) throws IOException, ProcessException
    {
        // A null or non-element node cannot carry namespace attributes, so it is rejected before
        // anything is modified.
        if (node == null || node.getNodeType() != Node.ELEMENT_NODE)
        {
            throw new ProcessException();
        }

        Element element = (Element) node;
        Map<String, Attr> namespaces = collectInheritedNamespaces(node);

        for (Attr ns : namespaces.values())
        {
            // The clone is needed because DOM does not allow an attribute that an ancestor owns to
            // be attached to another element. Each clone is recorded so removeNamespaceAttributes
            // can detach exactly these nodes.
            Attr namespace = (Attr) ns.cloneNode(true);
            element.setAttributeNodeNS(namespace);
            addedNamespaces.add(namespace);
        }

        byte[] bytes = XmlUtils.elementToBytesIndented(element, false);
        return new XMLInputSource(null, null, null, new ByteArrayInputStream(bytes), null);
    }

    /**
     * Remove namespace attribute nodes placed on the target node.
     *
     * @param node              The node to clean.
     * @param namespaceAttrs    The namespace attributes to remove from the node.
     */

    private static void removeNamespaceAttributes(Node node, List<Attr> namespaceAttrs)
    {
        // When nothing was added, the node is not touched or cast, which covers a null node from
        // whole-document validation.
        if (namespaceAttrs.size() > 0)
        {
            Element element = (Element) node;
            for (Attr attr : namespaceAttrs)
            {
                element.removeAttributeNode(attr);
            }
        }
    }

    /**
     * Collect Namespaces which are inherited from ancestor elements.
     * <p/>
     * Ancestors are visited from the nearest outwards, so the nearest declaration of each xmlns
     * attribute is kept. Declarations present on the node itself are left out.
     *
     * @param node  The node whose inherited namespaces are collected.
     * @return      A map containing the inherited namespace declarations, as String/Attr,
     *              with the keys representing the xmlns attribute names, and the values representing
     *              the Attr objects.
     */

    private static Map<String, Attr> collectInheritedNamespaces(Node node)
    {
        Map<String, Attr> attrs = new HashMap<String, Attr>();
        Node parent = node.getParentNode();
        String name;
        Node attr;

        while (parent != null && parent.getNodeType() == Node.ELEMENT_NODE)
        {
            NamedNodeMap namedNodeMap = parent.getAttributes();
            int nlen = namedNodeMap.getLength();
            for (int i = 0; i < nlen; ++i)
            {
                attr = namedNodeMap.item(i);
                name = attr.getNodeName();

                // Any attribute name starting with "xmlns" matches, covering both default and
                // prefixed declarations. If the parent declares xmlns:a="u1" and the grandparent
                // declares xmlns:a="u2", only u1 is kept, because the parent is visited first.
                if (name.startsWith("xmlns") && !attrs.containsKey(name) && attr instanceof Attr)
                {
                    attrs.put(name, (Attr) attr);
                }
            }
            parent = parent.getParentNode();
        }

        // Names declared on the node itself are dropped so the copy step does not overwrite the
        // node's own declarations.
        NamedNodeMap namedNodeMap = node.getAttributes();
        int nlen = namedNodeMap.getLength();
        for (int i = 0; i < nlen; ++i)
        {
            attrs.remove(namedNodeMap.item(i).getNodeName());
        }

        return attrs;
    }
}

/*
 * Validates WSDL documents by serving every document it needs from an in-memory map of byte arrays
 * (wsdldocs) plus four base schemas read from the config directory once, in the static block.
 * getDoc is the single lookup point: parseXMLDocumentURL, readXMLDeclarationStatement, the entity
 * resolver and both inner schema processors all obtain their bytes through it, and it consults
 * only maps, never opening a connection. Parsed schemas are checked against SCHEMA_SCHEMAS through
 * ValidationProcessor, and their namespaces and errors are gathered by the two inner subclasses.
 * setWSDLDocs and setDisabledAssertions must be called before validation runs, because getDoc and
 * isPrimaryEntryTypeMatch dereference the fields they set.
 */
package org.belronor.test.profile.validator.impl.wsdl;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.ValidationProcessor;
import com.ralreza.server.process.task.Schema;
import com.ralreza.server.wsi.BaseWsiAnalyzer;
import com.ralreza.util.DocumentBuilderPool;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.StringUtils;
import com.ibm.wsdl.util.xml.DOM2Writer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.wsdl.Binding;
import javax.wsdl.BindingFault;
import javax.wsdl.Definition;
import javax.wsdl.Fault;
import javax.wsdl.Import;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.PortType;
import javax.wsdl.Types;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.extensions.soap.SOAPFault;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xerces.xni.parser.XMLInputSource;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.belronor.WSIException;
import org.belronor.test.analyzer.AnalyzerContext;
import org.belronor.test.analyzer.AssertionFailException;
import org.belronor.test.analyzer.ServiceReference;
import org.belronor.test.profile.ProfileArtifact;
import org.belronor.test.profile.TestAssertion;
import org.belronor.test.profile.validator.EntryContext;
import org.belronor.test.report.ReportArtifact;
import org.belronor.test.report.Reporter;
import org.belronor.test.util.EntryType;
import org.belronor.wsdl.WSDLDocument;
import org.belronor.xml.XMLDocumentCache;
import org.belronor.xml.XMLUtils;
import org.belronor.xml.schema.TargetNamespaceProcessor;
import org.belronor.xml.schema.XMLSchemaValidator;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class WSDLValidatorReplacement extends WSDLValidatorImpl {

    /**
     * Maps a URI string to the raw bytes of that document; it stays null until setWSDLDocs is
     * called, and getDoc then fails with a NullPointerException on its first lookup.
     */
    private Map wsdldocs;
    private static final TypedLogger SYSTEM_LOG = LoggingManager.getInstance().getSystemLogger();
    /**
     * WSDL_SCHEMAS and SCHEMA_SCHEMAS map a key of the form "namespace filename" to a Schema.
     * ALL_BASE_SCHEMAS holds each base schema twice, under its file name and under its namespace,
     * so an exact lookup by either form hits. If reading a file fails, the two Schema maps stay
     * null and ALL_BASE_SCHEMAS may be partly filled.
     */
    static Map WSDL_SCHEMAS;
    static Map SCHEMA_SCHEMAS;
    static Map<String, byte[]> ALL_BASE_SCHEMAS;

    static {
        // Points these analyzer properties at the copies in BaseWsiAnalyzer.configDir.
        System.setProperty("wsi.analyzer.wsdl.schema", BaseWsiAnalyzer.configDir + "wsdl11.xsd");
        System.setProperty("wsi.analyzer.wsdlsoap.schema", BaseWsiAnalyzer.configDir + "wsdlSoap.xsd");
        System.setProperty("wsi.analyzer.xmlschema.schema", BaseWsiAnalyzer.configDir + "XMLSchema.xsd");
        ALL_BASE_SCHEMAS = new HashMap<String, byte[]>();
        try {
            // All four files are read before any map is filled, so an IOException on any of them
            // skips every put below and leaves ALL_BASE_SCHEMAS empty.
            byte[] wsdl = FileUtils2.readBytes(new File(BaseWsiAnalyzer.configDir + "wsdl11.xsd"));    
            byte[] wsdlSoap = FileUtils2.readBytes(new File(BaseWsiAnalyzer.configDir + "wsdlSoap.xsd"));
            byte[] xml = FileUtils2.readBytes(new File(BaseWsiAnalyzer.configDir + "xml.xsd"));
            byte[] xmlSchema = FileUtils2.readBytes(new File(BaseWsiAnalyzer.configDir + "XMLSchema.xsd"));
            
            Schema wsdlSchema = new Schema(
                    "http://schemas.xmlsoap.org/wsdl/", 
                    wsdl,
                    "wsdl11.xsd",
                    "wsdl11");
            // The same byte array is stored under both keys, so getDoc("wsdl11.xsd") and getDoc
            // with the WSDL namespace return identical bytes.
            ALL_BASE_SCHEMAS.put("wsdl11.xsd", wsdl);
            ALL_BASE_SCHEMAS.put("http://schemas.xmlsoap.org/wsdl/", wsdl);
            Schema wsdlSoapSchema = new Schema(
                    "http://schemas.xmlsoap.org/wsdl/soap/",                     
                    wsdlSoap,
                    "wsdlSoap.xsd",
                    "wsdlSoap");
            ALL_BASE_SCHEMAS.put("wsdlSoap.xsd", wsdlSoap);
            ALL_BASE_SCHEMAS.put("http://schemas.xmlsoap.org/wsdl/soap/", wsdlSoap);
            
            Schema xmlSchemaSchema = new Schema(
                    "http://www.w3.org/2000/xmlns/",                     
                    xml,
                    "xml.xsd",
                    "xml");
            ALL_BASE_SCHEMAS.put("xml.xsd", xml);
            ALL_BASE_SCHEMAS.put("http://www.w3.org/2000/xmlns/", xml);
            
            Schema xsdSchema = new Schema(
                    "http://www.w3.org/2001/XMLSchema",
                    xmlSchema,
                    "XMLSchema.xsd",
                    "schema");
            ALL_BASE_SCHEMAS.put("XMLSchema.xsd", xmlSchema);
            ALL_BASE_SCHEMAS.put("http://www.w3.org/2001/XMLSchema", xmlSchema);
            
            SCHEMA_SCHEMAS = new LinkedHashMap(2);
            SCHEMA_SCHEMAS.put("http://www.w3.org/2000/xmlns/" + " " + "xml.xsd", xmlSchemaSchema);
            SCHEMA_SCHEMAS.put("http://www.w3.org/2001/XMLSchema" + " " + "XMLSchema.xsd", xsdSchema);
            
            WSDL_SCHEMAS = new LinkedHashMap(2);
            WSDL_SCHEMAS.put("http://schemas.xmlsoap.org/wsdl/" + " " + "wsdl11.xsd", wsdlSchema);
            WSDL_SCHEMAS.put("http://schemas.xmlsoap.org/wsdl/soap/" + " " + "wsdlSoap.xsd", wsdlSoapSchema);
        } catch (IOException x) {
            // The failure is only logged; class loading still completes.
            SYSTEM_LOG.warning("WSI_WV_INIT_ERROR", x);
        }
    }

    public void setWSDLDocs(Map wsdldocs) {
        this.wsdldocs = wsdldocs;
    }

    /**
     * Holds the IDs of test assertions to skip; it is null until setDisabledAssertions is called.
     */
    private HashSet disabledAssertions;

    public void setDisabledAssertions(Set set) {
        // The set is copied, so later changes to the caller's set do not change which assertions
        // are skipped.
        disabledAssertions = new HashSet(set);
    }

    @Override
    protected boolean isPrimaryEntryTypeMatch(TestAssertion testAssertion, EntryContext entryContext) {
        // A disabled assertion is rejected here before the base class looks at entry types, so it
        // is never run for any entry.
        if (disabledAssertions.contains(testAssertion.getId())) {
            return false;
        }
        return super.isPrimaryEntryTypeMatch(testAssertion, entryContext);
    }

    /**
     * Stores the collaborators in the inherited fields without calling the superclass init. The
     * verbose option is always switched off.
     */
    public void init (
        AnalyzerContext analyzerContext,
        ProfileArtifact profileArtifact,
        ReportArtifact reportArtifact,
        String wsdlURL,
        WSDLDocument wsdlDocument,
        Reporter reporter)
    throws WSIException {
        this.analyzerContext = analyzerContext;
        this.profileArtifact = profileArtifact;
        this.reportArtifact = reportArtifact;
        this.reporter = reporter;
        
        documentList = this.analyzerContext.getDocumentList();

        verboseOption = false;

        this.wsdlDocument = wsdlDocument;
        // The URL is first taken from the document's location; a non-null wsdlURL argument then
        // overrides it, so the explicit argument wins when both are given.
        if (wsdlDocument != null) {
            this.wsdlURL = wsdlDocument.getLocation();
        }
        if (wsdlURL != null) { 
            this.wsdlURL = wsdlURL;
        }
    }

    /**
     * Gathers the distinct messages of all operations in the port type and runs the message
     * assertions once per message. The HashSet removes duplicates, so a message shared by several
     * operations or by input and output is processed once. Undefined messages are skipped. When
     * operations exist but yield no defined message, the message entry type is reported as
     * missing; when getOperations returns null nothing is reported.
     */
    protected void processMessageAssertions (
            PortType     portType,
            ServiceReference serviceReference, 
            String         serviceUrl,
            WSDLDocument wsdlDocument)
        throws WSIException {

        HashSet messageSet = new HashSet();
        if (portType.getOperations() != null) {
            Iterator operationIterator = portType.getOperations().iterator();
            while (operationIterator.hasNext()) {
                Operation   operation  = (Operation)operationIterator.next();
                if ((operation.getInput() != null) &&
                     (operation.getInput().getMessage() != null) &&
                     !operation.getInput().getMessage().isUndefined()) {
                    messageSet.add(operation.getInput().getMessage());
                }
                if ((operation.getOutput() != null) &&
                    (operation.getOutput().getMessage() != null) &&
                    !operation.getOutput().getMessage().isUndefined()){
                    messageSet.add(operation.getOutput().getMessage());
                }
                if (operation.getFaults() != null) {
                    // Fault messages join the same set, so a message used both as output and as a
                    // fault is still checked once.
                    Iterator faultIter = operation.getFaults().values().iterator();
                    while (faultIter.hasNext()) {
                        Fault fault = (Fault) faultIter.next();
                        Message msg = fault.getMessage();
                        if (!msg.isUndefined()) {
                            messageSet.add(msg);
                        }
                        
                    }
                    
                }
            }
            // For example, a port type whose only operation references an undefined input message
            // leaves the set empty and takes this branch.
            if (messageSet.size() == 0) {
                setMissingInput(EntryType.getEntryType("message"));
            } else {
                Iterator messageIterator = messageSet.iterator();
                while (messageIterator.hasNext()) {
                    Message message = (Message)messageIterator.next();
                    processMessageAssertions(message, serviceReference, serviceUrl, wsdlDocument);
                }
            }
        }
    }

    /**
     * Same collection as the port type overload, but for the input, output and fault messages of
     * one operation.
     */
    protected void processMessageAssertions (
        Operation   operation,
        ServiceReference serviceReference, 
        String         serviceUrl,
        WSDLDocument wsdlDocument)
        throws WSIException {

        HashSet messageSet = new HashSet();
        if ((operation.getInput() != null) &&
            (operation.getInput().getMessage() != null) &&
            !operation.getInput().getMessage().isUndefined()) {
            messageSet.add(operation.getInput().getMessage());
        }
        if ((operation.getOutput() != null) &&
            (operation.getOutput().getMessage() != null) &&
            !operation.getOutput().getMessage().isUndefined()) {
            messageSet.add(operation.getOutput().getMessage());
        }
        Iterator faultIter = operation.getFaults().values().iterator();
        while (faultIter.hasNext()) {
            Fault fault = (Fault) faultIter.next();
            Message msg = fault.getMessage();
            if (!msg.isUndefined()) {
                messageSet.add(msg);
            }

        }        
        // An empty set means no defined message, so the missing-input entry is recorded instead of
        // running any assertion.
        if (messageSet.size() == 0) {
            setMissingInput(EntryType.getEntryType("message"));
        } else {
            Iterator messageIterator = messageSet.iterator();
            while (messageIterator.hasNext()) {
                Message message = (Message)messageIterator.next();
                processMessageAssertions(message, serviceReference, serviceUrl, wsdlDocument);
            }
        }
    }

    /**
     * Without a context, relative URIs are not resolved against a base, so only the exact and
     * suffix matches in getDoc can succeed.
     */
    byte[] getDoc(String uri)
            throws WSIException {
        return getDoc(uri, null);
    }

    /**
     * Looks up document bytes, trying in order: an exact key in wsdldocs, an exact key in
     * ALL_BASE_SCHEMAS, the URI resolved against context in wsdldocs, a suffix match in either
     * direction in wsdldocs and then the base schemas, and finally a match on the last path
     * segment only. It never returns null; if every step misses it throws a WSIException.
     */
    byte[] getDoc(String uri, String context)
            throws WSIException {
        byte[] result = (byte[]) wsdldocs.get(uri);
        SYSTEM_LOG.finest("referenced " + uri);
        if (result == null) {
            result = ALL_BASE_SCHEMAS.get(uri);
        }
        if (result == null) {
            if (SYSTEM_LOG.isFinestEnabled()) {
              SYSTEM_LOG.finest("beginning other attempts");
            }
            if (context != null) {
                try {
                    // A relative uri is resolved against the directory of context, so "types.xsd"
                    // next to a WSDL is looked up under the WSDL's own directory; a malformed
                    // context or uri throws and is ignored, leaving result null.
                    URL refUrl = new URL(new URL(context), uri);
                    if (SYSTEM_LOG.isFinestEnabled()) {
                        SYSTEM_LOG.finest("trying "+refUrl.toString());
                    }
                    result = (byte[]) wsdldocs.get(refUrl.toString());
                } catch (Throwable ignore) {
                }
            }
        }
        // An empty uri skips suffix matching, since every key ends with the empty string and the
        // first key would match. The key-length check does the same for an empty key, which every
        // uri ends with. When several keys match, which one wins depends on the map's iteration
        // order.
        if ((result == null) && (uri.length() > 0)) {
            for (Iterator/*<String>*/ it = wsdldocs.keySet().iterator(); it.hasNext();) {
                String key = (String) it.next();
                if (SYSTEM_LOG.isFinestEnabled()) {
                  SYSTEM_LOG.finest("comparing " + uri + " to " + key);
                }
                if (key.endsWith(uri) || ((key.length() > 0) && uri.endsWith(key))) {
                    result = (byte[]) wsdldocs.get(key);
                    break;
                }
            }
            // This loop runs only when wsdldocs has not matched, so a wsdldocs result is kept.
            for (Iterator/*<String>*/ it = ALL_BASE_SCHEMAS.keySet().iterator(); (result == null) && it.hasNext();) {
                String key = (String) it.next();
                if (SYSTEM_LOG.isFinestEnabled()) {
                  SYSTEM_LOG.finest("comparing " + uri + " to " + key);
                }
                if (key.endsWith(uri) || ((key.length() > 0) && uri.endsWith(key))) {
                    result = ALL_BASE_SCHEMAS.get(key);
                    break;
                }
            }
        }
        // Last resort: keep only the text after the final slash and match keys ending with it,
        // e.g. "../common/types.xsd" becomes "types.xsd". A uri ending in a slash or containing
        // none is left out, because there is no segment to take or it was already compared in
        // full.
        if (result == null && uri.length() > 0) {
            int lastSlash = uri.lastIndexOf("/");
            if (lastSlash >= 0 && lastSlash + 1 != uri.length()) {
                uri = uri.substring(lastSlash + 1, uri.length());
                for (Iterator/*<String>*/ it = wsdldocs.keySet().iterator(); it.hasNext();) {
                    String key = (String) it.next();
                    if (SYSTEM_LOG.isFinestEnabled()) {
                      SYSTEM_LOG.finest("again comparing " + uri + " to " + key);
                    }
                    if (key.endsWith(uri)) {
                        result = (byte[]) wsdldocs.get(key);
                        break;
                    }
                }
                for (Iterator/*<String>*/ it = ALL_BASE_SCHEMAS.keySet().iterator(); (result == null) && it.hasNext();) {
                    String key = (String) it.next();
                    if (SYSTEM_LOG.isFinestEnabled()) {
                      SYSTEM_LOG.finest("again comparing " + uri + " to " + key);
                    }
                    if (key.endsWith(uri)) {
                        result = ALL_BASE_SCHEMAS.get(key);
                        break;
                    }
                }
            }
        }
                
        // Reaching here means every lookup step missed.
        if (result == null) {
            throw new WSIException("could not load document");
        }
        return result;
    }
    
    /**
     * To read the definition of the root element from a given document URL.
     * 
     * @param documentURL                 Input. The URL of the document
     * @param context                     Input. The base URL used to resolve the document URL
     * @return String                     The XML declaration statement 
     */
    public String readXMLDeclarationStatement(String documentURL, String context) {
        // Returns the first markup tag of the document: characters up to the first '<' are
        // skipped, then everything up to and including the first '>' is kept. With a prolog this
        // is the XML declaration, e.g. <?xml version="1.0"?>; otherwise it is the root start tag.
        // The result is null for a null URL, an empty document or a failed lookup, whose exception
        // is swallowed. The bytes are decoded with the platform default charset.
        String xmlDeclarationStatement = null;

        if (documentURL !=null) {            
            java.io.Reader reader = null;

            try {
                InputStream input = new ByteArrayInputStream(getDoc(documentURL, context));
                reader = new java.io.InputStreamReader(input);  
                int ch;
                // 62 is the code of '>' and 60, used below, is the code of '<'.
                int intEnd = 62;
                boolean isEndRootEleDef = false;
                StringBuffer declaration = new StringBuffer();

                // ready() serves as the end-of-data test; for a reader over an in-memory byte
                // stream it turns false once every byte has been read.
                if (reader.ready()) {
                    ch = reader.read();
                    // Searching start of root element
                    while (reader.ready() && (ch != 60)) {
                        ch = reader.read();
                    }

                    if (ch == 60) {
                        declaration.append((char)ch);
                        // Searching end of root element
                        while (reader.ready() && !isEndRootEleDef) {
                            ch = reader.read();
                            declaration.append((char)ch);
                            isEndRootEleDef = (ch == intEnd) ? true : false;
                        }
                    } else {
                        // Appending nothing leaves the buffer empty, so a document with no '<'
                        // yields an empty string rather than null.
                        declaration.append("");
                    }

                    xmlDeclarationStatement = declaration.toString();
                }
            } catch (Exception e) {
            } finally {
                try {
                    if (reader != null ) {
                        reader.close();
                    }
                }
                catch (Throwable ignore) {
                }
            }
        }
        return xmlDeclarationStatement;
    }

    /**
     * Loads the document for the given URL and parses it, validating it
     * against the given schema when one is given.
     * @param documentURL The URL of the document.
     * @param context The base URL used to resolve the document URL.
     * @param schemaSpec The schema to validate against, or null.
     * @throws WSIException
     */
    @Override
    public Document parseXMLDocumentURL(String    documentURL,
                                        String    context,
                                        String    schemaSpec)
    throws WSIException {
        try {
            // Any failure from the lookup or the parse, including a WSIException, is rewrapped in
            // a new WSIException that carries the same message.
            byte[] result = getDoc(documentURL,context);

            return parseWithSchema(result,schemaSpec);

        } catch (Exception e) {
            throw new WSIException(e.getMessage(), e);
        }
    }

    /**
     * Wraps the bytes in a Xerces input source with no public, system or base ID and hands them to
     * ValidationProcessor, passing the same schema map for both schema arguments. Any exception it
     * raises propagates to the caller.
     */
    public static void validateAgainstSchema(byte [] documentData, Map schemaSpecs) throws Exception {
        XMLInputSource   inputSource =
            new XMLInputSource(null,null,null,new ByteArrayInputStream(documentData),null);

        ValidationProcessor.parseAndValidate(inputSource, schemaSpecs,schemaSpecs, false, "", false);
    }

    /**
     * With a null schema URI this delegates to the pooled non-validating parser. Otherwise the
     * schema bytes come from getDoc, so for example the XML Schema namespace hits ALL_BASE_SCHEMAS
     * exactly, and a fresh validating, namespace-aware factory is configured through the JAXP 1.2
     * schemaLanguage and schemaSource attributes.
     */
    public Document parseWithSchema(byte [] data,String schemaURI)
            throws WSIException, IOException {
        if (schemaURI == null) {
            return parseWithoutSchema(data);
        }

        Document xmlDoc = null;
        InputSource in = new InputSource(new ByteArrayInputStream(data));

        InputSource schemaIn = null;

        if (schemaURI != null) {
            schemaIn = new InputSource(new ByteArrayInputStream(
                     getDoc(schemaURI)));
        }

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        factory.setNamespaceAware(true);
        // Whitespace-only text between elements is dropped, which takes effect only because the
        // parse validates against a schema.
        factory.setIgnoringElementContentWhitespace(true);

        if (schemaURI != null) {
             factory.setValidating(true);
        }

        // Note: setting schemaLanguage and schemaSource properties now happens
        // only if we are validating against a schema.
        try {
            if (schemaURI != null) {
                factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage",
                            "http://www.w3.org/2001/XMLSchema");
                factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", schemaIn);
            }
        } catch (IllegalArgumentException ex) {
            // A parser that rejects these attributes cannot validate against a schema, so the call
            // fails instead of silently parsing without validation.
            throw new WSIException( "Error: JAXP DocumentBuilderFactory" +
                             " attribute not recognized. Check to see if parser" +
                             " conforms to JAXP 1.2 spec.", ex);
        }


        // parse the input data
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            // External entities and schema references are served through getDoc, and ErrHandler
            // turns every reported problem, even a warning, into a parse failure.
            builder.setEntityResolver(new GetDocEntityResolver());
            builder.setErrorHandler(new ErrHandler());

            xmlDoc = builder.parse(in);
        }
        catch (Exception saxe) {
            throw new WSIException("Could not parse XML document.", saxe);
        }
        return xmlDoc;
    }

    /**
     * Parses without validation using a builder from DocumentBuilderPool, so namespace awareness
     * and the other settings are those of the pool's builders.
     */
    static public Document parseWithoutSchema(byte [] data) throws WSIException{
        Document xmlDoc = null;


        // parse the input data
        try {
            xmlDoc = DocumentBuilderPool.getInstance().acquire().parse(
                new ByteArrayInputStream(data)
            );
        }
        catch (Exception saxe) {
            throw new WSIException("Could not parse XML document.", saxe);

        }
        return xmlDoc;
    }


    /**
     * Throws on every callback, so a warning or recoverable error aborts the parse just like a
     * fatal one. The prefix records the severity in the message that parseWithSchema wraps into
     * its WSIException.
     */
    private static class ErrHandler implements ErrorHandler {
        @Override
        public void warning(SAXParseException exception)
                throws SAXException {
            String message = "Warning: " + exception.getMessage();
            throw new SAXException(message);
        }

        @Override
        public void error(SAXParseException exception)
                throws SAXException {
            String message = "Error: " + exception.getMessage();
            throw new SAXException(message);
        }

        @Override
        public void fatalError(SAXParseException exception)
                throws SAXException {
            String message = "Fatal Error: " + exception.getMessage();
            throw new SAXException(message);
        }
    }
    
    /**
     * Inner, not static, class so that it can call the enclosing instance's getDoc.
     */
    public class GetDocEntityResolver implements org.xml.sax.EntityResolver {
        public GetDocEntityResolver() {
        }
        @Override
        public InputSource resolveEntity(String publicId,    // Public ID
                                         String systemId)    // System ID
            {
                try {
                    // An exact hit on the base schemas is tried before getDoc's fuller search,
                    // keyed by the system ID.
                    byte[] result = ALL_BASE_SCHEMAS.get(systemId);
                    if (result == null) result = getDoc(systemId);
                    if (result == null) result = getDoc(publicId);
                    return new InputSource(new ByteArrayInputStream(result));
                }
                catch (WSIException wre) {
                    // When getDoc throws, an empty input source with no stream and no ID is
                    // returned instead of propagating the exception.
                    return new InputSource();
                }
            }

    }
    
    /**
     * Parses the document at the definition's base URI without validation and returns the
     * namespace URI of its root element, for example the WSDL 1.1 namespace for a WSDL 1.1
     * document. It returns an empty string when there is no root element, and a lookup or parse
     * failure becomes an AssertionFailException.
     */
    protected String getSchemaUsed(Definition defn) throws AssertionFailException{
        String result = "";
        
        try {
            Document d = parseXMLDocumentURL(defn.getDocumentBaseURI(),null,null);
            if (d != null) {
                Element elt = d.getDocumentElement();
                if (elt != null)
                    result = elt.getNamespaceURI();
            }
        }
        catch (WSIException exc) {
            throw new AssertionFailException("problem getting WSDL defintions namespace");

        }
        
        return result;
    }
    
    /**
     * Returning the inner subclass makes schema validation load imported schemas through getDoc,
     * using the shared document list as cache.
     */
    protected XMLSchemaValidator createXMLSchemaValidator(
        String   baseURL){
            return new XMLSchemaValidatorReplacement(baseURL, documentList);
    }

    /**
     * Collects the target namespaces of the inline schemas in the definition's types section; each
     * UnknownExtensibilityElement is handed to a new processor whose context is the definition's
     * base URI. The result is null, not an empty list, when there is no types section or no schema
     * yields a list, so callers must handle null.
     */
    protected java.util.List/*<String>*/ getSchemaTargetNamespaceList(Definition definition) throws WSIException {
        java.util.List /*<String>*/ returnList = null;
        Types types = null;
        String        namespace = null;
        Schema        schema    = null;
        if ((types = definition.getTypes()) != null) {
            java.util.List /*<ExtensibilityElement>*/ extensibilityElementList;
            ExtensibilityElement extElt;
            Element rawElt = null;
            java.util.List ns = null; 
            extensibilityElementList = 
                types.getExtensibilityElements();
            Iterator iter = extensibilityElementList.iterator();
            while (iter.hasNext()) {
                rawElt = null;
                extElt = (ExtensibilityElement)iter.next();
                if ((extElt instanceof UnknownExtensibilityElement)) {
                    rawElt = ((UnknownExtensibilityElement)extElt).getElement();
                    TargetNamespaceProcessor processor =
                        new TargetNamespaceProcessorReplacement (definition.getDocumentBaseURI(), documentList);
                    ns = processor.processAllSchema(rawElt);
                    if (ns != null) {
                        if (returnList == null)
                            returnList = new Vector();
                        returnList.addAll(ns);
                    }
                }
                
            }

        }
        return returnList;
    }
    
    /**
     * Collects the SOAP fault extension of every binding fault, leaving out binding faults that
     * have none, and returns them as an array, which is empty when none are found.
     */
    protected SOAPFault[] getSoapFaults(Binding binding) throws WSIException{
        Vector                vector;
        SOAPFault             soapFaults[];
        BindingFault          bindingFaults[];
        

        vector = new Vector();
        bindingFaults = getAllBindingFaults(binding);
        for (int i = 0; i < bindingFaults.length; ++i) {
            SOAPFault soapFault = getSoapFault(bindingFaults[i]);
            if (soapFault != null) {
                vector.add(soapFault);
            }
        }
        soapFaults = new SOAPFault[vector.size()];
        vector.copyInto(soapFaults);
        
       return soapFaults;
    }
    
    /**
     * The first entry is always the definition's own target namespace, or an empty string when it
     * has none; the target namespace of each imported definition follows. The imports map holds a
     * list of Import objects per namespace, and imports whose definition was not loaded are
     * skipped. Duplicates are kept.
     */
    protected java.util.List/*<String>*/ getWSDLTargetNamespaceList(Definition definition) {
       java.util.List /*<String>*/ returnList = new Vector();
       if (definition.getTargetNamespace() != null) {
            returnList.add(definition.getTargetNamespace());
        } else {
            returnList.add("");
        }
        Map imports = definition.getImports();
        if ((imports != null) && !imports.isEmpty()) {
                Iterator iterator = imports.values().iterator();
                while (iterator.hasNext()) {
                    java.util.List/*<Import>*/ list = (java.util.List) iterator.next();
                    for (int j = 0; j < list.size(); ++j) {
                        Import imp = (Import)list.get(j);
                        if (imp != null && imp.getDefinition() != null) {
                            returnList.add(imp.getDefinition().getTargetNamespace());
                        }
                    }
                }
        }

        return returnList;
    }

    
    /**
     * Target namespace processor that loads referenced schemas through getDoc and follows
     * xsd:import chains, collecting into the inherited returnList.
     */
    private class TargetNamespaceProcessorReplacement extends TargetNamespaceProcessor {
        public TargetNamespaceProcessorReplacement(String context, XMLDocumentCache docCache) {
            super(context, docCache);
        }
        
        /**
         * Loads the schema named by the schemaLocation attribute, resolved against this
         * processor's context, validates its bytes against SCHEMA_SCHEMAS, then parses them
         * without validation. It returns null when the attribute is absent, or when loading fails
         * and throwException is false.
         */
        protected Node loadSchema(Node rawSchemaNode) throws WSIException {
            Element result = null;
            Attr attr =
                XMLUtils.getAttribute((Element)rawSchemaNode,ATTR_XSD_SCHEMALOCATION);
            if ((attr != null) &&
                (attr.getValue() != null)) {
                try {
                    byte[] bytes = WSDLValidatorReplacement.this.getDoc(attr.getValue(), context);
                    WSDLValidatorReplacement.validateAgainstSchema(bytes, WSDLValidatorReplacement.SCHEMA_SCHEMAS);

                    result = WSDLValidatorReplacement.this.parseWithSchema(bytes,null).getDocumentElement();

                    
                } catch (WSIException wsiThrowable) {
                    if (throwException)
                        throw wsiThrowable;
                } catch (Throwable thrown) {
                    if (throwException)
                        throw new WSIException(thrown.getMessage(), thrown);
                }
            }
            return result;
        }
        
        @Override
        public java.util.List/*<String>*/ processAllSchema(Node schemaNode) throws WSIException {
             // Starts the recursion with the processor's own context as the base for relative
             // schema locations.
             return processAllSchema(schemaNode, context);
        }
        
        /**
         * Only xsd:schema elements are processed; other nodes return the list unchanged. After
         * processing the schema, its direct children are scanned for xsd:import elements with a
         * schemaLocation, and each new location is parsed with validation against the XML Schema
         * schema and processed recursively.
         */
        private java.util.List/*<String>*/ processAllSchema(Node schemaNode, String context)  throws WSIException {
            if (XMLUtils.equals(schemaNode, ELEM_XSD_SCHEMA)) {
                processSchema((Element)schemaNode);
                Element importElement;
                Node nextNode = schemaNode.getFirstChild();
                Node importNode;
                while (nextNode != null) {
                    if ((importNode = nextNode) != null &&
                        (importNode.getNodeType() == Node.ELEMENT_NODE) &&
                        XMLUtils.equals(importNode, ELEM_XSD_IMPORT)) {
                        importElement = (Element)importNode;
                        Attr attr =
                          XMLUtils.getAttribute(importElement,ATTR_XSD_SCHEMALOCATION);
                        // The schemaLocations set makes every location load at most once, so
                        // mutual imports such as A importing B and B importing A end after one
                        // pass over each.
                        if ((attr != null) &&
                            (attr.getValue() != null) &&
                            !schemaLocations.contains(attr.getValue())) {
                              
                            // The location is recorded before loading, so a location that fails to
                            // load is not tried again.
                            schemaLocations.add(attr.getValue());
                            try {
                                Document importedDocument = WSDLValidatorReplacement.this.parseXMLDocumentURL(attr.getValue(), context, "http://www.w3.org/2001/XMLSchema");

                                // The import's schemaLocation value becomes the context for the
                                // nested call, so relative locations inside the imported schema
                                // are resolved against it.
                                processAllSchema(importedDocument.getDocumentElement(), attr.getValue());
                            } catch (WSIException wsiThrowable) {
                                if (throwException)
                                    throw wsiThrowable;
                            } catch (Throwable thrown) {
                                if (throwException)
                                    throw new WSIException(thrown.getMessage(), thrown);
                            }
                        }
                    }
                    nextNode = nextNode.getNextSibling();
                }
            }
            // This is the list shared across the whole recursion, so it holds results from every
            // schema reached, not just this one.
            return returnList;
        }

    }

    /**
     * Schema validator that loads referenced schemas through getDoc and checks each inline schema
     * as standalone text, recording problems in returnList instead of throwing them.
     */
    private class XMLSchemaValidatorReplacement extends XMLSchemaValidator {
        public XMLSchemaValidatorReplacement(String context, XMLDocumentCache docCache) {
            super(context, docCache);
        }

        /**
         * Same loading steps as in the target namespace processor: resolve through getDoc,
         * validate against SCHEMA_SCHEMAS, parse without validation, and return null when there is
         * no schemaLocation or a failure is suppressed.
         */
        protected Node loadSchema(Node rawSchemaNode) throws WSIException {
            Element result = null;
            Attr attr =
                XMLUtils.getAttribute((Element)rawSchemaNode,ATTR_XSD_SCHEMALOCATION);
            if ((attr != null) &&
                (attr.getValue() != null)) {
                try {
                    byte[] bytes = WSDLValidatorReplacement.this.getDoc(attr.getValue(), context);
                    WSDLValidatorReplacement.validateAgainstSchema(bytes, WSDLValidatorReplacement.SCHEMA_SCHEMAS);

                    result = WSDLValidatorReplacement.this.parseWithSchema(bytes,null).getDocumentElement();


                } catch (WSIException wsiThrowable) {
                    if (throwException)
                        throw wsiThrowable;
                } catch (Throwable thrown) {
                    if (throwException)
                        throw new WSIException(thrown.getMessage(), thrown);
                }
            }
            return result;
        }

        /**
         * Serializes the schema element to text, copies in the namespace declarations that
         * enclosing elements supply, and validates the resulting standalone text against
         * SCHEMA_SCHEMAS. Without the copied declarations, prefixes declared only on an ancestor
         * such as the WSDL definitions element would be unbound once the fragment is cut out of
         * its document.
         */
        protected void processSchema(Element schemaElement) {
            String ln = null;
            Map allNs = new HashMap();
            Map definedNs = new HashMap();

            try {
                ln = DOM2Writer.nodeToString(schemaElement);

                NamedNodeMap nodeMap = schemaElement.getAttributes();
                if (null != nodeMap) {
                    // The schema's own declarations are gathered first so that they can be left
                    // out of the inherited set.
                    addNamespaces(nodeMap, allNs, null);
                }
                // Collect namespace declarations inherited from the enclosing elements
                Node parent = schemaElement.getParentNode();
                // The walk runs from the nearest parent outward, so for a prefix declared at
                // several levels the innermost declaration is taken first and kept.
                while (null != parent) {
                    if (parent.getNodeType() == Node.ELEMENT_NODE) {
                        nodeMap = parent.getAttributes();
                        if (null != nodeMap) {
                            addNamespaces(nodeMap, definedNs, allNs);
                        }
                    }
                    parent = parent.getParentNode();
                }
                if ((null!= definedNs) && (definedNs.size() > 0)) {
                    String addns = "";
                    Object[] keys = definedNs.keySet().toArray();
                    for (int i = 0; i < keys.length; i++) {
                        addns += (" " + keys[i]);
                        addns += ("=" + "\"" + definedNs.get(keys[i]) + "\"");
                    }

                    // The declarations are inserted before the first '>', so <xsd:schema
                    // targetNamespace="urn:a"> becomes <xsd:schema targetNamespace="urn:a"
                    // xmlns:tns="urn:b">. A '>' at position zero or none at all leaves the text
                    // unchanged.
                    int pos = ln.indexOf(">");
                    if (pos > 0) {
                        String op = ln.substring(0, pos);
                        String np = ln.substring(pos);
                        ln = op + addns + np;
                    }

                }

                byte[] bytes = StringUtils.getUtf8Bytes(ln);

                WSDLValidatorReplacement.validateAgainstSchema(bytes, WSDLValidatorReplacement.SCHEMA_SCHEMAS);


            } catch (WSIException t) {
                // Only the message of the wrapped target exception is recorded; a WSIException
                // without one adds nothing.
                Throwable throwable = t.getTargetException();
                if (null != throwable) {
                    returnList.add(throwable.getMessage());
                }
            } catch (Exception t2) {
                // Any other failure, such as a validation error, adds its message to returnList
                // and processing continues.
                returnList.add(t2.getMessage());
            }
        }
        /**
         * XMLNS_PREFIX matches the default namespace declaration and XMLNS_NS_PREFIX matches every
         * prefixed one.
         */
        private final static String XMLNS_PREFIX = "xmlns";
        private final static String XMLNS_NS_PREFIX = "xmlns:";

        /**
         * Copies each xmlns or xmlns:* attribute into nodeList unless omitted already has that
         * name or nodeList already holds it, so the first value seen for a name wins. For example,
         * a parent declaring xmlns:tns="a" and a grandparent declaring xmlns:tns="b" leave "a" in
         * the map.
         */
        private void addNamespaces(NamedNodeMap nodeMap, 
                                Map nodeList, Map omitted) {
            for (int i = 0; i < nodeMap.getLength(); i++) {
                Node node = nodeMap.item(i);
                String name = node.getNodeName();
                if (name.equals(XMLNS_PREFIX) || name.startsWith(XMLNS_NS_PREFIX)) {
                    if ((null == omitted || (null != omitted && null == omitted.get(name)))
                        && null == nodeList.get(name)) {
                        nodeList.put(name, node.getNodeValue());
                    }
                }
            } 
        }

    }

}

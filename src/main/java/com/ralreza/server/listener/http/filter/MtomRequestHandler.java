package com.ralreza.server.listener.http.filter;

import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.mime.AttachmentList;
import com.ralreza.server.listener.mime.CachingMimeBodyPart;
import com.ralreza.server.listener.mime.ContentTypeParser;
import com.ralreza.server.listener.mime.MimePart;
import com.ralreza.server.listener.mime.MimePartDataSource;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.security.crypto.CryptoManager;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.XmlUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.ParseException;
import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * <h3>Abstract</h3>
 * <p>
 * {@code MtomRequestHandler} translates a MTOM request (a multipart MIME-package) into the raw—unoptimized—XML
 * stream expected by the backend service.
 * </p>
 */
public class MtomRequestHandler extends AbstractContentHandler {

    //
    //  STATIC DATA MEMBERS
    //

    /** Used to generate Content-IDs for inline Base64 data. */
    private static final SecureRandom SECURE_RANDOM = CryptoManager.getSecureRandom();

    /** Binary nodes smaller than this will not be extracted. */
    private static final int INLINE_THRESHOLD = (int) BinaryDataUnit.KILOBYTES.toBytes(2L);

    /** Binary nodes larger than this will not be unpackaged if the document size reaches the maximum specified. */
    private static final int MAX_INLINE_SIZE = (int) BinaryDataUnit.KILOBYTES.toBytes(10L);

    /** The Namespace associated with XML-binary Optimized Packaging. */
    public static final String XOP_NAMESPACE = "http://www.w3.org/2004/08/xop/include";

    /** The XOP namespace prefix. */
    public static final String XOP_PREFIX = "xop";

    /** The inline tag expected in the optimized content. */
    public static final String XOP_INCLUDE_TAG = "xop:Include";

    /** The namespace prefixes. */
    private static final Map<String, String> NAMESPACE_PREFIXES = new HashMap<String, String>(1);

    /** Static initializer. */
    static {
        // Registers the xop prefix so the XPath in INCLUDE_XPATH can resolve "xop:Include" against
        // the XOP namespace.
        NAMESPACE_PREFIXES.put(XOP_PREFIX, XOP_NAMESPACE);
    }

    /** The XPath used to locate the inline nodes. */
    public static final String INCLUDE_XPATH = "//" + XOP_INCLUDE_TAG;

    /** Name of the attribute with the Content-ID of the referenced attachment. */
    public static final String HREF_ATTRIBUTE = "href";

    //
    //  CONSTRUCTORS
    //

    /**
     * Creates the handler with a new {@code ContentTypeParser}.
     */
    public MtomRequestHandler() {
        super(new ContentTypeParser());
    }

    //
    //  ABSTRACT METHOD IMPLEMENTATIONS
    //

    /** {@inheritDoc} */
    @Override
    public final void processConnection(HttpURLConnection connection, ProcessState state, DataFunnel funnel)
    throws RequestManagerException, ConstraintException {
        super.processConnection(connection, state, funnel);
        // Runs after the superclass has loaded the body into the funnel, because inlining parses
        // the document from the funnel.
        inlineXopIncludes(state, funnel);
    }

    /** {@inheritDoc} */
    @Override
    public final void processMessage(MimeMessage message, ProcessState state, DataFunnel funnel)
    throws RequestManagerException, ConstraintException {
        super.processMessage(message, state, funnel);
        // Same order as processConnection: load the body first, then inline the includes.
        inlineXopIncludes(state, funnel);
    }

    /**
     * {@inheritDoc}
     * <p>
     * After calling the superclass implementation, {@code MtomRequestHandler} inlines any XOP includes in the request
     * body.
     * </p>
     */
    @Override
    public final void processRequest(HttpServletRequest request, ProcessState state, DataFunnel funnel)
    throws RequestManagerException, ConstraintException {

        super.processRequest(request, state, funnel);

        // The superclass must fill the funnel before the document can be parsed for includes.
        inlineXopIncludes(state, funnel);
    }

    /**
     * Overridden to extract any binary document nodes having a size larger than the {@code INLINE_THRESHOLD} into
     * separate attachments.
     */
    @Override
    public final void decodeContent(ProcessState state, DataFunnel funnel)
    throws RequestManagerException {
        // Binary nodes go out into attachments before the superclass decodes, so the decode sees
        // the package with the new parts already added.
        externalizeBinaryNodes(state, funnel);
        super.decodeContent(state, funnel);
    }

    /**
     * Returns the handler type.
     * 
     * @return The MTOM type.
     */
    @Override
    public RequestHandlerType getType() {
        return RequestHandlerType.MTOM;
    }

    /** {@inheritDoc} */
    @Override
    public boolean requiresContentLength() {
        return true;
    }

    /**
     * {@inheritDoc}
     * <p>
     * For MTOM, the Content-Type header is transformed into a syntactically valid header.
     * </p>
     */
    @Override
    public String transformValue(String value) {
        // Stays empty when the value cannot be parsed, so an unreadable header is also replaced
        // below.
        String primaryType = "";
        try {
            primaryType = new ContentType(value).getPrimaryType();
        } catch (ParseException ignored) {
            // Just drop through with the empty string
        }

        // The primary type must be "multipart" for the mixed—and subsequently related—types to be handled
        // correctly.  This catches "text/xml" types and forces them to be multipart.
        if (!"multipart".equalsIgnoreCase(primaryType)) {
            // Parameters are dropped. For example "text/xml; charset=UTF-8" becomes plain
            // "multipart/related".
            value = "multipart/related";
        }

        return value;
    }

    //
    //  UTILITY METHODS
    //

    /**
     * Replaces all {@code xop:Include} nodes in the content with Base64 text nodes.
     * 
     * @param state The current {@code ProcessState}.
     * @param funnel The {@code DataFunnel} used to transfer data between filters.
     * @throws RequestManagerException if an error occurs processing the document.
     */
    public final void inlineXopIncludes(ProcessState state, DataFunnel funnel)
    throws RequestManagerException {

        // Set before parsing, so the state is committed even when there are no includes or the
        // parse fails.
        state.setCommitted(true);

        try {
            Document document = funnel.parseDocument(state);
            List<?> matches = XmlUtils.selectNodes(document, INCLUDE_XPATH, NAMESPACE_PREFIXES);
            if (matches.size() == 0) {
                // With no includes, the document is never written back to the funnel.
                return;
            }

            AttachmentList attachments = funnel.getMimeContent();
            // Only hrefs whose URI scheme equals this one refer to parts of this package; the rest
            // are left as they are.
            String scheme = attachments.getBaseUri();

            // Keep track of the size of the XML document
            long size = funnel.getSize();
            // The limit is the smaller of the configured maximum and the default. A configured
            // zero, or a value above the default, leaves the default in force.
            long maxSize = IdpManager.getInstance().getMaxXmlSize();
            long configuredMax = IdpManager.DEFAULT_MAX_XML_SIZE;
            if (maxSize !=  0 && maxSize <= configuredMax) {
                configuredMax = maxSize;
            }

            // Tally the size of the XML
            for (Node node : (List<Node>) matches) {
                // This first pass only adds up sizes, so the limit check in the second pass sees
                // the total with every include inlined. A missing part fails here before any node
                // is changed.
                Element linkElement = (Element) node;
                String hrefValue = linkElement.getAttribute(HREF_ATTRIBUTE);
                // A malformed href throws URISyntaxException, which the generic catch below wraps.
                URI uri = new URI(hrefValue);
                String contentId = uri.getSchemeSpecificPart();
                if (!scheme.equals(uri.getScheme())) {
                    // Only process local attachments
                    continue;
                }

                MimePart part = attachments.getPart(contentId);

                // There is no content associated with our content-id.
                if (part == null) {
                  String key = "MTOM_REQ_HAND_FAILED_TO_FIND_ATTACHMENT";
                  String message = ResourceBundleWrapper.LOGGING.getString(key, contentId);
                  throw new RequestManagerException(message);
                }
                
                // Base64 length of the part, rounded up to whole 4-character groups. For example
                // 10 bytes gives ((10 + 2) / 3) * 4 = 16 characters.
                size += ((part.getSize() + 2) / 3) * 4;
            }

            // Replace the xop:Include nodes
            for (Node node : (List<Node>) matches) {
                Element linkElement = (Element) node;
                String hrefValue = linkElement.getAttribute(HREF_ATTRIBUTE);
                URI uri = new URI(hrefValue);
                String contentId = uri.getSchemeSpecificPart();
                if (!scheme.equals(uri.getScheme())) {
                    // Only process local attachments
                    continue;
                }

                MimePart part = attachments.getPart(contentId);

              // There is no content associated with our content-id.
                if (part == null) {
                  String key = "MTOM_REQ_HAND_FAILED_TO_FIND_ATTACHMENT";
                  String message = ResourceBundleWrapper.LOGGING.getString(key, contentId);
                  throw new RequestManagerException(message);
                }
                
                long partSize =  part.getSize();
                
                // Once the projected total is over the limit, parts larger than MAX_INLINE_SIZE
                // keep their xop:Include and are forwarded as attachments. Smaller parts are still
                // inlined.
                if (size > configuredMax && partSize > MAX_INLINE_SIZE) {
                    // Since we are over the configured limit, we will just forward the attachment
                    state.setIgnoreBody(true);
                    continue;
                }
                

                // Substitute the MimePart data for the include node.
                Text substituteNode = document.createTextNode(Base64Codec.encodeChunked(part.getRawBytes(), 0));
                Node parent = node.getParentNode();
                // Inserting before removing keeps the Base64 text at the position the include held
                // among its siblings.
                parent.insertBefore(substituteNode, node);
                parent.removeChild(node);

                // The part remembers its text node and is recorded in the state, so
                // externalizeBinaryNodes can add it back to the attachment list.
                part.setDomNode(substituteNode);
                state.addMimePart(part);
            }

            // Save the modified XML document to the data funnel
            funnel.setDocument(document);

        } catch (RequestManagerException e) {
            // Rethrown as is so the generic catch does not wrap it a second time.
            throw e;
        } catch (Exception e) {
            throw new RequestManagerException(e);
        }
    }

    /**
     * Replaces all Base64-encoded nodes with the size greater than the {@code INLINE_THRESHOLD} by
     * {@code xop:Include} elements referencing an associated MIME-part.
     * 
     * @param state The current {@code ProcessState}.
     * @param funnel The {@code DataFunnel} used to transfer data between filters.
     * @throws RequestManagerException if an error occurs processing the document.
     */
    public final void externalizeBinaryNodes(ProcessState state, DataFunnel funnel)
    throws RequestManagerException {

        try {
            Document document = funnel.getDocument();
            AttachmentList attachments = funnel.getMimeContent();
            List<?> existingParts = state.getMimeParts();
            boolean modifiedXml = false;

            // Without attachments, create a new multipart package
            if (attachments == null) {
                // Plain XML has no package yet, so one is built from the document and installed in
                // the funnel.
                attachments = createMultipartPackage(state, funnel);
                funnel.setMimeContent(attachments);
            }
            // Otherwise add the parts already collected in the state
            else if (existingParts != null) {
                // Parts inlined earlier by inlineXopIncludes are returned to the existing package.
                for (MimePart part : (List<MimePart>) existingParts) {
                    attachments.addPart(part);
                }
            }
            String scheme = attachments.getBaseUri();

            List<Node> matches = new ArrayList<Node>();
            XmlUtils.collectMatching(document, matches, INLINE_THRESHOLD);
            for (Node node : matches) {
                Element parent = (Element) node;
                String base64Data = XmlUtils.getElementText(parent);
                byte[] data = Base64Codec.decode(base64Data);

                // A node that decodes to no bytes keeps its text and does not count as a change.
                if (data.length == 0) {
                    continue;
                }
                modifiedXml = true;

                // Remove the base64Binary text node
                XmlUtils.removeTextChildren(parent);

                // The id is checked against the current list, so it cannot collide with the parts
                // added earlier in this loop.
                String newId = generateContentId(attachments);
                addIncludeElement(newId, scheme, document, node);

                // Initialize and add the attachment
                CachingMimeBodyPart part = new CachingMimeBodyPart();
                populateAttachment(part, newId, data);
                attachments.addBody(part);
            }

            // The document is written back only when at least one node was replaced.
            if (modifiedXml) {
                // Reset the modified XML
                funnel.setDocument(document);
            }
        } catch (Exception e) {
            throw new RequestManagerException(e);
        }
    }

    /**
     * Initializes an attachment part with the given Content-ID and binary data.
     *
     * @param part The target attachment part.
     * @param contentId The Content-ID to be used for the new attachment.
     * @param data The binary data that will be added to the attachment.
     * 
     * @throws MessagingException If an error occurs initializing the attachment.
     * @throws IOException if an error occurs populating the attachment.
     */
    public static final void populateAttachment(CachingMimeBodyPart part, String contentId, byte[] data)
    throws MessagingException, IOException {
        // Initialize the attachment
        part.setContentID('<' + contentId + '>');
        // The Content-ID header carries the id in angle brackets, while the href built by
        // addIncludeElement carries it bare. The type is always application/octet-stream with
        // binary transfer encoding.
        part.setContentType("application/octet-stream");
        String encoding = "binary";
        part.setTransferEncoding(encoding);

        // With null data the part keeps only its headers.
        if (data != null) {
            part.loadFromBytes(data, encoding);
        }
    }

    /**
     * Creates and adds an {@code xop:Include} to an element in the document.
     *
     * @param newId A valid content id.
     * @param scheme The {@code scheme} to use for the client URI.
     * @param document The {@code Document} to process.
     * @param parent The target parent node.
     * 
     * @throws URISyntaxException If there is an error building the URI.
     */
    public static final void addIncludeElement(String newId, String scheme, Document document, Node parent)
    throws URISyntaxException {
        // Insert an "xop:Include" element
        Element xopInclude = document.createElementNS(XOP_NAMESPACE, XOP_INCLUDE_TAG);
        // Declares the prefix on the element itself so the include is self-contained wherever it
        // is serialized.
        xopInclude.setAttribute("xmlns:xop", XOP_NAMESPACE);
        // Builds "scheme:id", the same form inlineXopIncludes splits into scheme and
        // scheme-specific part.
        String href = new URI(scheme, newId, null).toString();
        xopInclude.setAttribute(HREF_ATTRIBUTE, href);
        // Appended to the element whose Base64 text was just removed, so the include takes the
        // place of that content.
        parent.appendChild(xopInclude);
    }

    /**
     * Creates a multipart XOP package from the plain XML.
     * 
     * @param state The current {@code ProcessState}.
     * @param funnel The {@code DataFunnel} used to transfer data between filters.
     * 
     * @throws MessagingException If an error occurs loading the content type.
     * @throws RequestManagerException If an error occurs loading the document.
     * @return The new attachment list.
     */
    public final AttachmentList createMultipartPackage(ProcessState state, DataFunnel funnel)
    throws MessagingException, RequestManagerException {

        // Create the primary attachment
        ContentTypeParser parser = (ContentTypeParser) getConfig();
        MimePartDataSource multipartSource = new MimePartDataSource();
        CachingMimeBodyPart soapPart = new CachingMimeBodyPart();

        // Configure the data source type
        ContentType oldType = new ContentType(state.getContentType());

        // The original type of the SOAP part, used for the "type" and "start-info" parameters.
        String contentIdType = oldType.getPrimaryType() + '/' + oldType.getSubType();

        // Set the parts information, but transform the mime-type to xop+xml, while preserving parameters
        ContentType newType = new ContentType("application", "xop+xml", oldType.getParameterList());
        // There is no list yet, so this id is not checked for duplicates.
        String contentId = generateContentId(null);

        String transferEncoding = "8bit";
        soapPart.setContentID('<' + contentId + '>');

        // "type" keeps the original media type, for example "text/xml", while the part itself
        // becomes application/xop+xml with its original parameters.
        newType.setParameter("type", contentIdType);
        soapPart.setContentType(newType.toString());
        soapPart.setTransferEncoding(transferEncoding);

        // Initialize the data source
        multipartSource.setSubType("related");
        multipartSource.addBodyPart(soapPart);
        // The parser serves as the multipart holder with the SOAP part as root. It must be set up
        // before populate fills the part.
        parser.setMultipart(multipartSource);
        parser.setRootPart(soapPart);

        // Populate the part
        parser.decodeBody(state, funnel);

        // Add the remaining information to the content type
        ContentType cheatType = new ContentType(multipartSource.getContentType());
        // These are the package-level parameters: the root type, the Content-ID of the start part
        // and the original media type.
        cheatType.setParameter("type", "application/xop+xml");
        String startId = soapPart.getContentID();
        cheatType.setParameter("start", startId);
        cheatType.setParameter("start-info", contentIdType);

        // Update the content type
        String completeContentType = cheatType.toString();
        // ContentType.toString folds long parameter lists with CRLF and a tab. Removing them keeps
        // the header on one line.
        String actualContentType = completeContentType.replace("\r\n\t", "");
        state.setContentTypeHeader(actualContentType);

        // The populated parser is the attachment list installed in the funnel.
        return parser;
    }

    /**
     * Generates a random Content-ID for an attachment.
     * 
     * @param attachments The current attachment list.
     * @return A unique Content-ID.
     */
    public static final String generateContentId(AttachmentList attachments) {
        // Find a new Content-Id
        String contentId = null;
        // Draws again until the id is absent from the list. With a null list the first draw is
        // returned.
        while (true) {
            // Synchronize access to the shared generator.
            synchronized (SECURE_RANDOM) {
                contentId = (1.0 + SECURE_RANDOM.nextDouble()) + "@example.org";
            }

            if (attachments == null) {
                break;
            }

            // See if there is an attachment with this Content-Id already
            MimePart attachment = attachments.getPart(contentId);
            if (attachment == null) {
                break;
            }
        }
        return contentId;
    }
}

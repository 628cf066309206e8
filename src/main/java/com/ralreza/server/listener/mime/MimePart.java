/*
 * Wraps a MimeBodyPartEditor and decides its type from three candidates: the Content-Type header,
 * a name-based guess from the content location, and a type sniffed from the raw bytes. The three
 * are cached until a mutator such as setBytes, setContentType, setEncoding, setHeader or
 * chooseEncoding marks them stale. The is* checks go through matchesAnyPart, which records the
 * candidate that matched so getCurrentSource and getCurrentContent can report it afterwards. Bytes
 * can be read raw, normalized (exclusive C14N for XML, CR LF line endings for text and untyped
 * parts) or decoded through the editor's decodeContent. The Content-Disposition name and header
 * are read once in the constructor, and the part also carries a root flag, a drop flag, a document
 * handler and a DOM node for later processing stages.
 */
package com.ralreza.server.listener.mime;

import com.ralreza.server.process.DocumentWrapper;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.ContentTypeUtils;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Enumeration;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.ContentDisposition;

import org.apache.xml.security.c14n.Canonicalizer;
import org.w3c.dom.Node;

/**
 * This class is an adapter around {@link MimeBodyPartEditor}. It characterizes
 * and describes a MIME part, and holds data related to the processing of the part,
 * such as its document handler and its DOM representation.
 */
public class MimePart {

    /**
     * A type matcher using {@link ContentTypeUtils#isZipType(String)}.
     */
    private static final class ZipTypeMatcher implements ContentTypeMatcher {
        @Override
        public boolean matches(String contentType) {
            // Delegates unchanged, so the caller decides whether a null or empty type reaches it:
            // matchesAnyPart skips such types, while matchesPart passes the header type as it is.
            return ContentTypeUtils.isZipType(contentType);
        }
    }

    /**
     * A special type matcher for text types.
     */
    private static final class TextTypeMatcher implements ContentTypeMatcher {
        @Override
        public boolean matches(String contentType) {
            return ContentTypeUtils.isTextType(contentType);
        }
    }

    /**
     * A special type matcher for XML types.
     */
    public static final class XmlTypeMatcher implements ContentTypeMatcher {
        @Override
        public boolean matches(String contentType) {
            // This matcher class is public, unlike the other three, so code outside this class can
            // refer to its type; XML_MATCHER is the shared instance.
            return ContentTypeUtils.isXmlType(contentType);
        }
    }

    /**
     * A type matcher for JSON types.
     */
    private static final class JsonTypeMatcher implements ContentTypeMatcher {
        @Override
        public boolean matches(String contentType) {
            return ContentTypeUtils.isJsonType(contentType);
        }
    }

    /** Test for JSON data types */
    public final static JsonTypeMatcher JSON_MATCHER = new JsonTypeMatcher();
    /** Test for XML data types */
    public final static XmlTypeMatcher XML_MATCHER = new XmlTypeMatcher();
    /** Test for ZIP types */
    public final static ZipTypeMatcher ZIP_MATCHER = new ZipTypeMatcher();
    /** Test for text types */
    public final static TextTypeMatcher TEXT_MATCHER = new TextTypeMatcher();

    /** Encoding value for base64. */
    public static final String ENCODING_BASE64 = "base64";

    // Value in ASCII, ISO 8859-1 and utf-8 for CR LF line breaks.
    private static final byte [] CRLF_BYTES = StringUtils.getUtf8Bytes("\r\n");

    // private fields
    private final MimeBodyPartEditor part;
    /**
     * Path and id are fixed at construction and passed to the editor's decodeContent on every
     * decode.
     */
    private final String partPath;
    private final String partId;
    /**
     * Set only by readDisposition during construction and never refreshed afterwards.
     */
    private String dispositionName;
    private String dispositionHeader;
    private boolean root;
    /**
     * Changed only through setFlagged; nothing in this class reads it except isFlagged.
     */
    private boolean flagged;
    /**
     * Replaced through setHandler, which resets any previous handler before it is dropped.
     */
    private DocumentWrapper handler;

    /**
     * Stored and returned as given; no method here derives it from the bytes or clears it.
     */
    private Node domNode;
    /**
     * "" means no type check has matched since the cached types were last refreshed. Otherwise it
     * holds "bodypart", "location" or "content", which getCurrentContent maps back to the cached
     * type.
     */
    private String currentSource = "";
    /**
     * Starts true so the first type check fills the three cached types below. Every mutator that
     * can change the type sets it back to true.
     */
    private boolean contentStale = true;
    /**
     * The header type, the location-guessed type and the sniffed type, in matchesAnyPart's order
     * of precedence; they are only meaningful while contentStale is false.
     */
    private String bodyContentType;
    private String nameContentType;
    private String sniffedContentType;

    /**
     * Get a repository for a MIME part.
     *
     * @param part The MIME part to adapt.
     * @param id The id of this part.
     * @param path The path to this part.
     * @param root Whether this part is the root part.
     */
    public MimePart(MimeBodyPartEditor part, String id, String path, boolean root) {
        // Everything is set before readDisposition runs, and it only reads the part's headers. The
        // disposition fields are cached once here and never refreshed, so later header edits
        // through setHeader or removeHeader do not change them.
        this.part = part;
        partId = id;
        partPath = path;
        this.root = root;
        // A new part always starts unflagged; only setFlagged changes this.
        this.flagged = false;

        readDisposition(part);
    }

    /*
     * Cache the part disposition name and original disposition header, if any.
     *
     * @param bodyPart A mime body part
     */
    private void readDisposition(MimeBodyPartEditor bodyPart) {
        // The locals shadow the fields on purpose: the fields are assigned once at the end, so a
        // parse failure part way through still keeps what the earlier headers produced.
        String dispositionName = null;
        String lastHdr = null;

        // grab the content type disposition name
        try {
            final String[] dHdrs = bodyPart.getHeader("Content-Disposition");
            // A null array means the part has no such header, and both cached fields then stay
            // null.
            if (dHdrs != null) {
                // Headers are scanned in order until one carries a non-empty name. If none does,
                // lastHdr ends as the last header and the name is whatever that header gave,
                // possibly null or empty. For example, with headers "inline" then "attachment;
                // name=a.xml", the name is "a.xml" and the header is the second one.
                for (String dHdr : dHdrs) {
                    // A header that does not parse throws here and ends the whole loop, so headers
                    // after it are never tried, even if one of them carries a name.
                    final ContentDisposition dispo = new ContentDisposition(dHdr);
                    lastHdr = dHdr;
                    dispositionName = dispo.getParameter("name");
                    if (!StringUtils.isEmpty(dispositionName)) {
                        break; // set if non-empty
                    }
                }
            }
        }
        catch (MessagingException e) {
            // ignore missing or badly formatted content disposition headers
        }
        this.dispositionHeader = lastHdr;
        this.dispositionName = dispositionName;
    }

    /**
     * Get this part's unique id within the root document.
     *
     * @return The part id.
     */
    public String getPartId() {
        return partId;
    }

    /**
     * Get the location of this part in relation to other parts.
     *
     * @return This part's path.
     */
    public String getPartPath() {
        return partPath;
    }

    /**
     * Determine if this part is the root of the multipart document.
     *
     * @return The root value.
     */
    public boolean isRoot() {
        return root;
    }

    /**
     * Specify whether or not this part is the root multipart node.
     *
     * @param root The root flag.
     */
    void setRoot(boolean root) {
        this.root = root;
    }


    /**
     * Get the raw bytes for this MIME part.
     *
     * @return The byte value.
     * @throws MessagingException Unable to read the raw bytes from the part.
     * @throws IOException Unable to read the raw bytes from the part.
     */
    public byte [] getRawBytes() throws MessagingException, IOException {
        // These are the bytes still in their transfer encoding; getDecodedBytes and
        // getDecodedNormalizedBytes run them through decodeBytes.
        return part.getRawBytes();
    }

    /**
     * Get a stream to the raw bytes for this MIME part.
     *
     * @return The raw content stream.  This is *not* a decoding stream. The caller
     *         is responsible for closing this stream.
     * @throws MessagingException Unable to read the raw bytes from the part.
     * @throws IOException Unable to read the raw bytes from the part.
     */
    public InputStream getRawStream() throws MessagingException, IOException {
        // Like getRawBytes, this goes straight to the editor and does not touch the cached types.
        return part.getRawInputStream();
    }

    /**
     * <p>Fetch the normalized MIME bytes for this part.</p>
     * <p>For XML payloads exclusive <code>XML C14N</code> normalization is applied. For text
     * and untyped parts all line delimiters are replaced with CR LF pairs.</p>
     *
     * @return The normalized or raw bytes for this part.
     * @throws MessagingException Unable to read the bytes from the part.
     * @throws IOException Unable to read the bytes from the part.
     */
    public byte [] getNormalizedBytes() throws MessagingException, IOException {
        // XML is detected from the Content-Type header alone, while the text branch uses a
        // lower-cased copy of the same header. A part typed only by location or sniffing gets
        // neither treatment and is returned raw.
        byte [] bytes = getRawBytes();
        String contentType = getContentType();
        if (contentType != null) {
            contentType = contentType.toLowerCase();
        }
        if (isXmlType()) {
            // process XML parts
            long mimeKilos = BinaryDataUnit.BYTES.toKilobytes(bytes.length * 10L);
            // Reserves ten times the raw size, for example 3000 bytes reserve the kilobyte value
            // of 30000 bytes. When the reservation is refused, the call fails before any
            // canonicalization and nothing needs releasing.
            if (!SystemUtil.getSystemMemoryInfo().tryReserve("mime",  mimeKilos, BinaryDataUnit.KILOBYTES)) {
                // The message text comes from the logging resource bundle, and the IOException
                // reaches the caller before any bytes are changed.
                String msg = ResourceBundleWrapper.LOGGING.getString("ATT_TOO_BUSY");
                throw new IOException(msg);
            }
            // The release in the finally block is reached only after a successful tryReserve, so
            // acquire and release always pair up.
            try {
                // Try to canonicalize data
                Canonicalizer canonicalizer = Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
                // The canonicalizer parses the bytes as XML, so bytes that are not well-formed
                // fail here and leave through the IOException wrap below.
                bytes = canonicalizer.canonicalize(bytes);
            }
            catch (IOException e) {
                // An IOException passes through unchanged, and any other failure from the
                // canonicalizer is wrapped, so callers only ever see IOException or
                // MessagingException.
                throw e;
            }
            catch (Exception e) {
                throw new IOException(e);
            }
            finally {
                SystemUtil.getSystemMemoryInfo().release("mime",  mimeKilos, BinaryDataUnit.KILOBYTES);
            }
        }
        else if (contentType == null || contentType.startsWith("text/")) {
            // normalize all line delimiters of untyped and text parts to CR LF pairs.
            int startLength = bytes.length;
            // Starting at 0 means a leading LF is always expanded to CR LF.
            byte lastSourceByte = 0;
            // The initial capacity is the input length. Each lone CR or LF adds one byte, so the
            // stream grows past it when needed, up to twice the input for a part made only of line
            // breaks.
            ByteArrayOutputStream bos = new ByteArrayOutputStream(startLength);
            //
            // process each character sequentially.
            //
            for (byte nextSourceByte : bytes) {
                // Lone CR, lone LF and CR LF all become one CR LF. For example, "a\rb\nc\r\nd"
                // becomes "a\r\nb\r\nc\r\nd". "\r\r\n" becomes two pairs, because only an LF
                // directly after a CR is dropped.
                if (nextSourceByte == '\r') {
                    // always write CR LF pairs for these characters
                    bos.write(CRLF_BYTES);
                }
                else if (nextSourceByte == '\n') {
                    // only add a CR LF if the previous byte was not a CR
                    if (lastSourceByte != '\r') {
                        bos.write(CRLF_BYTES);
                    }
                }
                else {
                    // write the byte to the buffer as is.
                    bos.write(nextSourceByte);
                }
                // Tracked from the source bytes, not the output, so the CR test always sees the
                // input's own previous byte.
                lastSourceByte = nextSourceByte;
            }
            // update the bytes
            bytes = bos.toByteArray();
        }
        // Any other typed part, for example application/octet-stream, comes back exactly as
        // getRawBytes returned it.
        return bytes;
    }

    /**
     * Static function for testing whether a MIME body part is XML.
     *
     * @param part The part for type checking.
     * @return The XML test result.
     * @throws MessagingException Unable to read from the part.
     */
    public static boolean isXmlPart (MimeBodyPartEditor part) throws MessagingException {
        // Uses the uncached matchesPart, so it works on a bare editor and never touches any
        // MimePart's cache or currentSource.
        return matchesPart(part, XML_MATCHER);
    }

    /**
     * Static function for testing whether a MIME body part is JSON.
     *
     * @param part The part for type checking.
     * @return The JSON test result.
     * @throws MessagingException Unable to read from the part.
     */
    public static boolean isJsonPart (MimeBodyPartEditor part) throws MessagingException {
        // Same uncached path as isXmlPart, with the JSON matcher.
        return matchesPart(part, JSON_MATCHER);
    }

    /**
     * Test whether this part is an XML-based type.
     *
     * @return True if this MIME part is a XML type.
     * @throws MessagingException
     */
    public boolean isXml () throws MessagingException {
        // Goes through the cached check, so a match also records in currentSource which candidate
        // type won.
        return matchesAnyPart(XML_MATCHER);
    }

    /**
     * Test whether the content type header of this part is an XML-based type.
     *
     * @return True if this MIME part is an XML type.
     * @throws MessagingException
     */
    private final boolean isXmlType () throws MessagingException {
        // Unlike isXml, this reads only the header, fresh on each call, and leaves the cache and
        // currentSource alone.
        return ContentTypeUtils.isXmlType(part.getContentType());
    }
    
    /**
     * Test whether this part is a JSON type.
     *
     * @return True if this MIME part is a JSON type.
     * @throws MessagingException
     */
    public boolean isJson () throws MessagingException {
        return matchesAnyPart(JSON_MATCHER);
    }

    /**
     * Test whether this part is a text type.
     *
     * @return True if this MIME part is a text type.
     * @throws MessagingException
     */
    public boolean isText () throws MessagingException {
        // A text match may come from the location or the sniffed bytes even when the header names
        // another type, because each candidate is tried in turn.
        return matchesAnyPart(TEXT_MATCHER);
    }

    /**
     * Test whether this part is a ZIP type.
     *
     * @return True if this MIME part is a ZIP type.
     * @throws MessagingException
     */
    public boolean isZip () throws MessagingException {
        // For example, a part with header application/octet-stream can still test as ZIP if the
        // sniffed type is a ZIP type.
        return matchesAnyPart(ZIP_MATCHER);
    }
    
    /**
     * Check if the body part matches the required body type. The class
     * members cache the various content types until the part is changed.
     *
     * @param matcher
     * @return True when the content type matches the part.
     * @throws MessagingException
     */
    private boolean matchesAnyPart(ContentTypeMatcher matcher) throws MessagingException {
        // The three candidate types are fetched together and kept until a mutator marks them
        // stale. Refreshing also clears currentSource so it cannot point at a value from the old
        // content.
        if (contentStale) {
            // All three are read together, even when the header alone would decide the check, so
            // the first check after a change always pays for a location guess and a full sniff of
            // the raw stream.
            bodyContentType = part.getContentType();
            nameContentType = guessFileContentType(part);
            sniffedContentType = sniffContentType(part);
            setCurrentSource("");
            contentStale = false;
        }
        // The order of precedence is header, then content location, then sniffed bytes, and the
        // first match sets currentSource. A check that matches nothing leaves currentSource as the
        // last successful check set it.
        if (!StringUtils.isEmpty(bodyContentType) &&
            matcher.matches(bodyContentType)) {
            setCurrentSource("bodypart");
            return true;
        }
        if (!StringUtils.isEmpty(nameContentType) &&
            matcher.matches(nameContentType)) {
            setCurrentSource("location");
            return true;
        }
        if (!StringUtils.isEmpty(sniffedContentType) &&
            matcher.matches(sniffedContentType)) {
            setCurrentSource("content");
            return true;
        }
        return false;
    }
    
    /**
     * Check if the body part matches the required body type. 
     *
     * @param part The part for type checking.
     * @param matcher
     * @return True when the content type matches the part.
     * @throws MessagingException
     */
    private static boolean matchesPart(MimeBodyPartEditor part, ContentTypeMatcher matcher) throws MessagingException {
        // This is the uncached form for parts without an adapter. It sets no source, and unlike
        // matchesAnyPart it passes the header type to the matcher even when it is null or empty.
        if (matcher.matches(part.getContentType())) {
            return true;
        }
        // deal with fallback types
        String contentType = guessFileContentType(part);
        // The location guess and then the sniffed type are tried only after the header fails. With
        // no cache here, both are recomputed on every call, including a full read of the raw
        // stream for sniffing.
        if (contentType != null && matcher.matches(contentType)) {
            return true;
        }
        contentType = sniffContentType(part);
        if (contentType != null && matcher.matches(contentType)) {
            return true;
        }
        return false;
    }

    /**
     * Fetch the bytes for this MIME part. The bytes are decoded according
     * to the existing transfer encoding of the part.
     *
     * @return The decoded bytes.
     * @throws MessagingException Unable to decode the part bytes.
     * @throws IOException Unable to decode the part bytes.
     */
    public byte [] getDecodedBytes() throws MessagingException, IOException {
        // Decodes the raw transfer-encoded bytes with no normalization, and marks the cached types
        // stale through decodeBytes.
        return decodeBytes(getRawBytes());
    }

    /**
     * <p>Fetch the bytes for this MIME part. The bytes are decoded according
     * to the existing transfer encoding of the part.</p>
     *
     * <p>These bytes are normalized. In the case of XML types, this is
     * exclusive canonicalization -- comments are omitted.</p>
     * @return The decoded bytes.
     * @throws MessagingException Unable to decode the part bytes.
     * @throws IOException Unable to decode the part bytes.
     */
    public byte [] getDecodedNormalizedBytes() throws MessagingException, IOException {
        // Normalization runs first and acts on the bytes as they stand in the transfer encoding;
        // decoding is applied to its result.
        return decodeBytes(getNormalizedBytes());
    }

    /**
     * Decode any content encoding on the part.
     *
     * @param bytes The bytes to decode prior to returning.
     * @return The decoded result.
     * @throws MessagingException
     * @throws IOException
     */
    private byte [] decodeBytes(byte [] bytes) throws MessagingException, IOException {
        // Marked stale before decoding, since the part's decodeContent receives the part id and
        // path and the cached types are re-read on the next check anyway.
        contentStale = true;
        return part.decodeContent(bytes, partId, partPath);
    }

    /**
     * Set this part's content bytes.  These bytes replace the
     * existing bytes, using the part's current transfer encoding.
     *
     * @param bytes The bytes to set into this part.
     * @throws MessagingException Unable to specify the bytes on this part.
     * @throws IOException Unable to specify the bytes on this part.
     */
    public void setBytes(byte [] bytes) throws MessagingException, IOException {
        contentStale = true;
        // getEncoding is evaluated before loadFromBytes runs, so the existing transfer encoding is
        // the one the new bytes are loaded with.
        part.loadFromBytes(bytes, part.getEncoding());
    }

    /**
     * Get this part's content type header.
     *
     * @return This part's Content-Type header.
     * @throws MessagingException Unable to read the mime part header.
     */
    public String getContentType () throws MessagingException {
        // Reads the header from the part each time rather than returning the cached
        // bodyContentType.
        return part.getContentType();
    }


    /**
     * Attempt to sniff a reasonable content type from the content bytes
     *
     * @param part The mime body part to examine.
     * @return A content type, or <code>null</code> when it cannot be sniffed.
     * @throws MessagingException Unable to read the mime part.
     */
    private final static String sniffContentType (MimeBodyPartEditor part) throws MessagingException {

        // Reads the raw, still transfer-encoded stream, so base64 content is sniffed in its
        // encoded form. A read failure yields null, and try-with-resources closes the stream on
        // either path.
        String sniffed = null;
        try (InputStream in = part.getRawInputStream()) {
            sniffed = ContentTypeUtils.detectContentType(in);
        }
        catch(IOException e) {
            // the type stays unknown
        }
        return sniffed;
    }

    /**
     * Attempt to guess a reasonable content type from the content location
     *
     * @param part The mime body part to examine.
     * @return A content type, or <code>null</code> when it cannot be guessed.
     */
    private static String guessFileContentType(MimeBodyPartEditor part) {

        // Only a CachingMimeBodyPart exposes a content location, so any other editor never gets a
        // name-based type.
        if (part instanceof CachingMimeBodyPart) {
            String contentUri = ((CachingMimeBodyPart) part).getLocation();
            if (contentUri != null) {
                // URLConnection guesses from the file name map, so only the name in the location
                // counts and an unknown extension gives null.
                return URLConnection.guessContentTypeFromName(contentUri);
            }
        }
        return null;
    }

    /**
     * Set this MIME part's content type.
     *
     * @param type The content type to set.
     * @throws MessagingException Unable to reference the part's headers.
     */
    public void setContentType (String type) throws MessagingException {
        // The cache is marked stale before the header is written, so even if the write throws, the
        // next type check re-reads all three types.
        contentStale = true;
        part.setContentType(type);
    }

    /**
     * Get this part's transfer encoding.
     *
     * @return This part's configured transfer encoding.
     * @throws MessagingException Unable to read the mime part header.
     */
    public String getEncoding () throws MessagingException {
        return part.getEncoding();
    }

    /**
     * Set this MIME part's transfer encoding.
     *
     * @param encoding The desired transfer encoding.
     * @throws MessagingException Unable to reference the part's headers.
     */
    public void setEncoding (String encoding) throws MessagingException {
        // Marked stale first, as in setContentType; the encoding is written to the part's transfer
        // encoding header.
        contentStale = true;
        part.setTransferEncoding(encoding);
    }

    /**
     * Choose a reasonable transfer encoding for this message part given
     * the content type. This method disregards the current transfer encoding.
     *
     * @param type The type for which we want an encoding.
     * @throws MessagingException
     * @sideffects The part's transfer encoding is set to a new value.
     */
    public void chooseEncoding(String type) throws MessagingException {
        String bestEncoding;

        //
        // note, this doesn't take in to account content transfer or character sets.
        //
        if (type!=null) {
            type = type.toLowerCase();
        }

        // Lower-cased first so "TEXT/Plain" selects "binary" like "text/plain" does. Only an exact
        // "message/external-body" gets "7bit", so the same type with parameters falls to "binary".
        // Anything else, for example "application/pdf", gets base64.
        if (type==null || type.startsWith("text/") || type.startsWith("multipart/")) {
            // untyped, text and multipart parts are binary.
            bestEncoding = "binary";
        }
        else if (type.startsWith("message/")) {
            if ("message/external-body".equals(type)) {
                bestEncoding = "7bit";
            }
            else {
                bestEncoding = "binary";
            }
        }
        else {
            bestEncoding = ENCODING_BASE64;
        }
        // Written on the part directly rather than through setEncoding, and the stale mark below
        // follows only when this call returns.
        part.setTransferEncoding(bestEncoding);

        // invalidate any existing cache when asked to choose an encoding.
        contentStale = true;
    }

    /**
     * Configure this MIME part to indicate that it should be dropped or filtered.
     *
     * @param flag The flag value to set.
     */
    public void setFlagged (boolean flag) {
        flagged = flag;
    }

    /**
     * Determine if the current MIME part is flagged to be dropped or filtered.
     *
     * @return The flag value.
     */
    public boolean isFlagged() {
        return flagged;
    }


    /**
     * Get the cached content size, in bytes.
     *
     * @return The size of this content part.
     */
    public long getSize() {
        // Delegates to the editor's cached size; no bytes are read here.
        return part.getCachedSize();
    }

    /**
     * Set a header value.
     *
     * @param name The name of the header to set.
     * @param value The values of the header to set
     * @throws MessagingException Unable to configure the header on this part.
     */
    public void setHeader (String name, String value) throws MessagingException {
        // Any header may affect the type candidates, so every header write marks the cache stale
        // first.
        contentStale = true;
        part.setHeader(name, value);
    }

    /**
     * Remove a header value.
     *
     * @param name The name of the header to remove.
     * @throws MessagingException Unable to remove the header from this part.
     */
    public void removeHeader (String name) throws MessagingException {
        part.removeHeader(name);
    }

    /**
     * Get the values of a header.
     *
     * @param name The name of the header to get.
     * @return The values of the header. Null if no header exists.
     * @throws MessagingException Unable to read the header from this part.
     */
    public String [] getHeaders (String name) throws MessagingException {
        // The editor's array is returned as it is, null when the header is absent, which is the
        // same case readDisposition checks for.
        return part.getHeader(name);
    }

    /**
     * Return all part headers.
     *
     * @return An enumeration of all the MIME part headers.
     * @throws MessagingException  Unable to read the headers from this part.
     */
    public Enumeration<Header> getAllHeaders() throws MessagingException {
        return part.getAllHeaders();
    }

    /**
     * Expose the underlying MIME body part.
     *
     * @return The underlying part.
     */
    public MimeBodyPartEditor getMimePart() {
        // Edits made through the returned editor bypass this class, so they leave contentStale and
        // the cached types as they were.
        return part;
    }

    /**
     * Get the name attribute from the  Content-Disposition header for this part, or null
     * if no name was specified.
     *
     * @return the Content-Disposition name. Null if no name.
     */
    public String getDispositionName() {
        // Fixed at construction by readDisposition; later header changes do not update it.
        return dispositionName;
    }

    /**
     * Get the original Content-Disposition header for this part.
     *
     * @return the <code>Content-Disposition</code> header string. Null if no header.
     */
    public String getDispositionHeader() {
        return dispositionHeader;
    }

    /**
     * Set or change the document handler for this MIME part.
     *
     * @param handler The handler to set.
     */
    public void setHandler(DocumentWrapper handler) {

        // The previous handler is disposed before it is replaced. Passing the current handler
        // again disposes the one that stays set, and passing null disposes and clears it.
        if (this.handler != null) {
            this.handler.reset();
        }
        this.handler = handler;
    }

    /**
     * Get the document handler for this part.
     *
     * @return The current handler.
     */
    public DocumentWrapper getHandler () {
        return handler;
    }


    /**
     * Return the current DOM node cached for this part.
     *
     * @return The DOM representation of this part.
     */
    public Node getDomNode() {
        // Whatever setDomNode last stored, or null if it was never set; byte or header changes do
        // not clear it.
        return domNode;
    }

    /**
     * Set the current DOM node cached for this part.
     * @param node
     */
    public void setDomNode(Node node) {
        this.domNode = node;
    }

    /**
     * Get the source of the content type matched by the last type check.
     *
     * @return The current source.
     */
    public String getCurrentSource() {
        return currentSource;
    }

    /**
     * Set the source of the content type matched by the last type check.
     *
     * @param currentSource The current source.
     */
    private void setCurrentSource(String currentSource) {
        this.currentSource = currentSource;
    }

    /**
     * For diagnostics, get the current content type.
     * @return The content type of the current source, or null if none.
     */
    public String getCurrentContent() {
        // This returns null until a type check has matched, because currentSource is then "".
        switch (currentSource) {
        case "bodypart":
            return bodyContentType;
        case "location":
            return nameContentType;
        case "content":
            return sniffedContentType;
        default:
            // Also reached for any other value, though the private setter in this class only ever
            // stores these three names or "".
            return null;
        }
    }
}

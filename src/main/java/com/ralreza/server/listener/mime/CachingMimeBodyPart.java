/*
 * Wraps a JavaMail body part so its content can be held either as a byte array or as a stream, and
 * can be replaced, encoded, decoded and written back out through the editor interface. When the
 * source is a SharedInputStream, the size is captured up front, and for a LazyInputStream so are
 * the start and end offsets; the stream is then closed, so getSize and the offset getters answer
 * from these cached fields. The loadFrom methods encode incoming data into the given transfer
 * encoding, while loadBytes and decodeContent undo it. Binary, 7bit and 8bit content passes
 * through unchanged. buildPartBytes rebuilds a header block through formatHeader and appends a
 * body.
 */
package com.ralreza.server.listener.mime;

import com.ralreza.server.listener.http.PooledStreamCopier;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.mail.MessagingException;
import javax.mail.internet.HeaderTokenizer;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;
import javax.mail.internet.SharedInputStream;

public class CachingMimeBodyPart extends MimeBodyPart implements MimeBodyPartEditor {
    /**
     * Transfer encodings, in lowercase, whose stored bytes equal the decoded bytes; every check
     * lowercases the encoding before looking it up here.
     */
    private static final Set<String> IDENTITY_ENCODINGS;
    private static final byte[] CRLF;
    public static final String CONTENT_ID = "Content-ID";
    public static final String CONTENT_LOCATION = "Content-Location";
    public static final String CONTENT_TYPE = "Content-Type";
    private static final String CONTENT_DESCRIPTION = "Content-Description";
    private static final String DEFAULT_CONTENT_TYPE = "text/plain; charset=us-ascii";
    private static final Pattern CRLF_PATTERN;
    /**
     * Header names and parameter names whose values formatHeader lowercases; only the keys matter,
     * and every value is an empty string.
     */
    private static final Map<String, String> LOWERCASE_PARAMS;
    /**
     * One copier shared by every instance for stream copies and full reads.
     */
    private static PooledStreamCopier COPIER;
    /**
     * Size read from a shared stream before it is closed; getSize returns it while the part holds
     * no byte content and has a shared stream.
     */
    private int cachedSize;
    /**
     * Byte range of the part within its LazyInputStream source; both stay 0 for other sources.
     */
    private long rangeEnd;
    private long rangeOffset;
    /**
     * Content length in bytes, or -1 while unknown; getLength fills it in lazily.
     */
    private long length = -1L;

    public CachingMimeBodyPart() {
    }

    public CachingMimeBodyPart(final InternetHeaders headers, final byte[] content) throws MessagingException {
        super(headers, content);
    }

    public CachingMimeBodyPart(final InputStream is) throws MessagingException {
        super(is);
        // For a shared stream the superclass keeps a substream rather than reading the bytes, so
        // the size and range are taken now and the substream is closed; later reads go through
        // getContentStream, which asks the superclass for a new substream.
        if (is instanceof SharedInputStream) {
            // A shared stream must yield a content substream, otherwise the part would have
            // nothing to read later.
            if (super.contentStream == null) {
                throw new MessagingException(ResourceBundleWrapper.LOGGING.getString("FSMBP_STREAM_ERROR"));
            }
            this.cachedSize = super.getSize();
            if (is instanceof LazyInputStream) {
                final LazyInputStream lis = (LazyInputStream)is;
                this.rangeOffset = lis.getStartOffset();
                this.rangeEnd = lis.getEndOffset();
                // Example: offsets 100 and 350 give a length of 250.
                this.length = this.rangeEnd - this.rangeOffset;
            }
            try {
                super.contentStream.close();
            }
            catch (IOException ex) {}
        }
    }

    @Override
    public int getSize() throws MessagingException {
        // Shared-stream parts were closed after loading, so their size comes from cachedSize
        // instead of from the stream.
        return (super.content == null && super.contentStream instanceof SharedInputStream) ? this.cachedSize : super.getSize();
    }

    /**
     * Returns the raw content when the encoding is absent or an identity one, and otherwise the
     * data handler's stream decoded per the transfer encoding; readContentBytes falls back to this
     * when no byte array is held.
     */
    public InputStream getDecodedStream() throws MessagingException, IOException {
        InputStream is;
        String encoding = this.getEncoding();
        if (encoding == null) {
            is = this.getContentStream();
        }
        else {
            encoding = encoding.toLowerCase();
            if (CachingMimeBodyPart.IDENTITY_ENCODINGS.contains(encoding)) {
                is = this.getContentStream();
            }
            else {
                is = this.getInputStream();
            }
        }
        return is;
    }

    @Override
    protected InputStream getContentStream() throws MessagingException {
        // A ByteArrayInputStream content stream is returned as the same object, not as a new
        // stream; any other stream type goes to the superclass.
        InputStream is = super.contentStream;
        if (!(super.contentStream instanceof ByteArrayInputStream)) {
            is = super.getContentStream();
        }
        return is;
    }

    @Override
    public long getStartOffset() {
        return this.rangeOffset;
    }

    @Override
    public long getEndOffset() {
        return this.rangeEnd;
    }

    @Override
    public long getLength() {
        // Computed once from the decoded bytes; if reading fails or yields null, the value stays
        // -1 and the next call tries again.
        if (this.length == -1L) {
            try {
                final byte[] contentBytes = this.loadBytes();
                if (contentBytes != null) {
                    this.length = contentBytes.length;
                }
            }
            catch (Exception ex) {}
        }
        return this.length;
    }

    @Override
    public InputStream openStream() throws MessagingException, IOException {
        return this.getInputStream();
    }

    @Override
    public void loadFromFunnel(final DataFunnel df, final String encoding) throws MessagingException, IOException, DataFunnelExportException {
        this.loadFromStream(df.getStream(), encoding);
    }

    @Override
    public void loadFromStream(final InputStream is, final String encoding) throws MessagingException, IOException {
        // Drops any earlier stream and byte content first, so the part holds only the new data.
        this.releaseStream();
        super.contentStream = is;
        // Reset so that a non-shared stream with an identity encoding reports an unknown length
        // until getLength reads it.
        this.length = -1L;
        try {
            if (encoding != null) {
                final String lcEncoding = encoding.toLowerCase();
                // Example: "Base64" lowercases to "base64", which is not an identity encoding, so
                // the whole stream is encoded into memory here.
                if (!CachingMimeBodyPart.IDENTITY_ENCODINGS.contains(lcEncoding)) {
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    final OutputStream es = MimeUtility.encode(baos, lcEncoding);
                    CachingMimeBodyPart.COPIER.copy(super.contentStream, es);
                    es.close();
                    // Must run before content is set, since releaseStream also nulls content; it
                    // also nulls contentStream, so the finally block below skips its shared-stream
                    // handling.
                    this.releaseStream();
                    super.content = baos.toByteArray();
                    this.length = super.content.length;
                }
            }
        }
        finally {
            // Reached with the stream still installed for null or identity encodings; a shared
            // stream is measured and closed as in the constructor, while any other stream stays
            // open for later reads.
            if (super.contentStream instanceof SharedInputStream) {
                this.cachedSize = super.getSize();
                if (this.length == -1L && super.contentStream instanceof LazyInputStream) {
                    final LazyInputStream lis = (LazyInputStream)super.contentStream;
                    this.rangeOffset = lis.getStartOffset();
                    this.rangeEnd = lis.getEndOffset();
                    this.length = this.rangeEnd - this.rangeOffset;
                }
                try {
                    super.contentStream.close();
                }
                catch (IOException ex) {}
            }
        }
    }

    @Override
    public byte[] loadBytes() throws IOException, MessagingException {
        return this.readContentBytes();
    }

    /**
     * Returns decoded content: the held bytes for identity or absent encodings, otherwise the data
     * handler's decoded stream read fully; the result can be null when neither bytes nor a stream
     * are available.
     */
    public byte[] readContentBytes() throws MessagingException, IOException {
        byte[] bytes = null;
        final String encoding = this.getEncoding();
        if (encoding == null) {
            bytes = super.content;
        }
        else {
            final String lcEncoding = encoding.toLowerCase();
            if (CachingMimeBodyPart.IDENTITY_ENCODINGS.contains(lcEncoding)) {
                bytes = super.content;
            }
            else {
                final InputStream is = this.getInputStream();
                bytes = CachingMimeBodyPart.COPIER.readAllBytes(is);
            }
        }
        // Identity-encoded parts loaded from a stream hold no byte array, so their bytes are read
        // from the raw content stream instead.
        if (bytes == null) {
            final InputStream is = this.getDecodedStream();
            if (is != null) {
                bytes = CachingMimeBodyPart.COPIER.readAllBytes(is);
            }
        }
        return bytes;
    }

    @Override
    public void loadFromBytes(final byte[] bytes, final String encoding) throws MessagingException, IOException {
        // Clears the old stream and content before the new bytes are stored.
        this.releaseStream();
        if (encoding == null) {
            super.content = bytes;
        }
        else {
            final String lcEncoding = encoding.toLowerCase();
            if (CachingMimeBodyPart.IDENTITY_ENCODINGS.contains(lcEncoding)) {
                super.content = bytes;
            }
            else {
                // Encodes the caller's decoded bytes into the part's transfer encoding, so the
                // stored content is in the encoded form that loadBytes decodes.
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                final OutputStream es = MimeUtility.encode(baos, lcEncoding);
                es.write(bytes);
                // Flushes the encoder so its buffered output reaches baos before the array is
                // taken.
                es.flush();
                super.content = baos.toByteArray();
                es.close();
            }
        }
        // length counts the stored, encoded bytes, not the decoded input.
        this.length = super.content.length;
    }

    @Override
    public void releaseStream() {
        // Close failures are ignored; afterwards the part holds neither a stream nor bytes until a
        // load method runs.
        if (super.contentStream != null) {
            try {
                super.contentStream.close();
            }
            catch (IOException ex) {}
            super.contentStream = null;
        }
        super.content = null;
    }

    @Override
    public String getLocation() {
        String loc = null;
        try {
            loc = this.getHeader("Content-Location", (String)null);
        }
        catch (MessagingException ex) {}
        return loc;
    }

    @Override
    public String getId() {
        String cid = null;
        try {
            cid = this.getContentID();
        }
        catch (MessagingException ex) {}
        return cid;
    }

    @Override
    public void setLocation(final String location) throws MessagingException {
        this.setHeader("Content-Location", location);
    }

    @Override
    public long getCachedSize() {
        // -1 when the size cannot be read.
        try {
            return this.getSize();
        }
        catch (MessagingException ex) {
            return -1L;
        }
    }

    @Override
    public byte[] decodeContent(final byte[] bytes, final String id, final String path) throws MessagingException, IOException {
        // Decodes bytes supplied by the caller, not the part's own content, using the part's
        // current transfer encoding.
        final String encoding = this.getEncoding();
        // binary, 7bit and 8bit data is stored unchanged, so only other encodings are decoded.
        if (encoding == null || CachingMimeBodyPart.IDENTITY_ENCODINGS.contains(encoding.toLowerCase())) {
            return bytes;
        }
        return CachingMimeBodyPart.COPIER.readAllBytes(MimeUtility.decode(new ByteArrayInputStream(bytes), encoding.toLowerCase()));
    }

    @Override
    public void setContentType(final String contentType) throws MessagingException {
        this.setHeader("Content-Type", contentType);
    }

    @Override
    public void setTransferEncoding(final String transferEncoding) throws MessagingException {
        this.setHeader("Content-Transfer-Encoding", transferEncoding);
    }

    @Override
    public byte[] buildPartBytes(final byte[] file, final String contentId, final String contentLocation) throws IOException, MessagingException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final String disposition = this.getDisposition();
        String description = null;
        // Only the first Content-Description line is used, and everything after its first colon is
        // kept as the value, leading space included.
        final Enumeration<?> cdheaders = this.getMatchingHeaderLines(new String[] { "Content-Description" });
        if (cdheaders.hasMoreElements()) {
            final String line = cdheaders.nextElement().toString();
            final int c = line.indexOf(":");
            if (c >= 0) {
                description = line.substring(c + 1);
            }
        }
        if (description != null) {
            // CRLF pairs of a folded header are removed so the value stays on one line, e.g.
            // "Content-Description: Q3\r\n report" becomes " Q3 report"; this value is written
            // as-is, not through formatHeader.
            description = CachingMimeBodyPart.CRLF_PATTERN.matcher(description).replaceAll("");
            baos.write(("Content-Description:" + description).getBytes());
            baos.write(CachingMimeBodyPart.CRLF);
        }
        if (disposition != null) {
            // Header order is fixed: description, disposition, ID, location, then type, followed
            // by a blank line and the body.
            final String formatted = this.formatHeader(disposition, "Content-Disposition");
            baos.write(formatted.getBytes());
            baos.write(CachingMimeBodyPart.CRLF);
        }
        final String cid = contentId;
        if (cid != null) {
            // The caller's ID is wrapped in angle brackets; "abc" comes out as "Content-ID:<abc>",
            // since an atom as the first value is copied unchanged.
            final String formatted = this.formatHeader("<" + cid + ">", "Content-ID");
            baos.write(formatted.getBytes());
            baos.write(CachingMimeBodyPart.CRLF);
        }
        if (contentLocation != null) {
            final String formatted = this.formatHeader(contentLocation, "Content-Location");
            baos.write(formatted.getBytes());
            baos.write(CachingMimeBodyPart.CRLF);
        }
        String ctype = this.getContentType();
        if (ctype == null) {
            // A part with no content type is written with the MIME default type.
            ctype = "text/plain; charset=us-ascii";
        }
        final String formatted = this.formatHeader(ctype, "Content-Type");
        baos.write(formatted.getBytes());
        baos.write(CachingMimeBodyPart.CRLF);
        // The second CRLF ends the header block; the body bytes follow directly.
        baos.write(CachingMimeBodyPart.CRLF);
        if (file != null) {
            baos.write(file);
        }
        return baos.toByteArray();
    }

    // Rebuilds a header line: well-known values are lowercased, parameters are sorted by name and quoted.
    private String formatHeader(String header, final String headerName) {
        try {
            final String delim = ";=";
            final StringBuilder sb = new StringBuilder(header.length());
            sb.append(headerName);
            sb.append(":");
            // The delimiter set replaces the usual MIME specials with ';' and '=', so characters
            // such as '/', '<' and '@' stay inside atoms and only these two split the value;
            // comments are skipped.
            final HeaderTokenizer tokenizer = new HeaderTokenizer(header, ";=", true);
            // TreeMap sorts parameters by lowercased name, and a repeated name keeps its last
            // value.
            final Map<String, String> params = new TreeMap<String, String>();
            // Starts as the header name, so the main value is lowercased when the header itself is
            // listed in LOWERCASE_PARAMS.
            String paramName = headerName;
            boolean after_semi = false;
            // True at the start so the first atom or quoted string is treated as the main value.
            boolean after_equals = true;
            boolean first = true;
            HeaderTokenizer.Token token = tokenizer.next();
            // Type -4 is end of input, -1 an atom, -2 a quoted string and -3 a comment; a
            // delimiter's type is its character code, 59 for ';' and 61 for '='.
            for (int type = token.getType(); type != -4; type = token.getType()) {
                String value = token.getValue();
                switch (type) {
                    default:
                    // Each delimiter records which one was seen; any delimiter ends the main
                    // value, so later values go into params.
                    case -3: {
                        after_semi = (type == 59);
                        after_equals = (type == 61);
                        first = false;
                        break;
                    }
                    case -2:
                    case -1: {
                        // A token after ';' is a parameter name; names are lowercased so the
                        // LOWERCASE_PARAMS lookup and the sort use one case.
                        if (after_semi) {
                            paramName = value.toLowerCase();
                            break;
                        }
                        if (after_equals) {
                            if (CachingMimeBodyPart.LOWERCASE_PARAMS.get(paramName) != null) {
                                value = value.toLowerCase();
                            }
                            // Main value: an atom is copied as-is, while a quoted string is
                            // requoted so embedded quotes and backslashes are escaped, with quotes
                            // added when quote returns it bare.
                            if (first) {
                                if (type == -1) {
                                    sb.append(value);
                                    break;
                                }
                                final String quotedHeader = MimeUtility.quote(value, "\"\\");
                                if (quotedHeader.startsWith("\"")) {
                                    sb.append(quotedHeader);
                                    break;
                                }
                                sb.append("\"");
                                sb.append(quotedHeader);
                                sb.append("\"");
                                break;
                            }
                            else {
                                params.put(paramName, value);
                                break;
                            }
                        }
                        else {
                            break;
                        }
                    }
                }
                token = tokenizer.next();
            }
            // Parameters are appended in sorted order with no space after ';', and every value is
            // double-quoted; e.g. "Text/HTML; Charset=UTF-8; name=a.html" for Content-Type becomes
            // Content-Type:text/html;charset="utf-8";name="a.html".
            for (final Map.Entry<String, String> e : params.entrySet()) {
                sb.append(";");
                sb.append(e.getKey().toString());
                sb.append("=");
                header = MimeUtility.quote(e.getValue().toString(), "\"\\");
                if (header.startsWith("\"")) {
                    sb.append(header);
                }
                else {
                    sb.append("\"");
                    sb.append(header);
                    sb.append("\"");
                }
            }
            header = sb.toString();
        }
        catch (ParseException pe) {
            // Only the token loop can throw, and it runs before header is reassigned, so the
            // original value is kept unchanged after the header name.
            header = headerName + ":" + header;
        }
        return header;
    }

    static {
        (IDENTITY_ENCODINGS = new HashSet<String>()).add("binary");
        CachingMimeBodyPart.IDENTITY_ENCODINGS.add("7bit");
        CachingMimeBodyPart.IDENTITY_ENCODINGS.add("8bit");
        // These bytes end every header line written by buildPartBytes.
        CRLF = StringUtils.getUtf8Bytes("\r\n");
        CRLF_PATTERN = Pattern.compile("\r\n");
        (LOWERCASE_PARAMS = new HashMap<String, String>()).put("Content-Disposition", "");
        // Content-Type and Content-Disposition match the header name passed to formatHeader; the
        // other keys match lowercased parameter names.
        CachingMimeBodyPart.LOWERCASE_PARAMS.put("Content-Type", "");
        CachingMimeBodyPart.LOWERCASE_PARAMS.put("charset", "");
        CachingMimeBodyPart.LOWERCASE_PARAMS.put("access-type", "");
        CachingMimeBodyPart.LOWERCASE_PARAMS.put("permission", "");
        CachingMimeBodyPart.LOWERCASE_PARAMS.put("mode", "");
        CachingMimeBodyPart.COPIER = new PooledStreamCopier();
    }
}

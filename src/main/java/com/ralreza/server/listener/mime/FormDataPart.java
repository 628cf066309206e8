/*
 * Treats a multipart request as a MIME message in which one named part, chosen through the
 * configuration string, becomes the body. createPart flags the first part whose
 * Content-Disposition name matches the configured field. Unless that part is XML or JSON,
 * exportBody then reads the part's own headers and hands its stream to a ContentTypeParser
 * delegate. Once the delegate exists, getBody, getSize and writeTo answer through it, and reset
 * drops it. With attribute mapping enabled, each named part is also copied into the process state
 * as a string.
 */
package com.ralreza.server.listener.mime;

import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.http.filter.RequestManagerException;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;

public class FormDataPart extends AbstractMimeMessage {
    private static final String CID_TYPE = "cid";
    /**
     * Trimmed field name from the configuration, or null when none or a blank one was given.
     */
    private String fieldName;
    /**
     * Set by exportBody when the field's content is parsed again; while non-null it supplies the
     * body and the size.
     */
    private AbstractMimeMessage delegate;
    /**
     * Headers read from the start of the body part's own content, kept for writeTo.
     */
    private InternetHeaders headers;
    private boolean mapToAttributes;

    public FormDataPart(String args) {
        super(CID_TYPE);
        this.configure(args);
    }

    @Override
    protected MultipartWrapper createMultipart(final DataSource ds) throws MessagingException {
        return new MimePartDataSource(ds);
    }

    @Override
    protected MimePart createPart(final MimeBodyPartEditor part, final String ctype, final String cid, final String bodyPartName) {
        final MimeBodyPart mbp = (MimeBodyPart)part;
        boolean bodyPartField = false;
        try {
            String[] headers;
            // A part with several Content-Disposition headers matches if any of them names the
            // field.
            for (int length = (headers = mbp.getHeader("Content-Disposition")).length, i = 0; i < length; ++i) {
                final String header = headers[i];
                final ContentDisposition disposition = new ContentDisposition(header);
                final String name = disposition.getParameter("name");
                // Because of the body-null check, only a part created before any body is set can
                // be flagged.
                if (this.hasFieldName() && DeepObjects.deepEquals(this.fieldName, name) && super.getBody() == null) {
                    bodyPartField = true;
                    break;
                }
            }
        }
        catch (MessagingException ex) {}
        return new MimePart(part, ctype, cid, bodyPartField);
    }

    @Override
    protected final void processMultipart(final DataSource ds, final String contentType, final ProcessState state, final DataFunnel funnel) throws MessagingException, IOException, RequestManagerException {
        super.processMultipart(ds, contentType, state, funnel);
        // The funnel is given this unit itself instead of an attachment list.
        funnel.setMimeContent((AttachmentList)null);
        funnel.setMimeUnit(this);
        if (this.mapToAttributes) {
            for (final MimePart part : this.getParts()) {
                try {
                    final String disposition = part.getDispositionName();
                    if (!StringUtils.isEmpty((CharSequence)disposition)) {
                        String value;
                        // Text parts and parts whose encoding is exactly "base64" are stored as
                        // their raw bytes read as UTF-8; any other part is Base64-encoded, so
                        // every attribute value is a string.
                        if (part.isText() || "base64".equals(part.getEncoding())) {
                            value = StringUtils.newStringUtf8(part.getRawBytes());
                        }
                        else {
                            value = Base64Codec.encodeToString(part.getRawBytes());
                        }
                        state.setAttribute(disposition, (Object)value);
                    }
                }
                catch (MessagingException | IOException e) {
                    // Checked errors are wrapped, so one unreadable part aborts the mapping.
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    @Override
    protected void exportBody(final InputStream is, final DataFunnel funnel, final ProcessState state) throws RequestManagerException, ConstraintException, IOException, MessagingException {
        final MimeBodyPartEditor part = super.getBody();
        // XML and JSON bodies, and forms with no field name, keep the default export path.
        if (this.hasFieldName() && !MimePart.isXmlPart(part) && !MimePart.isJsonPart(part)) {
            this.delegate = new ContentTypeParser();
            // The part's content starts with its own header block; these headers give the content
            // type passed to the delegate.
            this.headers = this.readHeaders(part);
            final String contentType = this.headers.getHeader("Content-Type", (String)null);
            final String sessionId = state.getSessionId();
            // A second stream is opened because readHeaders consumed and closed the first.
            final InputStream stream = part.openStream();
            final String contentLocation = part.getLocation();
            final long saveInterval = state.getTimestamp();
            // The state timestamp is set to -1 for the delegate's parse and restored in finally,
            // even when parsing throws.
            state.setTimestamp(-1L);
            try {
                this.delegate.parse(stream, sessionId, contentType, contentLocation, funnel, state);
            }
            finally {
                state.setTimestamp(saveInterval);
            }
        }
        else {
            super.exportBody(is, funnel, state);
        }
    }

    private InternetHeaders readHeaders(final MimeBodyPartEditor part) throws IOException, MessagingException {
        // Reads header lines up to the blank line that ends them; the stream is closed on every
        // path, and a close failure after an earlier error is attached to it as suppressed.
        final InputStream is = part.openStream();
        Throwable t = null;
        try {
            return new InternetHeaders(is);
        }
        catch (Throwable t2) {
            t = t2;
            throw t2;
        }
        finally {
            if (is != null) {
                if (t != null) {
                    try {
                        is.close();
                    }
                    catch (Throwable exception) {
                        t.addSuppressed(exception);
                    }
                }
                else {
                    is.close();
                }
            }
        }
    }

    @Override
    public final void reset() {
        super.reset();
        this.fieldName = null;
        // The delegate is reset before it is dropped, so its own state is cleared too.
        if (this.delegate != null) {
            this.delegate.reset();
            this.delegate = null;
        }
        this.headers = null;
        this.mapToAttributes = false;
    }

    @Override
    public final void configure(final String args) {
        final FormDataArgs a = FormDataArgs.create(args);
        // trimToNull turns a blank parameter into null, which hasFieldName reports as no field.
        this.fieldName = StringUtils.trimToNull(a.getParameter());
        this.mapToAttributes = a.isMapToAttributes();
    }

    @Override
    public final void writeTo(final OutputStream os) throws IOException {
        // Without a delegate the default output is used; with one, the data source writes the body
        // together with the stored headers and the delegate, and nothing is written when no
        // multipart is held.
        if (this.delegate == null) {
            super.writeTo(os);
        }
        else {
            final MimePartDataSource ms = (MimePartDataSource)this.getMultipart();
            if (ms != null) {
                try {
                    ms.writePart(os, (MimeBodyPart)super.getBody(), this.delegate, this.headers);
                }
                catch (MessagingException e) {
                    // MessagingException is wrapped because this method may only throw
                    // IOException.
                    throw new IOException(e);
                }
            }
        }
    }

    @Override
    public final MimeBodyPartEditor getBody() {
        return (this.delegate == null) ? super.getBody() : this.delegate.getBody();
    }

    @Override
    public long getSize() {
        return (this.delegate == null) ? super.getSize() : this.delegate.getSize();
    }

    @Override
    protected void rejectNoSoap() throws RequestManagerException {
        // A missing field name is reported as an empty string in the message.
        final String fname = (this.fieldName == null) ? "" : this.fieldName;
        throw new RequestManagerException(ResourceBundleWrapper.LOGGING.getString("ABS_ATT_NO_SOAP_IN_PARAM", fname));
    }

    @Override
    protected boolean isFirstPartRoot() {
        return false;
    }

    @Override
    public final boolean hasFieldName() {
        return !StringUtils.isEmpty((CharSequence)this.fieldName);
    }
}

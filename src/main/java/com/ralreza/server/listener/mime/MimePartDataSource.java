/*
 * Extends JavaMail's MimeMultipart so that every parsed body part is created as a
 * CachingMimeBodyPart, and offers those parts through the MultipartWrapper operations. The content
 * type, and with it the boundary, can be replaced before writing. writePart writes the whole
 * multipart itself, with one chosen part's content swapped for a header block followed by another
 * message. setContentType, writeTo and writePart are synchronized on this object, so a write sees
 * one content type throughout.
 */
package com.ralreza.server.listener.mime;

import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.ParseException;

/**
 * A MIME multipart message whose body parts are {@link CachingMimeBodyPart}s: parts split from a
 * {@link LazyInputStream} keep only their range of the request.
 */
public class MimePartDataSource extends MimeMultipart implements MultipartWrapper {

    private static final byte[] CRLF = StringUtils.getUtf8Bytes("\r\n");

    /**
     * A new, empty multipart/mixed message.
     */
    public MimePartDataSource() {
        super();
    }

    /**
     * @param source the request to split
     * @throws MessagingException if the content type is not a multipart type
     */
    public MimePartDataSource(DataSource source) throws MessagingException {
        super(source);
    }

    @Override
    protected MimeBodyPart createMimeBodyPart(InputStream is) throws MessagingException {
        // MimeMultipart calls both factory methods while parsing, which is how each parsed part
        // becomes a CachingMimeBodyPart.
        return new CachingMimeBodyPart(is);
    }

    @Override
    protected MimeBodyPart createMimeBodyPart(InternetHeaders headers, byte[] content) throws MessagingException {
        return new CachingMimeBodyPart(headers, content);
    }

    @Override
    public MimeBodyPartEditor getPart(int index) throws MessagingException {
        // The cast succeeds only for body parts that also implement MimeBodyPartEditor.
        return (MimeBodyPartEditor) getBodyPart(index);
    }

    @Override
    public String parseBoundary(String contentType) throws MessagingException {
        if (contentType != null) {
            // The given type is accepted unless both it and this message carry a boundary and the
            // two differ. For example, boundary=a against boundary=b throws, while boundary=a
            // against no boundary passes. The type is returned unchanged, not reduced to its
            // boundary.
            String boundary = new ContentType(contentType).getParameter("boundary");
            String expected = new ContentType(getContentType()).getParameter("boundary");
            if (boundary != null && expected != null && !boundary.equals(expected)) {
                throw new ParseException(ResourceBundleWrapper.LOGGING.getString("ABS_ATT_CANNOT_PARSE_MIME"));
            }
        }
        return contentType;
    }

    @Override
    public void addBody(MimeBodyPartEditor part) throws MessagingException {
        // The cast requires the editor to also be a JavaMail BodyPart.
        addBodyPart((BodyPart) part);
    }

    @Override
    public void removeBodyAt(int index) throws MessagingException {
        removeBodyPart(index);
    }

    /**
     * @param contentType the content type the message is written with, e.g. with a new boundary
     */
    public synchronized void setContentType(String contentType) {
        // Replaces MimeMultipart's protected contentType field, which both writeTo and writePart
        // read for the boundary; the list of parts is left as it is.
        this.contentType = contentType;
    }

    @Override
    public synchronized void writeTo(OutputStream output) throws IOException {
        try {
            super.writeTo(output);
        } catch (MessagingException e) {
            // The MessagingException is wrapped, so writers of this message only see IOException.
            throw new IOException(e);
        }
    }

    /**
     * Writes the message with the content of one part replaced: the part keeps its own headers, and
     * its content becomes the given header block followed by the content of another message.
     *
     * @param output the stream to write to
     * @param field the part whose content is replaced
     * @param content the message written as the content of the part
     * @param headers the header block written before that message
     * @throws IOException if the message cannot be written
     * @throws MessagingException if the parts cannot be read
     */
    public synchronized void writePart(OutputStream output, MimeBodyPart field, AbstractMimeMessage content,
                                       InternetHeaders headers) throws IOException, MessagingException {
        // The boundary is taken from the current content type, so the parts are framed with
        // whatever setContentType last set.
        byte[] delimiter = StringUtils.getUtf8Bytes("--" + new ContentType(getContentType()).getParameter("boundary"));
        int count = getCount();
        for (int i = 0; i < count; i++) {
            output.write(delimiter);
            output.write(CRLF);
            BodyPart part = getBodyPart(i);
            // This is an identity comparison: only the very object passed as field has its content
            // replaced.
            if (part == field) {
                // Each call ends its block with an empty line, so the part's own headers are
                // followed by a blank line, then the given headers by another, and then the
                // message.
                writeHeaderLines(output, field.getAllHeaderLines());
                writeHeaderLines(output, headers.getAllHeaderLines());
                content.writeTo(output);
            } else {
                part.writeTo(output);
            }
            // Ends the part before the next delimiter, so every delimiter starts on its own line.
            output.write(CRLF);
        }
        // The closing delimiter is the boundary line followed by "--".
        output.write(delimiter);
        output.write(StringUtils.getUtf8Bytes("--"));
        output.write(CRLF);
        output.flush();
    }

    private static void writeHeaderLines(OutputStream output, Enumeration<String> lines) throws IOException {
        while (lines.hasMoreElements()) {
            output.write(StringUtils.getUtf8Bytes(lines.nextElement()));
            output.write(CRLF);
        }
        // The empty line that closes a header block.
        output.write(CRLF);
    }
}

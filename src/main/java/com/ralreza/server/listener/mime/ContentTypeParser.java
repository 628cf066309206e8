/*
 * Parses multipart/related messages for the shared parsing in AbstractMimeMessage, which it
 * configures through the cid scheme, createMultipart, createPart and isSoapRequired. The start
 * parameter of the content type and each part's Content-ID both lose their angle brackets before
 * they are compared. A part is flagged root only when its stripped id equals the start id.
 * setContentType is only meaningful after the multipart has been created, since it acts on the
 * current multipart.
 */
package com.ralreza.server.listener.mime;


import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

/**
 * Reads a multipart/related message (SOAP with attachments, MTOM): the part named by the start
 * parameter of the content type, else the first part, is the root part that holds the document.
 * The document refers to the other parts by cid: URIs.
 */
public class ContentTypeParser extends AbstractMimeMessage {

    private static final String CID_SCHEME = "cid";

    public ContentTypeParser() {
        super(CID_SCHEME);
    }

    /**
     * @param contentType a content type, or null
     * @return the start parameter of the content type without angle brackets, or null
     */
    public static String extractStart(String contentType) {
        String result = null;
        if (contentType != null) {
            try {
                // getParameter gives null when there is no start parameter; for example, a type of
                // multipart/related; start="<root@x>" yields root@x.
                result = stripBrackets(new ContentType(contentType).getParameter("start"));
            } catch (ParseException e) {
                // no start id in a content type that cannot be parsed
            }
        }
        return result;
    }

    private static String stripBrackets(String id) {
        String result = id;
        // Only a value of at least two characters that is wrapped in both brackets is changed: <a>
        // becomes a, while a, < and <a stay as they are.
        if (result != null && result.length() > 1 && result.startsWith("<") && result.endsWith(">")) {
            result = result.substring(1, result.length() - 1);
        }
        return result;
    }

    @Override
    protected MultipartWrapper createMultipart(DataSource source) throws MessagingException {
        return new MimePartDataSource(source);
    }

    /**
     * Parts are looked up by their Content-ID without angle brackets, as cid: URIs name them.
     */
    @Override
    protected MimePart createPart(MimeBodyPartEditor part, String id, String location, String startId) {
        String partId = stripBrackets(id);
        // The comparison is exact and case-sensitive; with a null start id no part is flagged root
        // here.
        boolean root = startId != null && startId.equals(partId);
        return new MimePart(part, partId, location, root);
    }

    /**
     * The root part of a multipart/related message holds the SOAP document.
     */
    @Override
    protected boolean isSoapRequired() {
        return true;
    }

    /**
     * A multipart/related message takes no settings.
     */
    @Override
    public void configure(String args) {
        // nothing to configure
    }

    /**
     * @param contentType the content type the message is written with, e.g. with a new boundary
     */
    public void setContentType(String contentType) {
        MultipartWrapper multipart = getMultipart();
        // Any other multipart, or none at all, leaves the call without effect and without an
        // error.
        if (multipart instanceof MimePartDataSource) {
            ((MimePartDataSource) multipart).setContentType(contentType);
        }
    }
}

/*
 * Specifies how MIME and DIME body parts are read and rewritten: headers through name-based
 * accessors, content as decoded or raw streams and bytes, and replacement content from bytes,
 * streams or funnels with an optional transfer encoding. The start and end offsets tie a part to
 * its byte range in the request, so content can be read lazily. The two default methods are built
 * only on getContentType and getRawInputStream, so implementations that supply those get boundary
 * parsing and raw byte loading. releaseStream drops the held content, so content reads after it
 * depend on the implementation.
 */
package com.ralreza.server.listener.mime;

import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;

/**
 * A body part of a MIME or DIME message whose headers and content can be read and replaced. The
 * content can stay in the request buffer, as the byte range of the part, until it is read.
 */
public interface MimeBodyPartEditor {

    /**
     * @return the Content-ID of the part, or null
     */
    String getId();

    /**
     * @return the Content-Location of the part, or null
     */
    String getLocation();

    /**
     * @param location the new Content-Location of the part
     * @throws MessagingException if the header cannot be set
     */
    void setLocation(String location) throws MessagingException;

    /**
     * @return the Content-Type of the part, or null
     * @throws MessagingException if the header cannot be read
     */
    String getContentType() throws MessagingException;

    /**
     * @param contentType the new Content-Type of the part
     * @throws MessagingException if the header cannot be set
     */
    void setContentType(String contentType) throws MessagingException;

    /**
     * @return the Content-Transfer-Encoding of the part, or null
     * @throws MessagingException if the header cannot be read
     */
    String getEncoding() throws MessagingException;

    /**
     * @param encoding the new Content-Transfer-Encoding of the part
     * @throws MessagingException if the header cannot be set
     */
    void setTransferEncoding(String encoding) throws MessagingException;

    /**
     * @return the boundary parameter of the part's content type, or null
     * @throws MessagingException if the content type cannot be parsed
     */
    default String getBoundary() throws MessagingException {
        // Works on whatever getContentType returns, so a part without a Content-Type has no
        // boundary.
        String contentType = getContentType();
        // Example: multipart/related; boundary=abc gives abc, and text/xml gives null.
        // ParseException is a MessagingException, so a malformed content type propagates to the
        // caller instead of yielding null.
        return (contentType == null) ? null : new ContentType(contentType).getParameter("boundary");
    }

    /**
     * @param name a header name
     * @return the values of the header, or null if it is not set
     * @throws MessagingException if the headers cannot be read
     */
    String[] getHeader(String name) throws MessagingException;

    /**
     * @param name a header name
     * @param value the value that replaces all values of the header
     * @throws MessagingException if the header cannot be set
     */
    void setHeader(String name, String value) throws MessagingException;

    /**
     * @param name the header to remove
     * @throws MessagingException if the header cannot be removed
     */
    void removeHeader(String name) throws MessagingException;

    /**
     * @return all headers of the part
     * @throws MessagingException if the headers cannot be read
     */
    Enumeration<Header> getAllHeaders() throws MessagingException;

    /**
     * @return the offset in the request where the part starts
     */
    long getStartOffset();

    /**
     * @return the offset in the request where the part ends
     */
    long getEndOffset();

    /**
     * @return the length of the content, or -1 if unknown
     */
    long getLength();

    /**
     * @return the size of the content as held, in bytes, or -1 if unknown
     */
    long getCachedSize();

    /**
     * @return a new stream over the content, transfer encoding removed
     * @throws MessagingException if the part cannot be read
     * @throws IOException if the content cannot be read
     */
    InputStream openStream() throws MessagingException, IOException;

    /**
     * @return a new stream over the content as held, transfer encoding kept
     * @throws MessagingException if the part cannot be read
     * @throws IOException if the content cannot be read
     */
    InputStream getRawInputStream() throws MessagingException, IOException;

    /**
     * @return the content as held, transfer encoding kept
     * @throws MessagingException if the part cannot be read
     * @throws IOException if the content cannot be read
     */
    default byte[] getRawBytes() throws MessagingException, IOException {
        // Each call opens a new raw stream, and try-with-resources closes it even when reading
        // fails, so repeated calls do not leak streams.
        try (InputStream in = getRawInputStream()) {
            // Reads the whole raw part into one array, transfer encoding still applied. The full
            // content is held in memory, and a part too large for an array ends in an
            // OutOfMemoryError.
            return in.readAllBytes();
        }
    }

    /**
     * @return the content, transfer encoding removed
     * @throws MessagingException if the part cannot be read
     * @throws IOException if the content cannot be read
     */
    byte[] loadBytes() throws MessagingException, IOException;

    /**
     * Removes the part's transfer encoding from bytes.
     *
     * @param bytes the bytes, in the part's transfer encoding
     * @param id the id of the part
     * @param path the location of the part
     * @return the decoded bytes
     * @throws MessagingException if the encoding is unknown
     * @throws IOException if the bytes cannot be decoded
     */
    byte[] decodeContent(byte[] bytes, String id, String path) throws MessagingException, IOException;

    /**
     * Replaces the content.
     *
     * @param bytes the new content, without transfer encoding
     * @param encoding the transfer encoding to hold it in, or null
     * @throws MessagingException if the part cannot be changed
     * @throws IOException if the content cannot be encoded
     */
    void loadFromBytes(byte[] bytes, String encoding) throws MessagingException, IOException;

    /**
     * Replaces the content.
     *
     * @param input the new content, without transfer encoding
     * @param encoding the transfer encoding to hold it in, or null
     * @throws MessagingException if the part cannot be changed
     * @throws IOException if the content cannot be read
     */
    void loadFromStream(InputStream input, String encoding) throws MessagingException, IOException;

    /**
     * Replaces the content with the data of a funnel.
     *
     * @param funnel the funnel
     * @param encoding the transfer encoding to hold it in, or null
     * @throws MessagingException if the part cannot be changed
     * @throws IOException if the content cannot be read
     * @throws DataFunnelExportException if the funnel cannot be read
     */
    void loadFromFunnel(DataFunnel funnel, String encoding)
        throws MessagingException, IOException, DataFunnelExportException;

    /**
     * Closes the stream the content is read from and drops the content.
     */
    void releaseStream();

    /**
     * Writes the part with its descriptive headers.
     *
     * @param content the content, or null for the headers only
     * @param contentId the Content-ID to write, or null
     * @param contentLocation the Content-Location to write, or null
     * @return the headers, a blank line and the content
     * @throws IOException if the part cannot be written
     * @throws MessagingException if the headers cannot be read
     */
    byte[] buildPartBytes(byte[] content, String contentId, String contentLocation)
        throws IOException, MessagingException;
}

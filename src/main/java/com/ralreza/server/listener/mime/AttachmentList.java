package com.ralreza.server.listener.mime;

import com.ralreza.server.listener.http.filter.RequestManagerException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * The parts of a multipart message: the root part that holds the document, and the attachments.
 */
public interface AttachmentList {

    /**
     * @return the URI scheme by which the document refers to the parts, e.g. cid
     */
    String getBaseUri();

    /**
     * @return the attachments, without the root part
     */
    List<MimePart> getParts();

    /**
     * @return the number of attachments
     */
    int size();

    /**
     * @param id a Content-ID, without angle brackets
     * @return the attachment with the id, or null
     */
    MimePart getPart(String id);

    /**
     * @param location a Content-Location
     * @return the attachment with the location, or null
     */
    MimePart getPartByLocation(String location);

    /**
     * @return the root part, or null
     */
    MimeBodyPartEditor getBody();

    /**
     * Adds an attachment.
     *
     * @param part the attachment
     * @throws RequestManagerException if its id or location is taken
     */
    void addPart(MimePart part) throws RequestManagerException;

    /**
     * Adds a body part as an attachment.
     *
     * @param part the body part
     * @throws RequestManagerException if it cannot be added
     */
    void addBody(MimeBodyPartEditor part) throws RequestManagerException;

    /**
     * @param part the attachment to remove
     */
    void removePart(MimePart part);

    /**
     * @return the file the message is kept in, or null if it is held in memory
     */
    File getTempFile();

    /**
     * @return the size of the root part, in bytes
     */
    long getSize();

    /**
     * @return the number of bytes read for the message
     */
    long getBufferSize();

    /**
     * @return the size of the whole message as written, or -1 if it cannot be written
     */
    long getTotalSize();

    /**
     * Writes the whole message.
     *
     * @param output the stream to write to
     * @throws IOException if it cannot be written
     */
    void writeTo(OutputStream output) throws IOException;
}

package com.ralreza.server.listener.mime;

import java.io.IOException;
import java.io.OutputStream;

import javax.mail.MessagingException;

/**
 * The body parts of a multipart message as they were split on its boundary.
 */
public interface MultipartWrapper {

    /**
     * @return the number of body parts
     * @throws MessagingException if the message cannot be split
     */
    int getCount() throws MessagingException;

    /**
     * @param index the index of a body part
     * @return the body part
     * @throws MessagingException if the message cannot be split
     * @throws IOException if the part cannot be read
     */
    MimeBodyPartEditor getPart(int index) throws MessagingException, IOException;

    /**
     * Checks a content type against the message: a boundary it names must be the one the body
     * parts are split on.
     *
     * @param contentType a content type, or null
     * @return the content type, whose other parameters (e.g. start) the caller reads
     * @throws MessagingException if the content type cannot be parsed or names another boundary
     */
    String parseBoundary(String contentType) throws MessagingException;

    /**
     * @param part a body part to add at the end
     * @throws MessagingException if it cannot be added
     */
    void addBody(MimeBodyPartEditor part) throws MessagingException;

    /**
     * @param index the index of the body part to remove
     * @throws MessagingException if it cannot be removed
     */
    void removeBodyAt(int index) throws MessagingException;

    /**
     * Writes the message with its boundaries.
     *
     * @param output the stream to write to
     * @throws IOException if it cannot be written
     */
    void writeTo(OutputStream output) throws IOException;
}

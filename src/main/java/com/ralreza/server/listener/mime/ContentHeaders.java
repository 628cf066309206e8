/*
 * Adapts a request body and its Content-Type and Content-Location to a JavaMail DataSource, from
 * which a multipart message is parsed. It is a read-only holder: the name is the location, and
 * writing is refused.
 */
package com.ralreza.server.listener.mime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * A read message body with the content headers of the request, as the source a multipart
 * message is split from.
 */
public class ContentHeaders implements DataSource {

    private final String contentType;
    private final String location;
    private final InputStream input;

    /**
     * @param contentType the Content-Type of the request
     * @param location the Content-Location of the request, or null
     * @param input the body
     */
    public ContentHeaders(String contentType, String location, InputStream input) {
        this.contentType = contentType;
        this.location = location;
        this.input = input;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public InputStream getInputStream() {
        // Returns the same stream on every call, not a new one, so a second reader only gets what
        // the first left unread.
        return input;
    }

    /**
     * @return the Content-Location of the request, or null
     */
    @Override
    public String getName() {
        return location;
    }

    /**
     * A read body is not written to.
     */
    @Override
    public OutputStream getOutputStream() throws IOException {
        // The exception message is the class name, so a failed write shows which source refused
        // it.
        throw new IOException(getClass().getName());
    }
}

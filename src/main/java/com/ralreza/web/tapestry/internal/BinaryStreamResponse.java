/*
 * Wraps an already open stream as a Tapestry stream response. Tapestry reads the content type and
 * stream from it, and prepareResponse adds an attachment header so the browser downloads rather
 * than displays the content.
 */
package com.ralreza.web.tapestry.internal;

import java.io.IOException;
import java.io.InputStream;

import org.apache.tapestry5.StreamResponse;
import org.apache.tapestry5.services.Response;

/**
 * Sends a stream to the browser as a download under the given file name.
 */
public class BinaryStreamResponse implements StreamResponse {

    private final InputStream _stream;
    private final String _contentType;
    private final String _fileName;

    public BinaryStreamResponse(InputStream stream, String contentType, String fileName) {
        _stream = stream;
        _contentType = contentType;
        _fileName = fileName;
    }

    @Override
    public String getContentType() {
        return _contentType;
    }

    @Override
    public InputStream getStream() throws IOException {
        return _stream;
    }

    @Override
    public void prepareResponse(Response response) {
        // Double quotes are stripped so the name cannot close the quoted parameter early: a"b.txt
        // is sent as ab.txt. The file name must not be null here.
        response.setHeader("Content-Disposition", "attachment; filename=\"" + _fileName.replace("\"", "") + "\"");
    }
}

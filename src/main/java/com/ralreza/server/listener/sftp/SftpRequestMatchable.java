/*
 * Presents an SFTP transfer to the HTTP-oriented request filters as a message. The method header
 * always resolves to POST, Content-Type is looked up from the file name, and the payload is the
 * data stream itself. Any other header resolves to null.
 */
package com.ralreza.server.listener.sftp;

import com.ralreza.server.listener.http.AbstractHttpMessage;
import com.ralreza.server.listener.http.filter.MatchableType;
import com.ralreza.util.ContentTypeUtils;
import com.ralreza.util.StringUtils;

import java.io.InputStream;

public class SftpRequestMatchable extends AbstractHttpMessage {

    private final InputStream stream;
    private final String fileName;

    public SftpRequestMatchable(final InputStream stream, final String fileName) {
        this.stream = stream;
        this.fileName = fileName;
    }

    @Override
    public final String resolveValue(String headerName) {
        String result = null;
        if ("method".equalsIgnoreCase(headerName)) {
            result = "POST";
        } else if ("Content-Type".equalsIgnoreCase(headerName)) {
            // A null or empty file name leaves Content-Type null, so no MIME lookup is attempted.
            if (!StringUtils.isEmpty(fileName)) {
                result = ContentTypeUtils.MIME_TYPE_MAP.getContentType(fileName);
            }
        }

        return result;
    }

    @Override
    public final MatchableType getMatchableType() {
        return MatchableType.SFTP_REQUEST;
    }

    @Override
    public final Object getPayload() {
        return stream;
    }

    @Override
    public boolean isActive() {
        return false;
    }
}

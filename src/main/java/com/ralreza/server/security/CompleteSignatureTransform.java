/*
 * Builds the octets signed by the SwA complete-signature transform: selected MIME headers of the
 * attachment, a blank line, then the resolved content. The part is taken from
 * AttachmentResourceResolver's thread-local rather than from the input. The resolver must
 * therefore have resolved this attachment on the current thread before the transform runs.
 */
package com.ralreza.server.security;

import com.ralreza.server.listener.mime.MimePart;
import com.ralreza.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.mail.MessagingException;

import org.apache.xml.security.c14n.CanonicalizationException;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.transforms.Transform;
import org.apache.xml.security.transforms.TransformSpi;
import org.apache.xml.security.transforms.TransformationException;

/**
 * The SwA Attachment-Complete-Signature-Transform: the signed octets are the canonical MIME
 * headers of the attachment (Content-Description, Content-Disposition, Content-ID,
 * Content-Location and Content-Type, in that order), an empty line, and its content.
 */
public final class CompleteSignatureTransform extends TransformSpi {

    static final String URI =
            "http://docs.oasis-open.org/wss/oasis-wss-SwAProfile-1.1#Attachment-Complete-Signature-Transform";

    /**
     * Fixed output order of the headers; a header the part lacks is skipped rather than written
     * empty.
     */
    private static final String[] HEADERS = {
        "Content-Description", "Content-Disposition", "Content-ID", "Content-Location", "Content-Type"
    };

    @Override
    protected String engineGetURI() {
        return URI;
    }

    @Override
    protected XMLSignatureInput enginePerformTransform(final XMLSignatureInput input, final OutputStream os,
                                                       final Transform transform)
            throws IOException, CanonicalizationException, TransformationException {
        final MimePart part = AttachmentResourceResolver.currentPart();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (part != null) {
            try {
                for (final String name : HEADERS) {
                    final String[] values = part.getHeaders(name);
                    if (values != null && values.length > 0) {
                        // Only the first value is used, trimmed, under the name as spelled here. A
                        // part with Content-ID "<a>" and Content-Type "text/plain" gives output
                        // starting "Content-ID: <a>\r\nContent-Type: text/plain\r\n\r\n".
                        out.write(StringUtils.getUtf8Bytes(name + ": " + values[0].trim() + "\r\n"));
                    }
                }
            } catch (MessagingException e) {
                throw new TransformationException("empty", e);
            }
        }
        // The blank line is always written, so with no current part the result is just CRLF
        // followed by the content.
        out.write(StringUtils.getUtf8Bytes("\r\n"));
        out.write(input.getBytes());
        final byte[] result = out.toByteArray();
        if (os != null) {
            os.write(result);
        }
        return new XMLSignatureInput(result);
    }
}

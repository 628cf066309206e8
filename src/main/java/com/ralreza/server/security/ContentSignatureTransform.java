/*
 * Implements the SwA content-signature transform as an identity step. The resolved attachment
 * bytes are signed as they are, written to the output stream when one is given and returned as a
 * new input, with no headers added.
 */
package com.ralreza.server.security;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.xml.security.c14n.CanonicalizationException;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.transforms.Transform;
import org.apache.xml.security.transforms.TransformSpi;

/**
 * The SwA Attachment-Content-Signature-Transform: the signed octets are the content of the
 * attachment, as resolved.
 */
public final class ContentSignatureTransform extends TransformSpi {

    static final String URI =
            "http://docs.oasis-open.org/wss/oasis-wss-SwAProfile-1.1#Attachment-Content-Signature-Transform";

    @Override
    protected String engineGetURI() {
        return URI;
    }

    @Override
    protected XMLSignatureInput enginePerformTransform(final XMLSignatureInput input, final OutputStream os,
                                                       final Transform transform)
            throws IOException, CanonicalizationException {
        // Unlike the complete-signature transform, no thread-local part is read, so the result
        // depends only on the input.
        final byte[] content = input.getBytes();
        if (os != null) {
            os.write(content);
        }
        return new XMLSignatureInput(content);
    }
}

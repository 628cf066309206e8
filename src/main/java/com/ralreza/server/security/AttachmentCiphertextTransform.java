/*
 * Implements an XML Security transform that passes the resolved attachment bytes through
 * unchanged. It writes them to the output stream when one is given and returns them as a new
 * input, under the SwA ciphertext transform URI that engineGetURI reports.
 */
package com.ralreza.server.security;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.xml.security.c14n.CanonicalizationException;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.transforms.Transform;
import org.apache.xml.security.transforms.TransformSpi;

/**
 * The SwA Attachment-Ciphertext-Transform of an encrypted attachment: the cipher data is the
 * content of the attachment, as resolved.
 */
public final class AttachmentCiphertextTransform extends TransformSpi {

    static final String URI =
            "http://docs.oasis-open.org/wss/oasis-wss-SwAProfile-1.1#Attachment-Ciphertext-Transform";

    @Override
    protected String engineGetURI() {
        return URI;
    }

    @Override
    protected XMLSignatureInput enginePerformTransform(final XMLSignatureInput input, final OutputStream os,
                                                       final Transform transform)
            throws IOException, CanonicalizationException {
        // When the reference was resolved by AttachmentResourceResolver, these are the
        // attachment's raw bytes; nothing is decoded or canonicalized here.
        final byte[] cipherData = input.getBytes();
        if (os != null) {
            os.write(cipherData);
        }
        return new XMLSignatureInput(cipherData);
    }
}

/*
 * Implements the STR-Transform on a SecurityTokenReference element. It follows the first Reference
 * descendant in the same namespace to the token that reference names by id; otherwise it keeps the
 * reference element itself. It returns the exclusive canonical form, without comments. The id
 * lookup uses Document.getElementById, so it finds the token only when the token's id attribute is
 * registered, as SignatureResourceResolver.registerIdAttribute does.
 */
package com.ralreza.server.security;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.xml.security.c14n.CanonicalizationException;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.c14n.InvalidCanonicalizerException;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.transforms.Transform;
import org.apache.xml.security.transforms.TransformSpi;
import org.apache.xml.security.transforms.TransformationException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The WS-Security STR-Transform: a SecurityTokenReference is replaced by the token it refers to
 * (through its Reference URI), which is then canonicalized with exclusive canonicalization.
 */
public final class StrTransform extends TransformSpi {

    static final String URI =
            "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#STR-Transform";

    @Override
    protected String engineGetURI() {
        return URI;
    }

    @Override
    protected XMLSignatureInput enginePerformTransform(final XMLSignatureInput input, final OutputStream os,
                                                       final Transform transform)
            throws IOException, CanonicalizationException, InvalidCanonicalizerException, TransformationException {
        final Node node = input.getSubNode();
        // Only an element subnode can be followed; octet input or a non-element node fails the
        // transform.
        if (!(node instanceof Element)) {
            throw new TransformationException("empty", new Object[] {"SecurityTokenReference"});
        }
        final Element reference = (Element) node;
        Element token = reference;
        final NodeList references = reference.getElementsByTagNameNS(reference.getNamespaceURI(), "Reference");
        if (references.getLength() > 0) {
            // DOM returns an empty string for a missing attribute, so an absent URI fails the "#"
            // test and the reference element itself is canonicalized.
            final String uri = ((Element) references.item(0)).getAttributeNS(null, "URI");
            if (uri.startsWith("#")) {
                // The "#" is dropped before the lookup, so "#tok1" looks up the id "tok1".
                final Element referenced = reference.getOwnerDocument().getElementById(uri.substring(1));
                if (referenced == null) {
                    throw new TransformationException("empty", new Object[] {uri});
                }
                token = referenced;
            }
        }
        final byte[] canonical = Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS)
                .canonicalizeSubtree(token);
        if (os != null) {
            os.write(canonical);
            // When a stream is given, the bytes are written there and the returned input carries
            // no bytes, only the stream, so the caller must use that stream.
            final XMLSignatureInput output = new XMLSignatureInput((byte[]) null);
            output.setOutputStream(os);
            return output;
        }
        return new XMLSignatureInput(canonical);
    }
}

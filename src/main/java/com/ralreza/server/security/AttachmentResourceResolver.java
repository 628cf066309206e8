/*
 * Lets XML Security resolve "cid:" references against the message's attachment list.
 * engineCanResolveURI claims any URI with that prefix, and engineResolveURI percent-decodes the
 * id, looks the part up with and without angle brackets, and returns its raw bytes with the part's
 * content type. Each resolved part is flagged, kept in the part field and stored in a thread-local
 * that CompleteSignatureTransform reads. The resolution must therefore run before that transform,
 * on the same thread.
 */
package com.ralreza.server.security;

import com.ralreza.server.listener.mime.AttachmentList;
import com.ralreza.server.listener.mime.MimePart;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverContext;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;

/**
 * Resolves "cid:" references of a signature or encryption to the content of the MIME attachment
 * with that Content-ID (SOAP Messages with Attachments).
 */
final class AttachmentResourceResolver extends ResourceResolverSpi {

    private static final String CID_PREFIX = "cid:";

    /** The attachment resolved last on this thread, for the SwA transforms. */
    private static final ThreadLocal<MimePart> CURRENT = new ThreadLocal<>();

    private final AttachmentList attachments;

    private final boolean lenient;

    /**
     * Written on every successful resolution, so with several references it holds only the last
     * one resolved.
     */
    private MimePart part;

    /**
     * @param attachments the attachments of the message
     * @param lenient whether a reference to a missing attachment resolves to nothing instead of
     *     failing
     */
    AttachmentResourceResolver(final AttachmentList attachments, final boolean lenient) {
        this.attachments = attachments;
        this.lenient = lenient;
    }

    boolean isLenient() {
        return lenient;
    }

    /**
     * @return the attachment resolved last; null before any was resolved
     */
    MimePart getPart() {
        return part;
    }

    /**
     * @return the attachment resolved last on the current thread
     */
    static MimePart currentPart() {
        return CURRENT.get();
    }

    @Override
    public boolean engineCanResolveURI(final ResourceResolverContext context) {
        return context.uriToResolve != null && context.uriToResolve.startsWith(CID_PREFIX);
    }

    @Override
    public XMLSignatureInput engineResolveURI(final ResourceResolverContext context) throws ResourceResolverException {
        final String uri = context.uriToResolve;
        // Strips the prefix only; engineCanResolveURI has already ensured that the URI starts with
        // it.
        String id = uri.substring(CID_PREFIX.length());
        try {
            // URLDecoder turns '+' into a space, so '+' is escaped first to stay a literal plus;
            // for example "a+b%40c" decodes to "a+b@c". A malformed escape leaves the id as
            // written.
            id = URLDecoder.decode(id.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // the id is used as written
        }
        MimePart found = attachments.getPart(id);
        if (found == null) {
            // Content-ID headers are often written in angle brackets while cid URIs leave them
            // out, so the bracketed form is tried second.
            found = attachments.getPart("<" + id + ">");
        }
        if (found == null) {
            if (lenient) {
                // In lenient mode a missing attachment yields zero bytes and leaves part, the flag
                // and CURRENT as they were.
                return new XMLSignatureInput(new byte[0]);
            }
            throw new ResourceResolverException("generic.EmptyMessage", new Object[] {"No attachment " + uri},
                    context.attr, context.baseUri);
        }
        part = found;
        // marks the attachment as referenced by the signature, which SecurityChecker requires of every part
        // when attachments must be signed (it clears the marks before it verifies)
        found.setFlagged(true);
        // Set before the input is returned, so that a complete-signature transform run next on
        // this thread reads this part's headers.
        CURRENT.set(found);
        try {
            final XMLSignatureInput input = new XMLSignatureInput(found.getRawBytes());
            input.setSourceURI(uri);
            input.setMIMEType(found.getContentType());
            return input;
        } catch (Exception e) {
            throw new ResourceResolverException("generic.EmptyMessage", new Object[] {e.getMessage()}, e,
                    context.attr, context.baseUri);
        }
    }
}

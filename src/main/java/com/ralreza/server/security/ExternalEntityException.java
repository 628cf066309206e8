/*
 * Reports a refused external reference through XML Security's resolver exception. The reference
 * attribute's value is passed as the single argument of the external-reference message key, and a
 * null attribute gives a null argument.
 */
package com.ralreza.server.security;

import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.w3c.dom.Attr;

/**
 * Thrown when a signature or encryption reference points at an external entity (over HTTP or on
 * the local file system), which is never fetched.
 */
public class ExternalEntityException extends ResourceResolverException {

    private static final long serialVersionUID = 1L;

    /**
     * @param uri the URI attribute of the refused reference
     * @param baseURI the base URI the reference was resolved against
     */
    public ExternalEntityException(Attr uri, String baseURI) {
        super("signature.Verification.externalReference", new Object[] {uri == null ? null : uri.getValue()}, uri, baseURI);
    }
}

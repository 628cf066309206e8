package com.ralreza.server.listener.mime;

/**
 * Tells whether a content type is of a kind, e.g. XML or text.
 */
public interface ContentTypeMatcher
{
    /**
     * @param contentType a content type, possibly with parameters
     * @return whether it is of the kind
     */
    boolean matches(String contentType);
}

package com.ralreza.server.listener;

/**
 * Builds the key under which a request's context path, operation and namespace are recorded.
 */
public interface UriFormatter
{
    /**
     * @param contextPath the context path of the request
     * @param operation the operation name, with "Response" added outside the request phase
     * @param namespace the namespace of the operation, empty when it has none
     * @return the key
     */
    String format(String contextPath, String operation, String namespace);
}

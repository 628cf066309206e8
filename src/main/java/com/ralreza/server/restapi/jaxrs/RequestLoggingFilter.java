/*
 * Implements both JAX-RS container filter interfaces, so one instance is called with the request
 * before the resource runs and again with the response afterwards; both calls log the method and
 * path, the second adding the status.
 */
package com.ralreza.server.restapi.jaxrs;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;

/**
 * Logs each REST API request (method and path) and the status of its response at fine level.
 */
public final class RequestLoggingFilter implements ContainerRequestFilter, ContainerResponseFilter
{
    /**
     * Static, so every filter instance shares the system logger.
     */
    private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();

    @Override
    public void filter(final ContainerRequestContext requestContext) throws IOException
    {
        // Checked first so the argument array and the path lookup are skipped when fine logging is
        // off.
        if (logger.isFineEnabled())
        {
            logger.fine("REST_API_REQUEST", new Object[] { requestContext.getMethod(),
                requestContext.getUriInfo().getPath() });
        }
    }

    @Override
    public void filter(final ContainerRequestContext requestContext, final ContainerResponseContext responseContext)
        throws IOException
    {
        if (logger.isFineEnabled())
        {
            // The status is logged as text; a not-found response, for example, logs "404".
            logger.fine("REST_API_RESPONSE", new Object[] { requestContext.getMethod(),
                requestContext.getUriInfo().getPath(), Integer.toString(responseContext.getStatus()) });
        }
    }
}

/*
 * Answers GET on the API root with a 303 See Other that points to index.html under the base URI.
 */
package com.ralreza.server.restapi.jaxrs.resource;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * The root of the REST API: it sends the caller to the API documentation page.
 */
@Path("/")
public class RootResource
{
    /**
     * The documentation page, served by the Swagger UI resources of the API.
     */
    public static final String DOCUMENTATION_PAGE = "index.html";

    @GET
    public Response getRoot(@Context final UriInfo uriInfo)
    {
        // The target is built from the base URI rather than the request URI, so it still resolves
        // correctly when the API is mounted under a context path.
        return Response.seeOther(uriInfo.getBaseUriBuilder().path(DOCUMENTATION_PAGE).build()).build();
    }
}

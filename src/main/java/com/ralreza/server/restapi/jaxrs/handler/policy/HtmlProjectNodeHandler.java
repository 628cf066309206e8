/*
 * Adds create and create-or-update operations for HTML project policies on top of
 * FSProjectNodeHandler. Create takes the pseudo node type as its body and leaves the whole
 * response to the inherited createPolicyInternal. Create-or-update overrides the inherited method,
 * takes the handled type T, and wraps whatever createOrUpdatePolicyInternal returns.
 */
package com.ralreza.server.restapi.jaxrs.handler.policy;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.restapi.FSPseudoHtmlProjectNode;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import javax.validation.Valid;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * REST handler for HTML policies. A create takes a {@link FSPseudoHtmlProjectNode}, so the project's first
 * virtual directory is set up in the same call.
 */
@ManagedOperation
public class HtmlProjectNodeHandler<T extends FSProjectNode> extends FSProjectNodeHandler<T>
{
    public HtmlProjectNodeHandler(final Class<T> domainClass)
    {
        super(domainClass);
    }

    @ApiOperation(value = "REST_API_POLICY_HANDLER_CREATE_POLICY_DESCRIPTION")
    public Response createPolicy(@Context UriInfo uriInfo, @Valid FSPseudoHtmlProjectNode entity) throws Exception
    {
        return createPolicyInternal(uriInfo, entity);
    }

    @ApiOperation(value = "REST_API_POLICY_HANDLER_CREATE_OR_UPDATE_POLICY_DESCRIPTION")
    @Override
    public Response createOrUpdatePolicy(@ApiParam(required = true) @PathParam("id") String id, @Valid T entity) throws Exception
    {
        // The answer is always 200 here, whether the policy was created or updated; the entity is
        // the value returned by createOrUpdatePolicyInternal.
        return Response.ok().entity(createOrUpdatePolicyInternal(id, entity)).build();
    }
}

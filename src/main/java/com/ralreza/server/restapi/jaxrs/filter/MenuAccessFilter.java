/*
 * Guards admin REST resources before their methods run. filter finds the AdminResource behind the
 * current match and lets requests for anything else through unchecked. The AdminResource is either
 * the matched instance itself or the handler that ApiResourceConfig maps a Jersey Resource model
 * to. A privileged-only resource requires a superuser. Any other resource needs, in order, access
 * to its menu, a menu that can show, and general menu access. A failed check ends the request with
 * a 403 plain-text response, either through abortWith or through a thrown WebApplicationException.
 */
package com.ralreza.server.restapi.jaxrs.filter;

import com.ralreza.server.ManagerException;
import static com.ralreza.util.resources.ResourceBundleWrapper.LOGGING;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.restapi.jaxrs.ApiResourceConfig;
import com.ralreza.server.restapi.jaxrs.util.RestApiHelper;
import com.ralreza.server.restapi.jaxrs.resource.AdminResource;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.web.menus.MenuId;
import com.ralreza.web.menus.MenuManager;

import java.io.IOException;

import javax.annotation.Priority;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Provider;

import org.glassfish.jersey.server.model.Resource;

@Provider
@Priority(0)
public class MenuAccessFilter implements ContainerRequestFilter
{
    /**
     * Refusals from the general menu-access check are logged here at finer level, together with
     * their exception.
     */
    private static final TypedLogger logger = LoggingManager.getInstance().getAuditLogger();

    @Context
    private UriInfo uriInfo;

    @Context
    private Application application;


    @Override
    public void filter(ContainerRequestContext requestContext)
        throws IOException
    {
        // Try find the resource matching the current request.
        AdminResource resource = resolveResource(uriInfo.getMatchedResources().get(0));
        // A null result means the request does not target an admin resource, so no check applies.
        if (resource != null)
        {
            final AccessManager accessManager = AccessManager.getInstance();
            Response errorResponse = null;
            if (resource.isPrivilegedAccessOnly())
            {
                // This is null for a superuser, so the request passes; anyone else gets a 403 with
                // the privileged-access text.
                errorResponse = RestApiHelper.privilegedAccessResponse();
            }
            else
            {
                // Check user access to menu.
                final MenuId menuId = resource.getMenuId();
                // On refusal this throws a WebApplicationException carrying a 403, so the later
                // checks run only once menu access is granted.
                checkMenuAccess(menuId);
                // A menu the user may access can still be hidden; when canShow is false the
                // request also gets a 403.
                if (!MenuManager.getInstance().getMenu(menuId).canShow())
                {
                    errorResponse = Response.status(Response.Status.FORBIDDEN).
                        type(MediaType.TEXT_PLAIN).
                        entity(LOGGING.getString("REST_API_NOT_AUTHORIZED")).
                        build();
                }
                else
                {
                    // Check the current user's access without a specific menu.
                    String localErrorMessage;
                    try
                    {
                        accessManager.checkMenuAccess(null);
                        localErrorMessage = null;
                    }
                    catch (Exception error)
                    {
                        // Any exception counts as a refusal. Its message becomes the response
                        // body, or the localized not-authorized text if the message is null.
                        logger.finer(error.getMessage(), error);
                        localErrorMessage = error.getMessage() != null ? error.getMessage()
                            : LOGGING.getString("REST_API_NOT_AUTHORIZED");
                    }
                    if (localErrorMessage != null)
                    {
                        errorResponse = Response.status(Response.Status.FORBIDDEN).
                            type(MediaType.TEXT_PLAIN).
                            entity(localErrorMessage).
                            build();
                    }
                }
            }
            if (errorResponse != null)
            {
                // abortWith stops the chain, so the resource method never runs; when errorResponse
                // is null the request goes on.
                requestContext.abortWith(errorResponse);
            }
        }
    }

    /**
     * Returns an AdminResource as is. A Jersey Resource model goes through the application's
     * handler lookup, but only when the application is an ApiResourceConfig. Anything else gives
     * null.
     */
    private final AdminResource resolveResource(final Object matchedInstance)
    {
        final AdminResource resource;
        if (matchedInstance instanceof AdminResource)
        {
            resource = (AdminResource) matchedInstance;
        }
        else if (application instanceof ApiResourceConfig && matchedInstance instanceof Resource)
        {
            resource = ((ApiResourceConfig) application).getHandler((Resource) matchedInstance);
        }
        else
        {
            resource = null;
        }
        return resource;
    }

    /**
     * A refusal ends the request with 403 and the refusal's message, like the other checks of
     * this filter.
     */
    private final void checkMenuAccess(final MenuId menuId)
    {
        try
        {
            AccessManager.getInstance().checkMenuAccess(MenuManager.getInstance().getMenu(menuId));
        }
        catch (ManagerException e)
        {
            throw new WebApplicationException(e, Response.status(Response.Status.FORBIDDEN)
                .type(MediaType.TEXT_PLAIN).entity(e.getMessage()).build());
        }
    }
}

/*
 * Turns any Throwable thrown while serving a REST request into an HTTP response. A
 * WebApplicationException keeps its own response; when that response has no entity, the reason
 * phrase is added as plain text. Any other exception is classified by walking its cause chain,
 * which picks a status and a message. The body is then one ValidationError or a list of them, in
 * the content type PolicyHandler derives from the request. The injected request and UriInfo let
 * each error name the managed object type and the resource name taken from the URL.
 */
package com.ralreza.server.restapi.jaxrs;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.rbac.AccessException;
import com.ralreza.server.restapi.jaxrs.exception.FsRestException;
import com.ralreza.server.restapi.jaxrs.handler.policy.PolicyHandler;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyAccess;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.PathDecoder;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Provider;
import javax.xml.bind.annotation.XmlRootElement;

import org.glassfish.jersey.spi.ExtendedExceptionMapper;

import static javax.ws.rs.core.MediaType.TEXT_PLAIN_TYPE;

@Provider
public final class ThrowableMapper implements ExtendedExceptionMapper<Throwable> {
    /**
     * Every error is logged as a warning to the audit logger, WebApplicationExceptions included,
     * before any mapping happens.
     */
    private static final TypedLogger logger = LoggingManager.getInstance().getAuditLogger();
    @Context
    private HttpServletRequest request;

    @Context
    private UriInfo uriInfo;


    @Override
    public final boolean isMappable(Throwable t) {
        // Returning true for every throwable makes this mapper accept all exceptions Jersey hands
        // it.
        return true;
    }

    @Override
    public final Response toResponse(final Throwable e) {
        logger.warning("REST_API_ENGINE_REQUEST_ERROR", e.getMessage(), e);

        if (! (e instanceof WebApplicationException))
        {
            Status status;
            String  message = "";

            // inspect the exception and its causes for something that matches an error mapping
            List<ValidationError> errorList = new ArrayList<ValidationError>();
            Throwable             cause     = e;
            // The first match along the chain, starting at the outermost exception, decides the
            // outcome. A RuntimeException wrapping an AccessException gives 403 with an empty
            // message. A chain with no match ends at 500 with an empty message, because status is
            // reset to 500 at each unmatched level until getCause returns null.
            do
            {
                if (cause instanceof AccessException)
                {
                    status = Status.FORBIDDEN;
                    break;
                }
                else if (cause instanceof ValidationException ||
                         cause instanceof ManagerException ||
                         cause instanceof IllegalStateException)
                {
                    status  = Status.BAD_REQUEST;
                    message = cause.getMessage();
                    break;
                }
                else if (cause instanceof DependencyException)
                {
                    status  = Status.PRECONDITION_FAILED;
                    message = cause.getMessage();
                    break;
                }
                else if (cause instanceof FsRestException)
                {
                    FsRestException fsre = (FsRestException)cause;
                    status = fsre.getStatus();
                    message = cause.getMessage();
                    // The nested errors become list entries only when the FsRestException has no
                    // message; when it has one, that single message is used and the nested errors
                    // are ignored.
                    if (message == null)
                    {
                        for (Throwable t : fsre.getErrors())
                            errorList.add(buildValidationError(t.getMessage()));
                    }
                    break;
                }
                else if (cause instanceof IOException)
                {
                    status = Status.BAD_REQUEST;
                    // The IOException's own text is replaced by a localized parsing-input message.
                    message = ResourceBundleWrapper.LOGGING.getString("REST_API_ERROR_PARSING_INPUT");
                    break;
                }

                status = Status.INTERNAL_SERVER_ERROR;

            } while ((cause = cause.getCause()) != null);

            MediaType mt = PolicyHandler.getResponseContentType(request);
            ResponseBuilder rb = Response.status(status).type(mt);

            // check for a better error message
            if (!errorList.isEmpty())
            {
                // The anonymous GenericType subclass keeps the List<ValidationError> type argument
                // for the entity writers, which erasure would otherwise drop.
                GenericEntity<List<ValidationError>> ge =
                    new GenericEntity<List<ValidationError>>(errorList, new GenericType<List<ValidationError>>() {}.getType());

                rb.entity(ge);
            }
            else
            {
                ValidationError ve = buildValidationError(message);
                GenericEntity<ValidationError> ge =
                        new GenericEntity<ValidationError>(ve, new GenericType<ValidationError>() {}.getType());

                rb.entity(ge);
            }

            return rb.build();
        }

        Response r = ((WebApplicationException)e).getResponse();

        ResponseBuilder rb = Response.fromResponse(r);

        // A WebApplicationException response without a body, such as a plain 404, gets its reason
        // phrase ("Not Found") as a text/plain entity; other headers and the status are copied
        // from the original response.
        if (r.getEntity() == null)
            rb.type(TEXT_PLAIN_TYPE).entity(r.getStatusInfo().getReasonPhrase());

        return rb.build();
    }

    private ValidationError buildValidationError(String message)
    {
        String requestUri = request.getRequestURI();

        @SuppressWarnings("unchecked")
        List<Object> resources = uriInfo.getMatchedResources();

        // The error is linked to a managed object only when the first matched resource is a
        // PolicyHandler; otherwise the ValidationError carries just the message.
        PolicyHandler<?> handler =
            (resources.size() > 0 && resources.get(0) instanceof PolicyHandler<?>) ?
            (PolicyHandler<?>)resources.get(0) : null;

        ValidationError ve = new ValidationError();

        if (handler != null)
        {
            Class<? extends ManagedObject> moc = handler.getManagedObjectClass();

            StringBuilder sb = new StringBuilder();

            if (moc != null)
            {
                appendLocation(requestUri, moc, sb);

                XmlRootElement x = moc.getAnnotation(XmlRootElement.class);

                // property is set to the XmlRootElement name of the managed object class. When moc
                // is null, location stays an empty string and property is not set.
                ve.setProperty(x.name());
            }

            ve.setLocation(sb.toString());
        }

        ve.setMessage(message);

        return ve;
    }

    /**
     * Location is the display type, followed by ": name" only when a name was resolved, for
     * example "User: bob".
     */
    private void appendLocation(String requestUri, Class<? extends ManagedObject> moc, StringBuilder sb)
    {
        String type = ManagedObjectUtil.getAnnotatedDisplayType(moc);
        String name = resolveResourceName(requestUri, moc);

        sb.append(type);

        if (!StringUtils.isEmpty(name))
            sb.append(": ").append(name);
    }

    public String resolveResourceName(String requestUri, Class<? extends ManagedObject> moc)
    {
        String name = "";

        PolicyAccess pa = moc.getAnnotation(PolicyAccess.class);

        if (pa != null)
        {
            String resourceName = pa.resourceName();
            int resourceNameLength = resourceName.length();

            // The resource name is the first path segment after the policy's resourceName. With
            // resourceName "users" and URI "/api/users/bob/roles", remainder becomes "/bob/roles",
            // then "bob/roles", and the segment "bob" is passed to PathDecoder.decodePath.
            String remainder = requestUri.substring(requestUri.indexOf(resourceName) + resourceNameLength);

            if (remainder.startsWith("/"))
                remainder = remainder.replaceFirst("/", "");

            // When nothing follows resourceName, split yields a single empty segment, so
            // appendLocation adds only the type.
            name = PathDecoder.decodePath(remainder.split("/")[0]);

        }

        return name;
    }
}

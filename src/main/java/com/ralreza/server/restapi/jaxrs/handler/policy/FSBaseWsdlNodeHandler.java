/*
 * Imports a WSDL into an existing WSDL library. The library is found by the id path parameter, the
 * body's name and URL are checked, and the document is fetched with the body's credentials; its
 * bytes then go to a WsdlImporter. The importer's outcome decides the answer: a validation failure
 * or an unfinished import gives 400, and any logged record gives 404. On success the answer is 201
 * Created, with a URI built from the name and a copy of the body that has no password.
 */
package com.ralreza.server.restapi.jaxrs.handler.policy;

import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ValidationException;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.node.FSAggregateWsdlNode;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.process.wsdl.WsdlImporter;
import com.ralreza.server.restapi.FSBasePseudoWsdlNode;
import com.ralreza.server.restapi.jaxrs.exception.FsRestException;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.util.validation.Validators;
import com.ralreza.web.WebUtils;
import com.wordnik.swagger.annotations.ApiImplicitParam;
import com.wordnik.swagger.annotations.ApiImplicitParams;
import com.wordnik.swagger.annotations.ApiOperation;

import java.util.logging.LogRecord;

import javax.validation.Valid;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.struts.action.ActionErrors;

/**
 * Adds a WSDL, read from a URL, to the WSDL library named by the path parameter "id". The WSDL
 * and everything it imports is stored in the library under the given name.
 */
@ManagedOperation
public class FSBaseWsdlNodeHandler extends PolicyHandler<FSBasePseudoWsdlNode>
{
    public FSBaseWsdlNodeHandler(Class<FSBasePseudoWsdlNode> entityClass)
    {
        super(entityClass);
    }

    @ApiOperation(value = "REST_API_POLICY_HANDLER_ADD_WSDL_POLICY_DESCRIPTION")
    @ApiImplicitParams(
            @ApiImplicitParam(name = "id", dataType = "string", paramType = "path", required = true)
    )
    public Response addWsdlPolicy(@Context UriInfo uriInfo, @Valid FSBasePseudoWsdlNode wsdl) throws Exception
    {
        // Only the first value of the id path parameter is used. getFirst returns null when the
        // parameter has no value.
        final String libraryName = uriInfo.getPathParameters().getFirst("id");
        final FSAggregateWsdlNode library = (FSAggregateWsdlNode) NamespaceManager.getInstance()
                .findProjectNode(libraryName, NodeType.FS_AGGREGATE_WSDL_NODE);
        // When the lookup returns null, the request ends with 404 before the body is examined.
        if (library == null)
        {
            throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_LIBRARY_NOT_FOUND", libraryName), NOT_FOUND);
        }

        final String name = wsdl.getDisplayName();
        Validators.NOT_EMPTY.validate(name, "name");
        final String url = wsdl.getWsdlUrl();
        if (StringUtils.isEmpty(url))
        {
            // A null or empty URL, as judged by StringUtils.isEmpty, ends the request with 400
            // before anything is fetched.
            throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_URL_NOT_DEFINED", "URL"), BAD_REQUEST);
        }

        // The whole document is fetched here, using the body's user name and password, before any
        // import work starts.
        final byte[] wsdlBytes = WebUtils.getBytesFromURL(url, new ActionErrors(), wsdl.getUserName(), wsdl.getPassword(), null);
        final WsdlImporter importer = new WsdlImporter();
        final boolean finished;
        try
        {
            // finished is false when the import did not complete. It is tested only after the log
            // records, so logged problems take precedence over an unfinished import.
            finished = importer.runAggregate(library.getId(), name, wsdl.getDescription(), wsdlBytes, url, false);
        }
        catch (ValidationException e)
        {
            // A ValidationException from the importer becomes a 400 carrying the exception's own
            // message.
            throw new FsRestException(e.getMessage(), BAD_REQUEST);
        }

        // As for WSDL policies, any record the importer logged fails the request.
        final LogRecord[] logRecords = importer.getLogRecords();
        // Every logged record's message is joined with single spaces and the result is trimmed
        // into one 404 message. For example, records with messages "a" and "b" give the message "a
        // b".
        if (logRecords.length > 0)
        {
            final StringBuilder sb = new StringBuilder();
            for (final LogRecord logRecord : logRecords)
            {
                sb.append(logRecord.getMessage()).append(' ');
            }
            throw new FsRestException(sb.toString().trim(), NOT_FOUND);
        }
        // Caches are cleared once the log check has passed, before the finished flag is tested.
        importer.clearCaches();
        if (!finished)
        {
            // The WSDL refers to documents that could not be fetched from their locations.
            throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_COULD_NOT_CREATE_WSDL", url), BAD_REQUEST);
        }

        // The credentials are not echoed back.
        final FSBasePseudoWsdlNode result = wsdl.clone();
        result.setPassword(null);
        // getUri, which builds the created URI from the request and the name, and
        // addResponseContentType come from the inherited handler code.
        return addResponseContentType(Response.created(getUri(uriInfo, name))).entity(result).build();
    }
}

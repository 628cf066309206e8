/*
 * Serves reads and updates of one message node, addressed in the request path by a project id, a
 * port name, an operation name and a message id. The project and port are resolved through
 * FSOperationNodeHandler.getFsVirtualDirectoryNode using the injected URI info, and the operation
 * name is read from the same path. NamespaceManager.findMessage then locates the message under
 * that virtual directory. Reads return the node produced by cloneManagedNode, and updates persist
 * the request body under the stored node's id.
 */
package com.ralreza.server.restapi.jaxrs.handler.policy;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.FSMessageNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.restapi.jaxrs.exception.FsRestException;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.wordnik.swagger.annotations.ApiImplicitParam;
import com.wordnik.swagger.annotations.ApiImplicitParams;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * The REST API handler for message policies. 
 */
@ManagedOperation
public class FSMessageNodeHandler extends NodeHandler<FSMessageNode>
{
	
	private static final String PORT_ID = "portId";
	private static final String ID = "id";
	/**
	 * The variable name for the operation identifier
	 */
	public static final String OPERATION_ID = "operationId";
	
	/**
	 * The variable name for the managed object's identifier
	 */
	public static final String MESSAGE_ID = "messageId";	
	
	/**
	 * The URI info.
	 */
	@Context
	private UriInfo				_uriInfo;
	/**
	 * @param clazz
	 *            the managed object class for which this handler is used
	 */
	public FSMessageNodeHandler( final Class<FSMessageNode> clazz )
	{
		super( clazz );
	}
	
	/**
	 * Retrieves a message policy
	 *
	 * @param id
	 *            the message identifier
	 * @return the response containing the message policy
	 */
	 @Override
	@ApiOperation( "REST_API_POLICY_HANDLER_GET_POLICY_DESCRIPTION" )
    @ApiImplicitParams({
    	@ApiImplicitParam(name="id",  dataType="string", required=true, paramType="path"),
        @ApiImplicitParam(name="portId",  dataType="string", required=true, paramType="path"),
        @ApiImplicitParam(name="operationId",  dataType="string", required=true, paramType="path")
    })
	public final Response getPolicy(final @ApiParam( required = true ) @PathParam( MESSAGE_ID ) String id )
			throws Exception{
		// getFsMessageNode throws a 400 for a missing path parameter and a 404 for an unknown
		// project, port or message.
		FSMessageNode mof = getFsMessageNode(id);
		return Response.ok().entity( mof ).build();
	}
	
	@Override
	 @ApiOperation( "REST_API_POLICY_HANDLER_UPDATE_POLICY_DESCRIPTION" )
	    @ApiImplicitParams({
	    	@ApiImplicitParam(name="id",  dataType="string", required=true, paramType="path"),
	        @ApiImplicitParam(name="portId",  dataType="string", required=true, paramType="path"),
	        @ApiImplicitParam(name="operationId",  dataType="string", required=true, paramType="path")
	    })
	public Response updatePolicy(@ApiParam( required = true ) @PathParam( MESSAGE_ID ) String id,
			@Valid FSMessageNode node) throws UnboundNodeException {
		final NamespaceManager namespaceManager = NamespaceManager.getInstance();
		FSMessageNode mof = getFsMessageNode(id);		
		    if(mof != null)
			{
		        // Copying the stored id onto the request body makes persistNode write to the
		        // message found from the path, whatever id the body carried.
		        node.setId(mof.getId());
		        try
				{
					namespaceManager.persistNode( node );
				}
				catch( Exception e )
				{
					// Any failure while persisting is reported to the client as a 400 carrying the
					// exception's message.
					throw new FsRestException( e.getMessage(), Response.Status.BAD_REQUEST );
				}
			}			
			return addResponseContentType( Response.ok() ).entity( node ).build();
	}

	public FSMessageNode getFsMessageNode(final String messageId) throws UnboundNodeException {
		List<Throwable> errors = new ArrayList<>();
		NamespaceManager namespaceManager = NamespaceManager.getInstance();

		// The errors list gathers missing-parameter validation failures, and if any are found this
		// call throws a 400 before the message lookup.
		FSVirtualDirectoryNode virtualDirectory = FSOperationNodeHandler.getFsVirtualDirectoryNode(this._uriInfo, errors);
		String operationName = this._uriInfo.getPathParameters().getFirst(OPERATION_ID);		
		FSMessageNode mof = namespaceManager.findMessage(virtualDirectory.getId(), operationName, messageId);
		if(mof ==null){
			throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_POLICY_NOT_FOUND", messageId), Response.Status.NOT_FOUND);
		}
		// Returns the result of cloneManagedNode(mof, false) instead of the node that findMessage
		// returned.
		mof = NamespaceManager.cloneManagedNode(mof, false);
		return mof;
	}
}

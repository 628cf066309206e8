/*
 * Serves REST requests for operation nodes inside a port, addressed by a WSDL project id and a
 * port name in the path. getFsVirtualDirectoryNode is the shared resolver: it validates both path
 * parameters, finds the WSDL project and then the port's virtual directory. getManagedObjects and
 * FSMessageNodeHandler both reuse it. On top of it, the handler lists a port's operations with
 * their first message, returns a single operation through cloneManagedNode, and persists an
 * updated operation under the stored node's id. All lookups go through NamespaceManager, and the
 * handler holds only the injected URI info.
 */
package com.ralreza.server.restapi.jaxrs.handler.policy;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ValidationException;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.FSOperationNode;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.restapi.jaxrs.exception.FsRestException;
import com.ralreza.server.restapi.jaxrs.model.policy.OperationNodeReferenceModel;
import com.ralreza.server.restapi.jaxrs.model.policy.OperationsNodeReferenceListModel;
import com.ralreza.util.NaturalOrderComparator;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.util.validation.Validators.ValidationUtils;
import com.wordnik.swagger.annotations.ApiImplicitParam;
import com.wordnik.swagger.annotations.ApiImplicitParams;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.validation.Valid;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * The REST API handler for operation policies. 
 */
@ManagedOperation
public class FSOperationNodeHandler extends NodeHandler<FSOperationNode>
{
	/**
	 * The variable name for the managed object's port identifier
	 */
	private static final String PORT_ID = "portId";
	/**
	 * Path parameter holding the WSDL project id, read by getFsVirtualDirectoryNode.
	 */
	private static final String ID = "id";
	/**
	 * The variable name for the managed object's identifier
	 */
	public static final String OPERATION_ID = "operationId";
	/**
	 * The URI info.
	 */
	@Context
	private UriInfo				_uriInfo;
	/**
	 * @param clazz
	 *            the managed object class for which this handler is used
	 */
	public FSOperationNodeHandler( final Class<FSOperationNode> clazz )
	{
		super( clazz );
	}
	
	/**
	 * Retrieves the operations of a port, sorted by message name
	 *
	 * @param ui
	 *            the URI info
	 * @return the list of operation references
	 */	 
    @ApiOperation( "REST_API_POLICY_HANDLER_GET_OPERATION_LIST_DESCRIPTION" )
    @ApiImplicitParams({
        @ApiImplicitParam(name="id", dataType="string", required=true, paramType="path"),
        @ApiImplicitParam(name="portId", dataType="string", required=true, paramType="path")
    })
	public OperationsNodeReferenceListModel getOperationList(@Context UriInfo ui){
		OperationsNodeReferenceListModel model = new OperationsNodeReferenceListModel();
		// Resolving the port can throw a 400 for missing parameters or a 404 for an unknown
		// project or port before any entry is built.
		List<FSOperationNode> mofs = getManagedObjects(ui);
		NamespaceManager manager = NamespaceManager.getInstance();
		// Entries are sorted by the first message's display name, then by operation name.
		Set<OperationNodeReferenceModel> sortedOperationModels = new TreeSet<>((x,y) -> {
			int c = NaturalOrderComparator.NATURAL.compare(x.getMessage(), y.getMessage());
			return c != 0 ? c : NaturalOrderComparator.NATURAL.compare(x.getOperation(), y.getOperation());
		});
		// The set compares only message and operation names, so two operations with equal display
		// names and equal first-message names keep just the first one added.
		for (FSOperationNode mof : mofs){
			OperationNodeReferenceModel operationModel = new OperationNodeReferenceModel();
			operationModel.setOperation(mof.getDisplayName());
			try {
				// Only the first message of type 0 is used. Without one, the operation is listed
				// without a message.
				if (manager.getMessagesOfType(mof, 0).length > 0) {
					operationModel.setMessage(manager.getMessagesOfType(mof, 0)[0].getDisplayName());
				}
			} catch (UnboundNodeException e) {
				// An UnboundNodeException here only prints the trace, and the operation is still
				// added without a message.
				e.printStackTrace();
			}
			
			sortedOperationModels.add(operationModel);
		}
		OperationNodeReferenceModel[] operationNodeReferenceModels;
		operationNodeReferenceModels = sortedOperationModels.toArray(new OperationNodeReferenceModel[0]);
		model.setPolicy(Arrays.asList(operationNodeReferenceModels));
		return model;
	}
		
	/**
     * Retrieves the list of managed objects
     *
     * @return the list of managed objects
     */
    public static final List<FSOperationNode> getManagedObjects( final UriInfo uriInfo )
    {
        List<FSOperationNode> operations = null;
        
        List<Throwable> errors = new ArrayList<>();

        FSVirtualDirectoryNode virtualDirectory = getFsVirtualDirectoryNode(uriInfo, errors);
        try
        {
            // An unbound directory is reported as a 400 with the exception message; otherwise the
            // list from NamespaceManager is returned as is.
            operations = NamespaceManager.getInstance().getOperations(virtualDirectory.getId());
        }
        catch ( UnboundNodeException e )
        {
            throw new FsRestException( e.getMessage(), Response.Status.BAD_REQUEST );
        }
        
        

        return operations;
    }
	public static FSVirtualDirectoryNode getFsVirtualDirectoryNode(final UriInfo uriInfo,
			List<Throwable> errors) {
					final MultivaluedMap<String, String> pathParams = uriInfo.getPathParameters();
		final String id = pathParams.getFirst( ID );
		final String portId = pathParams.getFirst( PORT_ID );
        // Both parameters are checked before throwing, so one 400 reports every missing value; a
        // request lacking both id and portId gets two errors.
        try
        {
            ValidationUtils.checkRequired( id, ID );
        }
        catch ( ValidationException v )
        {
            errors.add( v );
        }
		try
		{
			ValidationUtils.checkRequired( portId, PORT_ID );
		}
		catch( ValidationException v )
		{
			errors.add( v );
		}
		// The caller's list is appended to, so errors it already held also trigger this 400.
		if( !errors.isEmpty() )
		{
			throw new FsRestException( errors, Response.Status.BAD_REQUEST );
		}
		final NamespaceManager namespaceManager = NamespaceManager.getInstance();
		// Only WSDL project nodes match here. The port is then searched by name inside that
		// project alone, so a port of the same name in another project is never reached.
		FSProjectNode libraryNode = namespaceManager.findProjectNode( id, NodeType.FS_WSDL_PROJECT_NODE );
		if( libraryNode == null ) {
			throw new FsRestException( ResourceBundleWrapper.LOGGING.getString( "REST_API_POLICY_NOT_FOUND", id ), Response.Status.NOT_FOUND );
		}
		FSVirtualDirectoryNode virtualDirectory =  namespaceManager.findVirtualDirectoryByName(libraryNode.getId(), portId);
		if(virtualDirectory == null){
			throw new FsRestException( ResourceBundleWrapper.LOGGING.getString( "REST_API_POLICY_NOT_FOUND", portId ), Response.Status.NOT_FOUND );
		}
		return virtualDirectory;
	}

	 @Override
	@ApiOperation( "REST_API_POLICY_HANDLER_GET_POLICY_DESCRIPTION" )
    @ApiImplicitParams({
        @ApiImplicitParam(name = "id", dataType="string", required=true, paramType="path"),
        @ApiImplicitParam(name = "portId", dataType="string", required=true, paramType="path")
    })	
	public final Response getPolicy(final @ApiParam( required = true ) @PathParam( OPERATION_ID ) String id )
			throws Exception{
		// A lookup failure surfaces as the FsRestException thrown by getFsOperationNode: 400 for
		// missing parameters, 404 otherwise.
		FSOperationNode mof = getFsOperationNode(id);			
		return Response.ok().entity( mof ).build();
	}
	
	 @ApiOperation( "REST_API_POLICY_HANDLER_UPDATE_POLICY_DESCRIPTION" )
	 @Override
    @ApiImplicitParams({
        @ApiImplicitParam(name = "id", dataType="string", required=true, paramType="path"),
        @ApiImplicitParam(name = "portId", dataType="string", required=true, paramType="path")
    })    
	public Response updatePolicy(@ApiParam( required = true ) @PathParam( OPERATION_ID ) String id,
			@Valid FSOperationNode node) throws UnboundNodeException {
		final NamespaceManager namespaceManager = NamespaceManager.getInstance();

		FSOperationNode mof = getFsOperationNode(id);
		
			if(mof != null)
			{
		        // Forcing the stored id onto the body makes persistNode update the operation found
		        // from the path rather than any id the client sent.
		        node.setId(mof.getId());
		        try
				{
					namespaceManager.persistNode( node );
				}
				catch( Exception e )
				{
					// Persistence failures of any kind reach the client as a 400 with the original
					// exception message.
					throw new FsRestException( e.getMessage(), Response.Status.BAD_REQUEST );
				}
			}

			return addResponseContentType( Response.ok() ).entity( node ).build();
	}

	public FSOperationNode getFsOperationNode(final String id)
			throws UnboundNodeException {
		List<Throwable> errors = new ArrayList<>();
		// The operation is searched by id within the port's virtual directory, which is resolved
		// from the injected URI info; if none is found, the 404 names the requested id.
		FSOperationNode mof = NamespaceManager.getInstance().findOperation(getFsVirtualDirectoryNode(this._uriInfo, errors).getId(), id);
		if(mof==null){
			throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_POLICY_NOT_FOUND", id), Response.Status.NOT_FOUND);
		}
		// Returns the result of cloneManagedNode(mof, false) rather than the node that
		// findOperation returned.
		mof = NamespaceManager.cloneManagedNode(mof, false);
		return mof;
	}


}

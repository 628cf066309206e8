/*
 * Serves REST policy operations for virtual directory nodes that belong to an FS project node,
 * which is found again on each lookup from the current request's path parameters. The public
 * endpoints pass straight to the NodeHandler base, and this class overrides its protected hooks to
 * list, find, create, update and remove the directories through the NamespaceManager singleton. A
 * create first saves a default virtual directory, then applies the request body to it as an
 * update, and removes that default again if the update fails. For directories under a WSDL
 * project, each update also reapplies the bound remote specs.
 */
package com.ralreza.server.restapi.jaxrs.handler.policy;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.BoundRemotePolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.NodeTypes;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.restapi.jaxrs.exception.FsRestException;
import com.ralreza.server.restapi.jaxrs.model.policy.PolicyReferenceListModel;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.wordnik.swagger.annotations.ApiImplicitParam;
import com.wordnik.swagger.annotations.ApiImplicitParams;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.util.List;

import javax.validation.Valid;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * NodeHandler implementation for {@link FSVirtualDirectoryNode} objects.
 * 
 */
@ManagedOperation
public final class FSVirtualDirectoryNodeHandler extends NodeHandler<FSVirtualDirectoryNode> {

	/**
	 * Audit logger that records when a half-created default virtual directory is backed out after
	 * a failed update.
	 */
	private static final TypedLogger AUDIT_LOG = LoggingManager.getInstance().getAuditLogger();
	/**
	 * Injected request context, read by getFSProjectNode, so every lookup of the parent project
	 * depends on the path parameters of the request being served.
	 */
	@Context private UriInfo _uriInfo;
	/**
	 * Concrete project node class, turned into a NodeType so the parent project can be found among
	 * the path parameters.
	 */
	private final Class<? extends FSProjectNode> _fsProjectNodeClass;

	/**
	 * Creates a new {@link FSVirtualDirectoryNodeHandler} object instance.
	 */
	public FSVirtualDirectoryNodeHandler(Class<? extends FSProjectNode> fsProjectNodeClass) {
		super(FSVirtualDirectoryNode.class);
		_fsProjectNodeClass = fsProjectNodeClass;
	}
	
	@Override
	@ApiOperation(value = "REST_API_FS_PROJECT_NODE_POLICY_HANDLER_GET_POLICY_LIST_DESCRIPTION")
	@ApiImplicitParams( { 	@ApiImplicitParam(name="id", dataType = "string", required = true, paramType="path") })
	public PolicyReferenceListModel getPolicyList(@Context UriInfo uriInfo) {
		return super.getPolicyList(uriInfo);
	}

	@Override
	@ApiOperation(value = "REST_API_POLICY_HANDLER_GET_POLICY_DESCRIPTION")
	@ApiImplicitParams( {	@ApiImplicitParam(name="id", dataType = "string", required = true, paramType="path") })
	public final Response getPolicy(@PathParam("virtualDirectoryId") @ApiParam(required = true) String id) throws Exception {
		return super.getPolicy(id);
	} 

	@Override
	@ApiOperation(value = "REST_API_POLICY_HANDLER_CREATE_POLICY_DESCRIPTION")
	@ApiImplicitParams( {	@ApiImplicitParam(name="id", dataType = "string", required = true, paramType="path") })
	public final Response createPolicy(@Context UriInfo uriInfo, @Valid FSVirtualDirectoryNode virtualDirectoryNode) throws Exception {
		return super.createPolicy(uriInfo, virtualDirectoryNode);
	}
	
	@Override
	@ApiOperation(value = "REST_API_POLICY_HANDLER_CREATE_OR_UPDATE_POLICY_DESCRIPTION")
	@ApiImplicitParams( {	@ApiImplicitParam(name="id", dataType = "string", required = true, paramType="path") })
	public final Response createOrUpdatePolicy(@PathParam("virtualDirectoryId") @ApiParam(required = true) String virtualDirectoryId, @Valid FSVirtualDirectoryNode node) throws Exception {
		return super.createOrUpdatePolicy(virtualDirectoryId, node);
	}

	@Override
	@ApiOperation(value = "REST_API_POLICY_HANDLER_CREATE_POLICY_COPY_DESCRIPTION")
	@ApiImplicitParams( {	@ApiImplicitParam(name="id", dataType = "string", required = true, paramType="path") })
	public Response createPolicyCopy(@Context UriInfo uriInfo, @PathParam("virtualDirectoryId") @ApiParam(required = true) String sourceResourceId, @QueryParam("newVirtualDirectoryId") @ApiParam(required = true) String newVirtualDirectoryName) throws Exception {
		return super.createPolicyCopy(uriInfo, sourceResourceId, newVirtualDirectoryName);
	}

	@ApiOperation(value = "REST_API_POLICY_HANDLER_DELETE_POLICY_DESCRIPTION")
	@ApiImplicitParams( {	@ApiImplicitParam(name="id", dataType = "string", required = true, paramType="path") })
	@Override
	public Response removePolicy(@PathParam("virtualDirectoryId") @ApiParam(required = true) String id) throws Exception {
		return super.removePolicy(id);
	}

	/**
	 * Resolves the parent project on every call with no caching, so each hook works on the project
	 * named in the current request's path.
	 */
	private final FSProjectNode getFSProjectNode() {
		return FSPortNodeHandler.getFsProjectNode(_uriInfo.getPathParameters(), NodeTypes.getNodeType(_fsProjectNodeClass));
	}
	
	/**
	 * Lists every virtual directory of the parent project; an UnboundNodeException from the
	 * namespace is rethrown as an IllegalStateException with the same message.
	 */
	@Override
	protected List<FSVirtualDirectoryNode> getManagedObjects() {
		final NamespaceManager namespaceManager = NamespaceManager.getInstance();
		final Integer fsProjectNodeId = getFSProjectNode().getId();
		try {
			return namespaceManager.getVirtualDirectories(fsProjectNodeId);
		} catch(UnboundNodeException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * The id here is a display name, not a numeric node id: for id "orders" the first directory
	 * whose display name is "orders" is taken, fetched again by its numeric id, and returned as a
	 * clone, so callers never change the stored node directly.
	 */
	@Override
	protected FSVirtualDirectoryNode getManagedObjectInternal(String id) {
		final NamespaceManager namespaceManager = NamespaceManager.getInstance();
		final Integer fsProjectNodeId = getFSProjectNode().getId();
		final List<FSVirtualDirectoryNode> fsVirtualDirectoryNodes;
		try {
			fsVirtualDirectoryNodes = namespaceManager.getVirtualDirectories(fsProjectNodeId);
		} catch(UnboundNodeException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		
		FSVirtualDirectoryNode resultNode = null;
		for(FSVirtualDirectoryNode fsVirtualDirectoryNode : fsVirtualDirectoryNodes) {
			// If we have a node with a matching name, break out of the for loop
			if (DeepObjects.deepEquals(fsVirtualDirectoryNode.getDisplayName(), id)) {
				resultNode = fsVirtualDirectoryNode;
				break;
			}
		}
		
		if (resultNode != null) {
			
			// look the node up again by its ID
			resultNode = (FSVirtualDirectoryNode) namespaceManager.getNodeById(resultNode.getId());
		}
		
		// Reached when no display name matched, or when the lookup by numeric id found nothing.
		if (resultNode == null) {
			return null;
		}
		
		/**
		 *  Return a clone of the node.
		 */
		return NamespaceManager.cloneManagedNode(resultNode, false);
	}

	/**
	 * Checks the reference name for conflicts, saves a default directory under the parent project,
	 * copies its new id into the request node and finishes through updateManagedObjectInternal.
	 */
	@Override
	protected FSVirtualDirectoryNode createManagedObjectInternal(FSVirtualDirectoryNode node) throws Exception {
		
		/**
		 * Make sure no existing resource conflicts with the reference name
		 * of the resource being created
		 */
		validateConflictingResourceDoesNotExist(node.getReferenceName());
		
		/**
		 * Create a default virtual directory, which is then updated with the given node
		 */
		final NamespaceManager namespaceManager = NamespaceManager.getInstance();		
		// The default directory is saved before the update, so any failure after this point has to
		// remove it to avoid leaving a partial directory behind.
		FSVirtualDirectoryNode virtualDirectory = namespaceManager.createDefaultVirtualDirectory(getFSProjectNode());
		
		try {
			
			// update the source node with the ID of the now-saved default virtual directory
			node.setId(virtualDirectory.getId());
			
			// now update the virtual directory
			return updateManagedObjectInternal(node);
		} catch (Exception e) {
	        // If the update fails, back out the created default virtual directory
	        AUDIT_LOG.info("REST_API_RESOURCE_BACK_OUT_POLICY", 
	                new Object[]{
	                   ManagedObjectUtil.describeWithName(virtualDirectory), 
	                   e.getMessage()
	                   }, e);
	        
            // Deletes the default directory, then the original exception is rethrown unchanged to
            // the caller.
            namespaceManager.removeNodeWithLogging(virtualDirectory.getId(), virtualDirectory.getType());
            
            // Rethrow the original exception
            throw e;
		}
	}

	/**
	 * Runs the base update, then for directories under a WSDL project points every bound remote
	 * spec at the directory's current remote path and returns the directory as stored after the
	 * specs are applied.
	 */
	@Override
	protected FSVirtualDirectoryNode updateManagedObjectInternal(FSVirtualDirectoryNode node) throws Exception {
		final FSVirtualDirectoryNode result;
		
		try {
			result = super.updateManagedObjectInternal(node);
		}
		catch(Exception e) {
			// Any failure of the base update reaches the client as a 409 CONFLICT carrying the
			// original message.
			throw new FsRestException(e.getMessage(), Response.Status.CONFLICT);
		}
		
		/**
		 * If this node exists on an FS_WSDL_PROJECT_NODE, re-apply all the remote specs
		 * with the node's remote path.
		 */
		if (getFSProjectNode().getType() == NodeType.FS_WSDL_PROJECT_NODE) {
			
			final NamespaceManager namespaceManager = NamespaceManager.getInstance();
			final int fsVirtualDirectoryNodeId = result.getId().intValue();
			BoundRemotePolicy[] remoteSpecs = namespaceManager.getRemoteSpecs(fsVirtualDirectoryNodeId);
			
			for (BoundRemotePolicy remoteSpec : remoteSpecs) {
				remoteSpec.setRemotePath(result.getRemotePath());
			}
			
			// Once applied, the directory is read again rather than returning result, so the
			// response shows the state the specs produced.
			namespaceManager.applyRemoteSpecs(result, remoteSpecs);
			
			/**
			 * Now that the remote specs have been applied, re-get the resource again to return the
			 * now-updated information.
			 */
			return namespaceManager.getFSVirtualDirectoryNode(fsVirtualDirectoryNodeId);
		}
		
		// Directories under other project types return the base update's result directly.
		return result;
	}

	/**
	 * Looks the directory up by display name first; if none matches, nothing is removed and no
	 * error is raised.
	 */
	@Override
	protected void removeManagedObjectInternal(String id) throws Exception {
		final NamespaceManager namespaceManager = NamespaceManager.getInstance();
		final FSVirtualDirectoryNode fsVirtualDirectoryNode = getManagedObject(id);
		
		if(fsVirtualDirectoryNode != null) {
			namespaceManager.removeNodeWithLogging(fsVirtualDirectoryNode.getId(), fsVirtualDirectoryNode.getType());
		}
	}

	/**
	 * Shared create-or-update path: for id "orders" with no display name, the display name becomes
	 * "orders"; a node that uses a remote policy is always switched to proxy mode; then the id
	 * must equal the display name, so id "a" with display name "b" raises a ValidationException.
	 */
	@Override
	protected FSVirtualDirectoryNode createOrUpdatePolicyInternal(String id, FSVirtualDirectoryNode node) throws Exception {
		/**
		 * If 'id' is not empty, and the displayName is empty, set the displayName as the ID
		 */
		if (!StringUtils.isEmpty(id) && StringUtils.isEmpty(node.getDisplayName())) {
			node.setDisplayName(id);
		}
		
		/**
		 * Turn on proxyMode when a remote policy is used.
		 */
		if (node.isUseRemotePolicy()) {
			node.setProxyMode(true);
		}
		
		/*
		 * The given id must match the display name of the node.
		 */
		if (!DeepObjects.deepEquals(id, node.getDisplayName())) {
			throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("REST_API_INVALID_ID_CHANGE", new String[] {id, node.getDisplayName()}));
		}
		
		final FSVirtualDirectoryNode result;
		// An existing directory is updated in place, otherwise a new one is created.
		if(exists(id)) {
			result = updateManagedObjectInternal(node);
		} else {
			// A listener policy name is required only when creating, and its absence gives a 400
			// BAD_REQUEST before anything is saved.
			if (StringUtils.isEmpty(node.getListenerPolicyName())) {
				throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_LISTENER_POLICY"), Response.Status.BAD_REQUEST);
			}
			
			result = createManagedObjectInternal(node);
		}

		return result;
	}
	
	/**
	 * Checks the display name for conflicts, then passes it as the id to the shared path, so the
	 * id check there always passes, and builds the Location URI of the 201 response from the
	 * display name.
	 */
	@Override
	protected Response createPolicyInternal(UriInfo uriInfo, FSVirtualDirectoryNode node) throws Exception {
		/**
		 * Check for conflicting resource names
		 */
		validateConflictingResourceDoesNotExist(node.getDisplayName());
		
		final FSVirtualDirectoryNode managedObject = createOrUpdatePolicyInternal(node.getDisplayName(), node);
		return Response.created(getUri(uriInfo, managedObject.getDisplayName())).entity(managedObject).build();
	}
}

/*
 * Exposes the virtual directories of one project node as FSPortNode port policies over REST. The
 * project is resolved on every call from the "id" path parameter in the injected UriInfo, and each
 * port is looked up among NamespaceManager.getVirtualDirectories for that project. Reads turn each
 * directory into an FSPortNode through createFSPortNode. Updates take a copy of the directory
 * found by display name and merge the request's non-null fields into it. virtualDirectoryUpdate
 * then resolves the listener and remote policies and applies the remote specs. Removal resolves
 * the port through the inherited lookup and deletes the directory with the same display name.
 */
package com.ralreza.server.restapi.jaxrs.handler.policy;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.BoundRemotePolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.http.HttpListenerPolicy;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.SavingException;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.NodeTypes;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.rbac.AccessException;
import com.ralreza.server.restapi.FSPortNode;
import com.ralreza.server.restapi.jaxrs.exception.FsRestException;
import com.ralreza.server.restapi.jaxrs.model.policy.PolicyReferenceListModel;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.StringUtils;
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
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@ManagedOperation
public class FSPortNodeHandler extends PolicyHandler<FSPortNode>
{
    /**
     * Project node class, turned into a NodeType on each lookup, so a project is found only when
     * it has this node type.
     */
    private final Class<? extends FSProjectNode> _fsProjectNodeClass;

    /**
     * Per-request UriInfo injected by JAX-RS. getFSProjectNode reads the project name from it, so
     * every method that needs the project must run inside a request.
     */
    @Context
    private UriInfo _uriInfo;

    public FSPortNodeHandler(Class<? extends FSProjectNode> fsProjectNodeClass)
    {
        super(FSPortNode.class);
        _fsProjectNodeClass = fsProjectNodeClass;
    }

    /**
     * Only delegates; the override exists to attach the Swagger description and the required "id"
     * path parameter that names the project.
     */
    @Override
    @ApiOperation(value = "REST_API_FS_PROJECT_NODE_POLICY_HANDLER_GET_POLICY_LIST_DESCRIPTION")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id",
            dataType = "string",
            required = true,
            paramType = "path")})
    public PolicyReferenceListModel getPolicyList(@Context UriInfo uriInfo)
    {
        return super.getPolicyList(uriInfo);
    }

    /**
     * The port name comes from the "portId" path parameter, while the owning project comes from
     * "id" through _uriInfo.
     */
    @Override
    @ApiOperation(value = "REST_API_POLICY_HANDLER_GET_POLICY_DESCRIPTION")
    @ApiImplicitParams(
        @ApiImplicitParam(name = "id",
                dataType = "string",
                required = true,
                paramType = "path"))
    public final Response getPolicy(@ApiParam(required = true) @PathParam("portId") String id) throws Exception
    {
        return super.getPolicy(id);
    }

    @Override
    @ApiOperation(value = "REST_API_POLICY_HANDLER_UPDATE_POLICY_DESCRIPTION")
    @ApiImplicitParams(
        @ApiImplicitParam(name = "id",
                dataType = "string",
                required = true,
                paramType = "path"))
    public Response updatePolicy(@ApiParam(required = true) @PathParam("portId") String id,
                                 @Valid FSPortNode policy) throws Exception
    {
        return super.updatePolicy(id, policy);
    }

    @Override
    @ApiOperation(value = "REST_API_POLICY_HANDLER_DELETE_POLICY_DESCRIPTION")
    @ApiImplicitParams(
        @ApiImplicitParam(name = "id",
                dataType = "string",
                required = true,
                paramType = "path"))
    public Response removePolicy(@ApiParam(required = true) @PathParam("portId") String portId) throws Exception
    {
        return super.removePolicy(portId);
    }

    /**
     * Resolves the project for the current request, using the node type built from the class given
     * to the constructor.
     */
    private final FSProjectNode getFSProjectNode()
    {
        return FSPortNodeHandler.getFsProjectNode(_uriInfo.getPathParameters(), NodeTypes.getNodeType(_fsProjectNodeClass));
    }

    /**
     * Takes the "id" path parameter as the project name and finds a project of the given type. It
     * throws FsRestException with 404 when there is none. It returns a clone made by
     * cloneManagedNode rather than the node NamespaceManager holds.
     */
    static FSProjectNode getFsProjectNode(MultivaluedMap<String, String> pathParameters, NodeType nodeType)
    {
        String name = pathParameters.getFirst("id");

        FSProjectNode node = NamespaceManager.getInstance().findProjectNode(name, nodeType);

        if (node == null)
        {
            throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_POLICY_NOT_FOUND", name),
                    Response.Status.NOT_FOUND);
        }

        return NamespaceManager.cloneManagedNode(node, false);
    }

    /**
     * Builds one FSPortNode per virtual directory of the project, in the order
     * getVirtualDirectories returns them.
     */
    @Override
    protected List<FSPortNode> getManagedObjects()
    {
        NamespaceManager nsMgr = NamespaceManager.getInstance();
        Integer projectId = getFSProjectNode().getId();
        List<FSPortNode> fsPortNodes = new ArrayList<FSPortNode>();
        try
        {
            for (FSVirtualDirectoryNode fsVirtualDirectoryNode : nsMgr.getVirtualDirectories(projectId))
            {
                fsPortNodes.add(createFSPortNode(fsVirtualDirectoryNode));
            }
        }
        catch (UnboundNodeException e)
        {
            // The overridden signature declares no checked exceptions, so UnboundNodeException is
            // rethrown as an unchecked IllegalStateException.
            throw new IllegalStateException(e.getMessage(), e);
        }

        return fsPortNodes;
    }

    /**
     * Copies the directory's fields into a new FSPortNode, with the display name as the reference
     * name and getPath as the virtual path.
     */
    private FSPortNode createFSPortNode(FSVirtualDirectoryNode fsVirtualDirectoryNode)
    {
        FSPortNode fsPortNode = new FSPortNode();
        try
        {
            fsPortNode.setReferenceName(fsVirtualDirectoryNode.getDisplayName());
        }
        catch (ValidationException e)
        {
            // If setReferenceName throws ValidationException, the stack trace is printed and the
            // remaining fields are still copied, so the port is returned without its reference
            // name.
            e.printStackTrace();
        }
        fsPortNode.setDescription(fsVirtualDirectoryNode.getDescription());
        fsPortNode.setAclPolicyName(fsVirtualDirectoryNode.getAclPolicyName());
        fsPortNode.setErrorTemplateName(fsVirtualDirectoryNode.getErrorTemplateName());
        fsPortNode.setRequestFilterPolicy(fsVirtualDirectoryNode.getRequestFilterPolicy());
        fsPortNode.setAccessWsdl(fsVirtualDirectoryNode.isAccessWsdl());
        fsPortNode.setListenerPolicy(fsVirtualDirectoryNode.getListenerPolicy());
        fsPortNode.setUseRemotePolicy(fsVirtualDirectoryNode.isUseRemotePolicy());
        fsPortNode.setRemotePolicy(fsVirtualDirectoryNode.getRemotePolicy());
        fsPortNode.setVirtualPath(fsVirtualDirectoryNode.getPath());
        fsPortNode.setRemotePath(fsVirtualDirectoryNode.getRemotePath());
        fsPortNode.setVirtualPathCaseInsensitivity(fsVirtualDirectoryNode.isVirtualPathCaseInsensitive());
        fsPortNode.setEnableVirtualHostRegExp(fsVirtualDirectoryNode.isEnableVirtualHostRegExp());
        fsPortNode.setEnabled(fsVirtualDirectoryNode.isEnabled());
        fsPortNode.setAltProtocol(fsVirtualDirectoryNode.getAltProtocol());
        fsPortNode.setAltHost(fsVirtualDirectoryNode.getAltHost());
        fsPortNode.setUseAltLocation(fsVirtualDirectoryNode.isUseAltLocation());
        fsPortNode.setAltPort(fsVirtualDirectoryNode.getAltPort());
        fsPortNode.setVirtualHost(fsVirtualDirectoryNode.getVirtualHost());
        return fsPortNode;
    }

    /**
     * Returns the first directory whose display name equals id. It returns null when none matches,
     * leaving the not-found handling to the caller.
     */
    @Override
    protected FSPortNode getManagedObjectInternal(String id)
    {
        NamespaceManager nsMgr = NamespaceManager.getInstance();
        Integer projectId = getFSProjectNode().getId();
        FSPortNode fsPortNode = null;
        try
        {
            for (FSVirtualDirectoryNode fsVirtualDirectoryNode : nsMgr.getVirtualDirectories(projectId))
            {
                // Matching here is case-sensitive, while getFSVirtualDirectoryNode matches
                // ignoring case. "Api" and "api" can therefore resolve differently for reads and
                // for updates.
                if (DeepObjects.deepEquals(fsVirtualDirectoryNode.getDisplayName(), id))
                {
                    fsPortNode = createFSPortNode(fsVirtualDirectoryNode);
                    break;
                }
            }
        }
        catch (UnboundNodeException e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return fsPortNode;
    }

    /**
     * Looks the directory up by the body's display name, not by the path id. It then merges the
     * body into that copy, applies the listener and remote settings, and builds the response from
     * the updated copy.
     */
    @Override
    protected FSPortNode updateManagedObjectInternal(FSPortNode policy) throws Exception
    {
        FSVirtualDirectoryNode fsVirtualDirectoryNode = getFSVirtualDirectoryNode(policy.getDisplayName());
        updateFsVirtualDirectoryNode(policy, fsVirtualDirectoryNode);
        virtualDirectoryUpdate(fsVirtualDirectoryNode);
        return createFSPortNode(fsVirtualDirectoryNode);
    }

    /**
     * A null String field in the request leaves the stored value unchanged. The four boolean flags
     * and useAltLocation are always overwritten with the request's values. For example, a body
     * that sets only description "x" changes the description and also replaces accessWsdl, enabled
     * and the other flags. useRemotePolicy is not copied here; virtualDirectoryUpdate derives it.
     */
    private void updateFsVirtualDirectoryNode(FSPortNode fsPortNode, FSVirtualDirectoryNode fsVirtualDirectoryNode) throws ValidationException
    {
        String aclPolicyName = fsPortNode.getAclPolicyName();
        if (aclPolicyName != null)
        {
            fsVirtualDirectoryNode.setAclPolicyName(aclPolicyName);
        }

        String errorTemplateName = fsPortNode.getErrorTemplateName();
        if (errorTemplateName != null)
        {
            fsVirtualDirectoryNode.setErrorTemplateName(errorTemplateName);
        }

        String requestFilterPolicy = fsPortNode.getRequestFilterPolicy();
        if (requestFilterPolicy != null)
        {
            fsVirtualDirectoryNode.setRequestFilterPolicy(requestFilterPolicy);
        }

        String listenerPolicy = fsPortNode.getListenerPolicy();
        if (listenerPolicy != null)
        {
            fsVirtualDirectoryNode.setListenerPolicyName(listenerPolicy);
        }

        String remotePolicy = fsPortNode.getRemotePolicy();
        if (remotePolicy != null)
        {
            fsVirtualDirectoryNode.setRemotePolicyName(remotePolicy);
        }

        String remotePath = fsPortNode.getRemotePath();
        if (remotePath != null)
        {
            fsVirtualDirectoryNode.setRemotePath(remotePath);
        }

        String virtualPath = fsPortNode.getVirtualPath();
        if (virtualPath != null)
        {
            fsVirtualDirectoryNode.setPath(virtualPath);
        }

        fsVirtualDirectoryNode.setAccessWsdl(fsPortNode.isAccessWsdl());
        fsVirtualDirectoryNode.setVirtualPathCaseInsensitive(fsPortNode.isVirtualPathCaseInsensitivity());
        fsVirtualDirectoryNode.setEnableVirtualHostRegExp(fsPortNode.isEnableVirtualHostRegExp());
        fsVirtualDirectoryNode.setEnabled(fsPortNode.isEnabled());

        String altProtocol = fsPortNode.getAltProtocol();
        if (altProtocol != null)
        {
            fsVirtualDirectoryNode.setAltProtocol(altProtocol);
        }

        String altHost = fsPortNode.getAltHost();
        if (altHost != null)
        {
            fsVirtualDirectoryNode.setAltHost(altHost);
        }

        fsVirtualDirectoryNode.setUseAltLocation(fsPortNode.isUseAltLocation());

        String altPort = fsPortNode.getAltPort();
        if (altPort != null)
        {
            fsVirtualDirectoryNode.setAltPort(altPort);
        }

        String virtualHost = fsPortNode.getVirtualHost();
        if (virtualHost != null)
        {
            fsVirtualDirectoryNode.setVirtualHost(virtualHost);
        }
        
        String description = fsPortNode.getDescription();
        if (description != null)
        {
        	fsVirtualDirectoryNode.setDescription(description);
        }
    }

    /**
     * Matches the display name ignoring case. It takes a node copy by id and then clones that
     * copy. UnboundNodeException is reported as 400 Bad Request.
     */
    private FSVirtualDirectoryNode getFSVirtualDirectoryNode(String id)
    {
        NamespaceManager manager = NamespaceManager.getInstance();
        FSVirtualDirectoryNode virtualNode = null;

		try
		{
			for (FSVirtualDirectoryNode virtualDirectory : manager
					.getVirtualDirectories(getFSProjectNode().getId()))
			{
				if(virtualDirectory.getDisplayName().equalsIgnoreCase(id))
				{
					virtualNode = (FSVirtualDirectoryNode)NamespaceManager.getNodeCopy(
							virtualDirectory.getId(), false);
					break;
				}
			}
		}
		catch (UnboundNodeException e)
		{
			throw new FsRestException(e.getMessage(), Response.Status.BAD_REQUEST);
		}

        return NamespaceManager.cloneManagedNode(virtualNode, false);
    }

    @Override
    protected void removeManagedObjectInternal(String id) throws Exception
    {
        NamespaceManager nsMgr = NamespaceManager.getInstance();
        // Resolves the port through getManagedObject first, then looks the directory up again by
        // its exact display name. Nothing is removed when that second lookup finds nothing.
        String displayName = getManagedObject(id).getDisplayName();
        FSVirtualDirectoryNode node = null;
        // getVirtualDirectories is called without a catch here, so UnboundNodeException propagates
        // unchanged through the throws Exception clause.
        for (FSVirtualDirectoryNode virtualDirectory : nsMgr.getVirtualDirectories(getFSProjectNode().getId()))
        {
            if (DeepObjects.deepEquals(virtualDirectory.getDisplayName(), displayName))
            {
                node = virtualDirectory;
                break;
            }
        }
        
        if(node != null)
        {
        	// Removal goes by node id and type through the manager's logging removal.
        	nsMgr.removeNodeWithLogging(node.getId(), node.getType());
        }
    }

    /**
     * Resolves the listener and remote policy names stored on the merged directory against
     * CommunicationManager. It sets the proxy flags and applies the resulting remote specs through
     * NamespaceManager.
     */
    private void virtualDirectoryUpdate(FSVirtualDirectoryNode virtualDirectory) throws Exception
    {
        String listenerPolicyName = virtualDirectory.getListenerPolicy();
        String remoteServer = virtualDirectory.getRemotePolicy();
        String remotePath = virtualDirectory.getRemotePath();
        String virtualPath = virtualDirectory.getPath();

        CommunicationManager communicationManager = CommunicationManager.getInstance();
        NamespaceManager namespaceManager = NamespaceManager.getInstance();

        AbstractNetworkPolicy listenerPolicy = null;
        // An empty listener name skips the lookup entirely, leaving listenerPolicy null.
        if (!StringUtils.isEmpty(listenerPolicyName))
        {
        	listenerPolicy = communicationManager.getNetworkPolicy(listenerPolicyName);
        }

        if (listenerPolicy != null)
        {
            virtualDirectory.setListenerPolicyName(listenerPolicyName);
            // The virtual path is written back only for an HTTP listener with a non-empty path.
            if (listenerPolicy instanceof HttpListenerPolicy && !StringUtils.isEmpty(virtualPath))
            {
                virtualDirectory.setPath(virtualPath);
            }
        }
        else if (!StringUtils.isEmpty(virtualPath))
        {
            throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_LISTENER_NOT_FOUND", listenerPolicyName),
                Response.Status.NOT_FOUND);
        }

        AbstractNetworkPolicy remoteNetworkPolicy = null;
        if (!StringUtils.isEmpty(remoteServer))
        {
        	remoteNetworkPolicy = communicationManager.getNetworkPolicy(remoteServer);
        }

        BoundRemotePolicy [] remoteSpecs;
        // A resolvable remote policy turns on show-all-remote, proxy mode and use-remote-policy.
        // It replaces any existing specs with a single spec built from the remote policy name and
        // remote path.
        if (remoteNetworkPolicy != null)
        {
            virtualDirectory.setShowAllRemote(true);
            virtualDirectory.setProxyMode(true);
            virtualDirectory.setUseRemotePolicy(true);
            BoundRemotePolicy boundRemotePolicy = new BoundRemotePolicy();
            boundRemotePolicy.setRemotePolicyName(remoteServer);
            boundRemotePolicy.setRemotePath(remotePath);
            remoteSpecs = new BoundRemotePolicy[] {boundRemotePolicy};
        }
        else
        {
        	// Without a remote policy, the directory's existing specs are kept, and each one gets
        	// the directory's current remote path.
        	remoteSpecs = namespaceManager.getRemoteSpecs(virtualDirectory.getId());

        	for (BoundRemotePolicy remoteSpec : remoteSpecs)
        	{
        		remoteSpec.setRemotePath(remotePath);
        	}

        	// A single spec without a remote path means no remote proxying
        	if (remoteSpecs.length == 1 && StringUtils.isBlank(remoteSpecs[0].getRemotePath()))
        	{
        		virtualDirectory.setShowAllRemote(false);
        		virtualDirectory.setProxyMode(false);
        		virtualDirectory.setUseRemotePolicy(false);
        	}
        }

        try
        {
            // Checked exceptions of the four listed types become 404 Not Found; any other
            // exception propagates as thrown.
            namespaceManager.applyRemoteSpecs(virtualDirectory, remoteSpecs);
        }
        catch (PolicyNotFoundException | SavingException | UnboundNodeException | AccessException e)
        {
            throw new FsRestException(e.getMessage(), Response.Status.NOT_FOUND);
        }
    }
}

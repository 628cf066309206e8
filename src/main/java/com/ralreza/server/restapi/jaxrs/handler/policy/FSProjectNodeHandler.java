/*
 * Serves project nodes of the type given to the constructor over REST. Creation through
 * createPolicy takes an FSPseudoProjectNode, creates the project through createOrUpdateProject,
 * and then configures the project's first virtual directory from the listener, remote and path
 * fields. createOrUpdatePolicyInternal updates an existing project, creates one only when the path
 * id equals the body name, and otherwise rejects the call. Creation fills server-side defaults,
 * runs the update path, and removes the new node if anything fails. A copy endpoint clones a
 * project and optionally renames it, removing the clone on failure. Reads return clones of the
 * managed nodes.
 */
package com.ralreza.server.restapi.jaxrs.handler.policy;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DeletingException;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.SavingException;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.FSAggregateWsdlNode;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.rbac.AccessException;
import com.ralreza.server.restapi.FSPseudoProjectNode;
import com.ralreza.server.restapi.jaxrs.exception.FsRestException;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.util.validation.Validators;
import com.ralreza.util.validation.constraints.Required;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

@ManagedOperation
public class FSProjectNodeHandler<T extends FSProjectNode> extends NodeHandler<T>
{
    /**
     * Audit logger that records a back-out whenever a freshly created project is removed after a
     * failure.
     */
    private static final TypedLogger AUDIT_LOG = LoggingManager.getInstance().getAuditLogger();

    @Context
    private UriInfo _uriInfo;

    public FSProjectNodeHandler(Class<T> clazz)
    {
        super(clazz);
    }

    /**
     * Checks run in order: the source must exist, only copy parameters may be present, and newId
     * must not clash. Only then is the project copied. When newId is empty, the copy keeps the
     * name copyProjectNode gave it and is not persisted again here. The response is 201 with a
     * Location built from the clone's display name.
     */
    @ApiOperation(value = "REST_API_POLICY_HANDLER_CREATE_POLICY_COPY_DESCRIPTION")
    public final Response createFSProjectNodeCopy(@Context UriInfo uriInfo,
                                                  @ApiParam(required = true) @Required @PathParam("id") String id,
                                                  @ApiParam @QueryParam("newId") String newId)
    {
        validateResourceExists(id);
        validateParameters(VALID_COPY_PARAMETERS);
        validateConflictingResourceDoesNotExist(newId);

        FSProjectNode clone = null;
        NamespaceManager manager = NamespaceManager.getInstance();

        try
        {
            clone = manager.copyProjectNode(getManagedObject(id));

            if (!StringUtils.isEmpty(newId))
            {
                manager.setProjectName(clone, newId);
                manager.persistNode(clone);
            }
        }
        catch (PolicyNotFoundException | SavingException | UnboundNodeException | AccessException | ValidationException e)
        {
            // Cleanup runs only when the copy was created. It looks the clone up by newId because
            // the rename may already have been persisted. A failed removal is printed, and the
            // original error still becomes 400.
            if (clone != null)
            {
                FSProjectNode existingClone = manager.findProjectNode(newId, clone.getType());

                if (existingClone != null)
                {
                    try
                    {
                        manager.removeNode(existingClone.getId(), existingClone.getType());
                    }
                    catch (DeletingException | UnboundNodeException | AccessException e1)
                    {
                        e1.printStackTrace();
                    }
                }
            }

            throw new FsRestException(e, Status.BAD_REQUEST);
        }

        return Response.created(getUri(uriInfo, clone.getDisplayName()))
                       .entity(clone)
                       .build();
    }

    /**
     * Creates the project first, then writes the new node id into the request so
     * updateManagedObjectInternal targets that node. idpGroup is taken from the new node only when
     * the request left it empty. persistentSessions is forced to false, and the default character
     * encoding always comes from the new node. On any failure, the node is logged, removed and the
     * original exception rethrown.
     */
    @Override
    protected T createManagedObjectInternal(T policy) throws Exception
    {
        NamespaceManager nsMgr = NamespaceManager.getInstance();
        NodeType type = getNodeType();
        FSProjectNode node = nsMgr.createProject(policy.getDisplayName(), policy.getDescription(), type);

        Integer nodeId = node.getId();

        // Setting the ID field in order to update the remaining fields
        try
        {
            policy.setId(nodeId);

            if (StringUtils.isEmpty(policy.getIdpGroup()))
            {
                policy.setIdpGroup(node.getIdpGroup());
            }

            policy.setPersistentSessions(false);
            policy.setDefaultCharacterEncoding(node.getDefaultCharacterEncoding());

            return updateManagedObjectInternal(policy);
        }
        catch (Exception e)
        {
            AUDIT_LOG.info("REST_API_RESOURCE_BACK_OUT_POLICY",
                new Object[] {ManagedObjectUtil.describeWithName(node), e.getMessage()},
                e);

            nsMgr.removeNodeWithLogging(nodeId, node.getType());

            throw e;
        }
    }

    /**
     * Skips null entries and returns clones, so callers can change the returned objects without
     * touching the managed nodes.
     */
    @Override
    protected List<T> getManagedObjects()
    {
        List<T> objects = new ArrayList<>();

        for (FSProjectNode node : NamespaceManager.getInstance().getFSProjectNodes(false, getNodeType()))
        {
            if (node != null)
            {
                objects.add((T) NamespaceManager.cloneManagedNode(node, false));
            }
        }

        return objects;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected T getManagedObjectInternal(String id)
    {
        // Returns null when no project of this type has that name.
        FSProjectNode node = NamespaceManager.getInstance().findProjectNode(id, getNodeType());

        return (node == null) ? null : (T) NamespaceManager.cloneManagedNode(node, false);
    }

    /**
     * Because the body's static type is FSPseudoProjectNode, this call binds to the pseudo-node
     * overload, so the virtual directory is configured as well.
     */
    @ApiOperation(value = "REST_API_POLICY_HANDLER_CREATE_POLICY_DESCRIPTION")
    public Response createPolicy(@Context UriInfo uriInfo,
                                 @Valid FSPseudoProjectNode pseudoNode) throws Exception
    {
        return createPolicyInternal(uriInfo, pseudoNode);
    }

    /**
     * Answers 200 with the resulting project for both a create and an update.
     */
    @Override
    @ApiOperation(value = "REST_API_POLICY_HANDLER_CREATE_OR_UPDATE_POLICY_DESCRIPTION")
    public Response createOrUpdatePolicy(@ApiParam(required = true) @PathParam("id") String id,
                                         @Valid T policy) throws Exception
    {
        T resource = createOrUpdatePolicyInternal(id, policy);

        return Response.ok()
                       .entity(resource)
                       .build();
    }

    /**
     * Creates without touching any virtual directory and answers 201 with a Location for the new
     * name.
     */
    @Override
    protected Response createPolicyInternal(UriInfo uriInfo, T policy) throws Exception
    {
        FSProjectNode createdNode = createOrUpdateProject(policy);

        return Response.created(getUri(uriInfo, createdNode.getDisplayName()))
                       .entity(createdNode)
                       .build();
    }

    protected Response createPolicyInternal(UriInfo uriInfo, FSPseudoProjectNode pseudoNode) throws Exception
    {
        // The listener and remote values are read from the pseudo node, which was cast to T for
        // creation. A null result from createOrUpdateProject ends in 400.
        String listenerPolicyName = pseudoNode.getListenerPolicy();
        FSProjectNode createdNode = createOrUpdateProject((T) pseudoNode);

        if (createdNode != null)
        {
            updateVirtualDirectory(listenerPolicyName,
                                   pseudoNode.getRemotePolicy(),
                                   pseudoNode.getVirtualPath(),
                                   pseudoNode.getRemotePath(),
                                   (T) createdNode);
        }
        else
        {
            throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_INVALID_REQUEST"),
                Status.BAD_REQUEST);
        }

        return Response.created(getUri(uriInfo, createdNode.getDisplayName()))
                       .entity(createdNode)
                       .build();
    }

    /**
     * Rejects an existing name first, so this path always creates. Aggregate WSDL nodes are made
     * directly by createAggregateWsdlNode, which skips the defaults and rollback of
     * createManagedObjectInternal. Other types go through createOrUpdatePolicyInternal with the
     * name as id, which then takes the create branch.
     */
    protected T createOrUpdateProject(T policy) throws Exception
    {
        String name = policy.getDisplayName();

        validateConflictingResourceDoesNotExist(name);

        FSProjectNode createdNode;

        if (FSAggregateWsdlNode.class.isAssignableFrom(policy.getClass()))
        {
            createdNode = NamespaceManager.getInstance()
                                          .createAggregateWsdlNode(name, policy.getDescription());
        }
        else
        {
            createdNode = createOrUpdatePolicyInternal(name, policy);
        }

        return (T) createdNode;
    }

    /**
     * Edits a copy of the project's first virtual directory, so the project must have at least
     * one. The listener name is always set, even when null, and the directory is always enabled.
     * If persisting fails, the whole project is removed, the back-out is audited and 400 is
     * returned.
     */
    protected void updateVirtualDirectory(String listenerPolicyName,
                                          String remoteServer,
                                          String virtualPath,
                                          String remotePath,
                                          T pseudoNode) throws UnboundNodeException, ValidationException, DeletingException, AccessException
    {
        NamespaceManager namespaceManager = NamespaceManager.getInstance();
        Integer projectId = pseudoNode.getId();

        List<FSVirtualDirectoryNode> virtualDirectories = namespaceManager.getVirtualDirectories(projectId);
        FSVirtualDirectoryNode copiedVirtualDirectory =
            (FSVirtualDirectoryNode) NamespaceManager.getNodeCopy(virtualDirectories.get(0).getId(), true);

        copiedVirtualDirectory.setListenerPolicyName(listenerPolicyName);

        if (virtualPath != null)
        {
            copiedVirtualDirectory.setPath(virtualPath);
        }

        copiedVirtualDirectory.setEnabled(true);

        // An empty remote name turns proxying and the remote policy off. Otherwise the remote name
        // is set, and the remote path is set only when it is given.
        if (remoteServer == null || StringUtils.isEmpty(remoteServer))
        {
            copiedVirtualDirectory.setProxyMode(false);
            copiedVirtualDirectory.setUseRemotePolicy(false);
        }
        else
        {
            copiedVirtualDirectory.setRemotePolicyName(remoteServer);

            if (remotePath != null)
            {
                copiedVirtualDirectory.setRemotePath(remotePath);
            }
        }

        try
        {
            namespaceManager.persistNode(copiedVirtualDirectory);
        }
        catch (Exception e)
        {
            AUDIT_LOG.info("REST_API_RESOURCE_BACK_OUT_POLICY", new Object[] {ManagedObjectUtil.describeWithName(pseudoNode), e.getMessage()}, e);
            namespaceManager.removeNodeWithLogging(projectId, pseudoNode.getType());
            throw new FsRestException(e, Status.BAD_REQUEST);
        }
    }

    @Override
    protected final T createOrUpdatePolicyInternal(String id, T policy) throws Exception
    {
        FSProjectNode createdNode;

        // managedObjectId holds the body name as sent, before any defaulting from the path id.
        String managedObjectId = policy.getDisplayName();

        if (!StringUtils.isEmpty(id) && StringUtils.isEmpty(managedObjectId))
        {
            policy.setDisplayName(id);
        }

        // Examples: path "A" exists → update; path "A" absent with body "A" → create; path "A"
        // absent with body "B" → ValidationException naming both.
        if (exists(id))
        {
            createdNode = updateManagedObjectInternal(policy);
        }
        else if (DeepObjects.deepEquals(id, managedObjectId))
        {
            createdNode = createManagedObjectInternal(policy);
        }
        else
        {
            throw new ValidationException(ResourceBundleWrapper.LOGGING.getString("REST_API_INVALID_ID_CHANGE", new Object[]{id,
                managedObjectId}));
        }

        return (T) createdNode;
    }

    /**
     * On create, createManagedObjectInternal has already filled an empty idpGroup from the new
     * node. This check therefore rejects a create only if the node also has none.
     */
    @Override
    protected T updateManagedObjectInternal(T policy) throws Exception
    {
        // Validate the IDP group before updating
        Validators.REQUIRED.validate(policy.getIdpGroup(), "idpGroup");

        return super.updateManagedObjectInternal(policy);
    }
}

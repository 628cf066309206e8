/*
 * Builds the Jersey resource models that expose managed-object policies through the admin REST API
 * under /policies. Each class passed to handle is kept only if it carries a PolicyAccess
 * annotation that lists the current connection interface. The operations named in that annotation
 * then decide which GET, POST, PUT and DELETE methods go on its collection, element and
 * sub-resource paths. Every method is bound to a PolicyHandler chosen by createPolicyHandler. Its
 * path and method are recorded with a declared return type in methodReturnTypes, and each
 * registered Resource gets a PolicyResourceInfo in resourceDescriptors; both maps come from the
 * caller and are filled in place.
 */
package com.ralreza.server.restapi.jaxrs;

import com.ralreza.annotation.ObjectType;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.process.node.FSAggregateWsdlNode;
import com.ralreza.server.process.node.FSMessageNode;
import com.ralreza.server.process.node.FSOperationNode;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.node.FSWsdlProjectNode;
import com.ralreza.server.process.node.HtmlProjectNode;
import com.ralreza.server.process.node.JsonProjectNode;
import com.ralreza.server.process.node.Node;
import com.ralreza.server.process.node.RestProjectNode;
import com.ralreza.server.process.task.Document;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.restapi.FSBasePseudoWsdlNode;
import com.ralreza.server.restapi.FSPortNode;
import com.ralreza.server.restapi.FSPseudoHtmlProjectNode;
import com.ralreza.server.restapi.FSPseudoJsonProjectNode;
import com.ralreza.server.restapi.FSPseudoProjectNode;
import com.ralreza.server.restapi.FSPseudoRestProjectNode;
import com.ralreza.server.restapi.FSPseudoWsdlNode;
import com.ralreza.server.restapi.FSPseudoWsdlUpgradeNode;
import com.ralreza.server.restapi.jaxrs.handler.policy.DocumentHandler;
import com.ralreza.server.restapi.jaxrs.handler.policy.FSAggregateWsdlNodeHandler;
import com.ralreza.server.restapi.jaxrs.handler.policy.FSBaseWsdlNodeHandler;
import com.ralreza.server.restapi.jaxrs.handler.policy.FSMessageNodeHandler;
import com.ralreza.server.restapi.jaxrs.handler.policy.FSOperationNodeHandler;
import com.ralreza.server.restapi.jaxrs.handler.policy.FSPortNodeHandler;
import com.ralreza.server.restapi.jaxrs.handler.policy.FSProjectNodeHandler;
import com.ralreza.server.restapi.jaxrs.handler.policy.FSVirtualDirectoryNodeHandler;
import com.ralreza.server.restapi.jaxrs.handler.policy.FSWsdlProjectNodeHandler;
import com.ralreza.server.restapi.jaxrs.handler.policy.HtmlProjectNodeHandler;
import com.ralreza.server.restapi.jaxrs.handler.policy.JsonProjectNodeHandler;
import com.ralreza.server.restapi.jaxrs.handler.policy.KeyPairHandler;
import com.ralreza.server.restapi.jaxrs.handler.policy.NetworkPolicyHandler;
import com.ralreza.server.restapi.jaxrs.handler.policy.NodeHandler;
import com.ralreza.server.restapi.jaxrs.handler.policy.PolicyHandler;
import com.ralreza.server.restapi.jaxrs.handler.policy.RestProjectNodeHandler;
import com.ralreza.server.restapi.jaxrs.handler.policy.TaskListHandler;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyAccess;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyOperation;
import com.ralreza.server.restapi.jaxrs.model.policy.OperationsNodeReferenceListModel;
import com.ralreza.server.restapi.jaxrs.model.policy.OperationsReferenceListModel;
import com.ralreza.server.restapi.jaxrs.model.policy.PolicyReferenceListModel;
import com.ralreza.server.restapi.jaxrs.resource.AdminResource;
import com.ralreza.server.security.access.ConnectionInterface;
import com.ralreza.server.security.pki.FSTrustedKeyPair;
import com.ralreza.util.ClasspathRoot;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.ResultHandler;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.menus.MenuId;
import com.ralreza.web.menus.MenuManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.MediaType;

import org.apache.commons.lang.ArrayUtils;
import org.glassfish.jersey.server.model.Resource;
import org.glassfish.jersey.server.model.ResourceMethod;

/**
 * Acts as the per-class callback of a classpath scan: each managed-object class found is turned
 * into zero or more Jersey resources. handleException turns any scan failure into an
 * IllegalStateException.
 */
public final class PolicyResourceRegistrar implements ResultHandler<ManagedObject>
{
    /**
     * Root segment shared by every generated path, so an annotation resource name of "widgets"
     * yields "/policies/widgets" for the collection and "/policies/widgets/{id}" for one element.
     */
    private static final String policiesPath  = "/policies"; //$NON-NLS-1$

    /**
     * Shared with the caller: one entry per registered Resource, holding the menu id,
     * privileged-only flag and managed-object class that describe it.
     */
    private final Map<Resource, AdminResource> resourceDescriptors;
    /**
     * Shared with the caller: maps each bound path-and-method key to the class the handler method
     * is declared to return, such as PolicyReferenceListModel for list calls or Void for delete
     * and transfer.
     */
    private final Map<ResourceMethodKey, Class<?>> methodReturnTypes;
    /**
     * Keyed by handler class, not by model class; when a create or create-or-update method is
     * bound through one of these handlers, the mapped class is recorded as the return type instead
     * of the handler's own managed-object class. LinkedHashMap keeps insertion order, though
     * lookups here only use containsKey and get.
     */
    private final Map<Class<?>, Class<?>> pseudoNodeClasses = new LinkedHashMap<Class<?>, Class<?>>();
    /**
     * Handler classes whose form-encoded PUT binds the "...Form" variant of update and
     * create-or-update; only DocumentHandler is added.
     */
    private final Set<Class<? extends PolicyHandler<?>>> documentHandlers = new HashSet<Class<? extends PolicyHandler<?>>>();
    /**
     * Handler classes whose form-encoded POST on a collection binds createPolicyForm instead of
     * createPolicy: DocumentHandler plus FSWsdlProjectNodeHandler.
     */
    private final Set<Class<? extends PolicyHandler<?>>> formHandlers = new HashSet<Class<? extends PolicyHandler<?>>>();
    /**
     * Filter applied in registerPolicyModel; a class is registered only when this value is among
     * its annotation's connections. It defaults to REST_API until setConnectionInterface is
     * called.
     */
    private ConnectionInterface connectionInterface = ConnectionInterface.REST_API;

    /**
     * Stores the two caller-owned maps by reference, so every later registration lands directly in
     * them. The handler sets and the pseudo-node table are fixed here and never change afterwards.
     */
    public PolicyResourceRegistrar( final Map<Resource, AdminResource> descriptors, 
                                    final Map<ResourceMethodKey, Class<?>> returnTypes )
    {
        this.documentHandlers.add( DocumentHandler.class );

        // Copying documentHandlers first makes every document handler a form handler as well, so
        // the two sets stay consistent if more document handlers are added above.
        this.formHandlers.addAll( this.documentHandlers );
        this.formHandlers.add( FSWsdlProjectNodeHandler.class );

        this.pseudoNodeClasses.put( FSProjectNodeHandler.class, FSPseudoProjectNode.class );
        this.pseudoNodeClasses.put( RestProjectNodeHandler.class, FSPseudoRestProjectNode.class );
        this.pseudoNodeClasses.put( JsonProjectNodeHandler.class, FSPseudoJsonProjectNode.class );
        this.pseudoNodeClasses.put( HtmlProjectNodeHandler.class, FSPseudoHtmlProjectNode.class );
        this.pseudoNodeClasses.put( FSAggregateWsdlNodeHandler.class, FSAggregateWsdlNode.class );

        this.resourceDescriptors = descriptors;
        this.methodReturnTypes = returnTypes;
    }
    
    /**
     * Must be called before the scan reaches handle; classes already processed keep the result of
     * the filter that was in force when they were seen.
     */
    public void setConnectionInterface( final ConnectionInterface ci )
    {
        this.connectionInterface = ci;
    }

    /**
     * The classpath root is not used; registration depends only on the class and the current
     * connection interface.
     */
    @Override
    public void handle( final ClasspathRoot root, final Class<? extends ManagedObject> type )
    {
        registerPolicyModel( type );
    }

    /**
     * Checks the filters and, when they pass, builds the collection path from the annotation's
     * resource name and hands the class on to registerPolicyResources. Classes without
     * PolicyAccess are ignored quietly here, unlike in getPolicyOperations, which throws.
     */
    private final <T extends ManagedObject> void registerPolicyModel( final Class<T> type )
    {
        final PolicyAccess annotation = type.getAnnotation( PolicyAccess.class );

        // Virtual directory, port and message node types are left out of top-level registration;
        // the shown code reaches them only as child resources under a project element, through
        // registerChildResources.
        if( annotation != null &&
            !FSVirtualDirectoryNode.class.isAssignableFrom( type ) &&
            !FSPortNode.class.isAssignableFrom( type ) &&
            !FSMessageNode.class.isAssignableFrom( type ) &&
            ArrayUtils.contains( annotation.connections(), this.connectionInterface ) )
        {
            final String path = annotation.resourceName();
            registerPolicyResources( type, (PolicyResourceRegistrar.policiesPath + "/" + path) ); //$NON-NLS-1$
        }
    }

    /**
     * Uses two builders, one for the collection path and one for "{path}/{id}". Operations that
     * need their own sub-path (openapi.json, fsg, transfer, upgrade, copy, import) are built and
     * registered at once as separate resources. The two main builders are registered only at the
     * end, and only if they received a method. One handler instance, made by createPolicyHandler,
     * serves every method of this class except the WSDL create and upgrade paths and the child
     * resources.
     */
    private final <T extends ManagedObject> void registerPolicyResources( final Class<T> type, final String path )
    {
        final Resource.Builder builder = Resource.builder( path );
        // Resource names are the simple class name with a suffix, so two scanned classes that
        // share a simple name in different packages get the same resource name.
        builder.name( type.getSimpleName() + "_resource" );
        final String elementPath = (path + "/{id}");
        final Resource.Builder elementBuilder = Resource.builder( elementPath );
        elementBuilder.name( type.getSimpleName() + "_element_resource" );

        final PolicyHandler<?> handler = createPolicyHandler(type );
        // A LinkedHashSet of the annotation's operations; duplicates collapse, and only membership
        // is tested below.
        final Set<PolicyOperation> operations = getPolicyOperations( type );

        if( operations.contains( PolicyOperation.GET_POLICY_LIST ) )
        {
            addGetPolicyListMethod( path, handler, builder );
        }

        if( operations.contains( PolicyOperation.GET_POLICY ) )
        {
            addGetPolicyMethod( elementPath, handler, elementBuilder );
        }

        if( operations.contains( PolicyOperation.GET_OPEN_API ) )
        {
            // With path "/policies/widgets" this gives "/policies/widgets/{id}/openapi.json", a
            // single GET that produces application/json and records a String return type.
            final String openApiPath = elementPath + "/openapi.json";
            final Resource.Builder openApiResourceBuilder = Resource.builder( openApiPath );

            bindResourceMethod( openApiPath, openApiResourceBuilder.addMethod( "GET" )
                                                                   .produces( "application/json" ),
                                handler, "getOpenApiSpec", String.class );
            registerResource( openApiResourceBuilder.build(), type );
        }

        if( operations.contains( PolicyOperation.EXPORT_FSG ) )
        {	
        	final String fsgPath = elementPath + "/fsg";
            final Resource.Builder fsgResourceBuilder = Resource.builder( fsgPath );
            addExportFsgMethod( fsgPath, handler, fsgResourceBuilder );
            registerResource( fsgResourceBuilder.build(), type );
        }

        if( operations.contains( PolicyOperation.TRANSFER_FSG ) )
        {
        	final String transferPath = elementPath + "/transfer";
            final Resource.Builder transferResourceBuilder = Resource.builder( transferPath );
            addTransferFsgMethod( transferPath, handler, transferResourceBuilder );
            registerResource( transferResourceBuilder.build(), type );
        }

        // A singleton type gets at most an update method on its element path. The else branch
        // covers create, remove and copy, none of which apply to a single instance.
        if( type.getAnnotation( ObjectType.class ).isSingleton() )
        {
            if( operations.contains( PolicyOperation.UPDATE_POLICY ) )
            {
                addUpdatePolicyMethods( elementPath, handler, elementBuilder );
            }
        }
        else
        {
            if( operations.contains( PolicyOperation.CREATE_POLICY ) )
            {
                // WSDL project types are created through a dedicated FSWsdlProjectNodeHandler
                // built on FSPseudoWsdlNode rather than the shared handler. Because
                // FSWsdlProjectNodeHandler is in formHandlers and is also matched by the
                // assignability test in addCreatePolicyMethods, both of its POST variants bind
                // createPolicyForm.
                if( FSWsdlProjectNode.class.isAssignableFrom( type ) )
                {
                    final FSWsdlProjectNodeHandler wsdlHandler = new FSWsdlProjectNodeHandler(FSPseudoWsdlNode.class);
                    addCreatePolicyMethods( path, wsdlHandler, builder );
                    
                    // The upgrade sub-resource exists only for WSDL project types that allow
                    // CREATE_POLICY. It uses the same WSDL handler as their create methods.
                    final String upgradePath = elementPath + "/upgrade";
                    final Resource.Builder upgradeResourceBuilder = Resource.builder( upgradePath );
                    addUpgradePolicyMethods( upgradePath, wsdlHandler, upgradeResourceBuilder );
                    registerResource( upgradeResourceBuilder.build(), type );
                }
                else
                {
                    addCreatePolicyMethods( path, handler, builder );	
                }
            }

            if( operations.contains( PolicyOperation.UPDATE_POLICY ) )
            {
                // When a type can be both created and updated, PUT on an element is bound as
                // create-or-update. WSDL projects are kept on plain updatePolicy because their
                // creation goes through the separate WSDL handler above.
                if( operations.contains( PolicyOperation.CREATE_POLICY ) && !FSWsdlProjectNode.class.isAssignableFrom( type ) )
                {
                    addCreateOrUpdatePolicyMethods( elementPath, handler, elementBuilder );
                }
                else
                {
                    addUpdatePolicyMethods( elementPath, handler, elementBuilder );
                }
            }

            if( operations.contains( PolicyOperation.REMOVE_POLICY ) )
            {
                addRemovePolicyMethod( elementPath, handler, elementBuilder );
            }

            if( operations.contains( PolicyOperation.CREATE_POLICY_COPY ) )
            {
                // With element path "/policies/widgets/{id}" the copy endpoint is
                // "/policies/widgets/{id}/copy", a single POST.
                final String copyPath = elementPath + "/copy";
                final Resource.Builder copyResourceBuilder = Resource.builder( copyPath );
                addCopyPolicyMethod( copyPath, handler, copyResourceBuilder );
                registerResource( copyResourceBuilder.build(), type );
            }
        }

        // The test runs in the reverse direction from the others: it holds when type is
        // FSTrustedKeyPair itself or one of its supertypes. In that case five import endpoints are
        // added under "{path}/import", for example "/policies/keys/import/pkcs12" if the resource
        // name were "keys".
        if( type.isAssignableFrom( FSTrustedKeyPair.class ) )
        {
            final String importPath = path + "/import";
            registerImportMethods( handler, importPath + PolicyResourceRegistrar.pkcs12Path, "importPKCS12" ); //$NON-NLS-1$
            registerImportMethods( handler, importPath + PolicyResourceRegistrar.pkcs1OrPkcs8Path, "importPKCS1OrPKCS8" ); //$NON-NLS-1$
            registerImportMethods( handler, importPath + PolicyResourceRegistrar.jksStorePath, "importJksStore" ); //$NON-NLS-1$
            registerImportMethods( handler, importPath + PolicyResourceRegistrar.fileX509OrPkcs7Path, "importX509Or7File" ); //$NON-NLS-1$
            registerLdapImportMethod( handler, importPath + PolicyResourceRegistrar.ldapX509OrPkcs7Path );
        }

        // Plain projects get virtual directories and WSDL projects get ports, operations and
        // messages. The two predicates exclude each other, so no project type receives both trees.
        if( isPlainProjectNode( type ) )
        {
            this.registerVirtualDirectoriesResource( type, elementPath, type.asSubclass( FSProjectNode.class ) );
        }

        if( isWsdlProjectNode( type ) )
        {
            this.registerPortsResource( type, elementPath, type.asSubclass( FSProjectNode.class ) );
            
            final FSOperationNodeHandler operationHandler = new FSOperationNodeHandler( FSOperationNode.class );
            // Operations hang off a single port, giving "{id}/ports/{portId}/operations" with a
            // list GET that returns OperationsNodeReferenceListModel.
            this.registerOperationsResource( type, elementPath + "/ports/{portId}", operationHandler, OperationsNodeReferenceListModel.class );
            // Message paths come out as ".../ports/{portId}/operations/{operationId}/messages" and
            // ".../messages/{messageId}".
            this.registerMessagesResource( type, elementPath + "/ports/{portId}/operations");
        }
        
        // Aggregate WSDL nodes expose operations directly under their element, with no port
        // segment, and also receive the addWsdlPolicy endpoint.
        if( FSAggregateWsdlNode.class.isAssignableFrom( type ) )
        {
            this.registerOperationsResource( type, elementPath, new FSAggregateWsdlNodeHandler( FSAggregateWsdlNode.class ), OperationsReferenceListModel.class );
            this.addWsdlPolicyResource( type, elementPath );
        }

        // Building the main resources is left until last so that all the optional branches above
        // have had the chance to add methods. An empty builder is dropped so that no descriptor is
        // recorded for a path with no methods.
        final Resource resource = builder.build();

        if( !resource.getAllMethods().isEmpty() )
        {
            registerResource( resource, type );
        }

        final Resource elementResource = elementBuilder.build();

        if( !elementResource.getAllMethods().isEmpty() )
        {
            registerResource( elementResource, type );
        }
    }

    /**
     * True for FSProjectNode types except WSDL projects and aggregate WSDL nodes, which get their
     * own child trees in registerPolicyResources.
     */
    private <T extends ManagedObject> boolean isPlainProjectNode( final Class<T> type )
    {
        return FSProjectNode.class.isAssignableFrom( type ) &&
               !FSWsdlProjectNode.class.isAssignableFrom( type ) &&
               !FSAggregateWsdlNode.class.isAssignableFrom( type );
    }

    private <T extends ManagedObject> boolean isWsdlProjectNode( final Class<T> type )
    {
        return FSWsdlProjectNode.class.isAssignableFrom( type );
    }

    /**
     * Registers a list GET at "{path}/operations" bound to getOperationList with the given model
     * class. It then lets registerChildResources add whatever FSOperationNode's own annotation
     * allows on the same "/operations" path and on "/operations/{operationId}".
     */
    private final void registerOperationsResource( final Class<? extends ManagedObject> type, final String path, final PolicyHandler<?> handler, final Class<?> modelClass )
    {
        final String operationsPath = path + "/operations";
        final Resource.Builder operationsBuilder = Resource.builder( operationsPath );
        this.addGetOperationListMethod( operationsPath, operationsBuilder, handler, modelClass );
        final Resource operationsResource = operationsBuilder.build();

        if( !operationsResource.getAllMethods().isEmpty() )
        {
            this.registerResource( operationsResource, type );
        }

        this.registerChildResources( type, path, handler, "/operations", "/{operationId}", FSOperationNode.class);
    }
    
    /**
     * Adds two POST methods at "{path}/addWsdlPolicy", one for JSON or XML and one for form data,
     * both bound to addWsdlPolicy on a fresh FSBaseWsdlNodeHandler. Both record that handler's
     * managed-object class as the return type.
     */
    private final void addWsdlPolicyResource( final Class<? extends ManagedObject> type, final String path )
    {
        final String wsdlPath = path + "/addWsdlPolicy";
        final Resource.Builder wsdlBuilder = Resource.builder( wsdlPath );
        this.addWsdlPolicyMethods( wsdlPath, new FSBaseWsdlNodeHandler( FSBasePseudoWsdlNode.class ), wsdlBuilder );
        final Resource wsdlResource = wsdlBuilder.build();

        if( !wsdlResource.getAllMethods().isEmpty() )
        {
            this.registerResource( wsdlResource, type );
        }
    }

    /**
     * Registers two PUT methods on the same path that differ only in the media type they consume.
     * Both call upgradePolicy, and both record FSPseudoWsdlUpgradeNode as the declared return
     * type.
     */
    private final void addUpgradePolicyMethods( final String path, final PolicyHandler<?> handler, final Resource.Builder builder )
    {
        ResourceMethod.Builder methodBuilder = builder.addMethod( "PUT" ); //$NON-NLS-1$
        methodBuilder.consumes( MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML );
        methodBuilder.produces( MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML );
        final Class<?> upgradeClass = FSPseudoWsdlUpgradeNode.class;
        this.bindResourceMethod( path, methodBuilder, handler, "upgradePolicy", upgradeClass ); //$NON-NLS-1$

        methodBuilder = builder.addMethod( "PUT" ); //$NON-NLS-1$
        methodBuilder.consumes( MediaType.APPLICATION_FORM_URLENCODED );
        methodBuilder.produces( MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML );
        this.bindResourceMethod( path, methodBuilder, handler, "upgradePolicy", upgradeClass ); //$NON-NLS-1$
    }

    /**
     * Adds "{path}/virtualDirectories" and "{path}/virtualDirectories/{virtualDirectoryId}". The
     * handler is built from the project class, while the allowed operations come from
     * FSVirtualDirectoryNode's annotation.
     */
    private final void registerVirtualDirectoriesResource( final Class<? extends ManagedObject> type, final String path, final Class<? extends FSProjectNode> projectClass )
    {
        this.registerChildResources( type, path, new FSVirtualDirectoryNodeHandler(projectClass), "/virtualDirectories",
        "/{virtualDirectoryId}", FSVirtualDirectoryNode.class );
    }

    /**
     * Builds a collection and an element resource under a parent element. Which methods appear
     * depends on childType's PolicyAccess operations, not on those of the parent type. Both
     * resources are still registered under the parent type, so they take its menu id and
     * privileged flag, and childType must carry the annotation or getPolicyOperations throws.
     */
    private final void registerChildResources( final Class<? extends ManagedObject> type, 
                                               final String parentPath, 
                                               final PolicyHandler<?> handler, 
                                               final String subContextPath, 
                                               final String elementSubContextPath, 
                                               final Class<? extends ManagedObject> childType )
    {
        final String childPath = parentPath + subContextPath;
        final Resource.Builder builder = Resource.builder( childPath );

        final Set<PolicyOperation> operations = getPolicyOperations( childType );

        if( operations.contains( PolicyOperation.GET_POLICY_LIST ) )
        {
            addGetPolicyListMethod( childPath, handler, builder );
        }

        if( operations.contains( PolicyOperation.CREATE_POLICY ) )
        {
            addCreatePolicyMethods( childPath, handler, builder );
        }

        final String elementPath = childPath + elementSubContextPath;
        final Resource.Builder elementBuilder = Resource.builder( elementPath );

        if( operations.contains( PolicyOperation.GET_POLICY ) )
        {
            addGetPolicyMethod( elementPath, handler, elementBuilder );	
        }

        if( operations.contains( PolicyOperation.REMOVE_POLICY ) )
        {
            addRemovePolicyMethod( elementPath, handler, elementBuilder );
        }

        if( operations.contains( PolicyOperation.UPDATE_POLICY ) )
        {
            // Same rule as for top-level types: when creation is also allowed, PUT on a child
            // element acts as create-or-update.
            if( operations.contains( PolicyOperation.CREATE_POLICY ) )
            {
                addCreateOrUpdatePolicyMethods( elementPath, handler, elementBuilder );
            }
            else
            {
                addUpdatePolicyMethods( elementPath, handler, elementBuilder );
            }
        }

        final Resource resource = builder.build();

        if( !resource.getAllMethods().isEmpty() )
        {
            registerResource( resource, type );
        }

        final Resource elementResource = elementBuilder.build();

        if( !elementResource.getAllMethods().isEmpty() )
        {
            registerResource( elementResource, type );
        }
    }

    /**
     * Each import format gets its own one-method resource. Descriptors for all of them use
     * FSTrustedKeyPair's annotation and menu id, whatever type triggered the call.
     */
    private final void registerImportMethods( final PolicyHandler<?> handler, final String path, final String method )
    {
        final Resource.Builder builder = Resource.builder( path );
        this.addImportPolicyMethod( path, handler, builder, method  );
        registerResource( builder.build(), FSTrustedKeyPair.class );
    }

    /**
     * Like registerImportMethods, but consumes form-encoded data instead of multipart and always
     * binds importX509Or7Ldap.
     */
    private final void registerLdapImportMethod( final PolicyHandler<?> handler, final String path )
    {
        final Resource.Builder builder = Resource.builder( path );
        this.addImportX509Or7LdapMethod( path, handler, builder );
        registerResource( builder.build(), FSTrustedKeyPair.class );
    }

    /**
     * Produces "{path}/ports" and "{path}/ports/{portId}", with operations taken from FSPortNode's
     * annotation.
     */
    private final void registerPortsResource( final Class<? extends ManagedObject> type, final String path, final Class<? extends FSProjectNode> projectClass )
    {
        this.registerChildResources(type, path, new FSPortNodeHandler(projectClass), "/ports", "/{portId}", FSPortNode.class );
    }

    private final void registerMessagesResource( final Class<? extends ManagedObject> type, final String path )
    {
        this.registerChildResources(type, path, new FSMessageNodeHandler(FSMessageNode.class), "/{operationId}/messages", "/{messageId}", FSMessageNode.class );
    }

    /**
     * Any failure while scanning a classpath entry stops registration. The entry name is prefixed
     * to the message and the original exception is kept as the cause.
     */
    @Override
    public final void handleException( final Exception e, final ClasspathRoot root, final String entry )
    {
        throw new IllegalStateException( (entry + ": " + e.getMessage()), e ); //$NON-NLS-1$
    }

    /**
     * The collection GET, bound to getPolicyList, with PolicyReferenceListModel recorded as its
     * return type for every type.
     */
    private final void addGetPolicyListMethod( final String path, final PolicyHandler<?> handler, final Resource.Builder builder )
    {
        final ResourceMethod.Builder methodBuilder = builder.addMethod( "GET" ); //$NON-NLS-1$
        methodBuilder.produces( MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML );
        bindResourceMethod( path, methodBuilder, handler, "getPolicyList", PolicyReferenceListModel.class ); //$NON-NLS-1$
    }

    private final void addGetOperationListMethod( final String path, final Resource.Builder builder, final PolicyHandler<?> handler, final Class<?> modelClass )
    {
        final ResourceMethod.Builder methodBuilder = builder.addMethod( "GET" ); //$NON-NLS-1$
        methodBuilder.produces( MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML );
        bindResourceMethod( path, methodBuilder, handler, "getOperationList", modelClass ); //$NON-NLS-1$
    }

    /**
     * The return type comes from the handler rather than the scanned class, so for child resources
     * it is whatever class that child handler was built with.
     */
    private final void addGetPolicyMethod( final String path, final PolicyHandler<?> handler, final Resource.Builder builder )
    {
        final ResourceMethod.Builder methodBuilder = builder.addMethod( "GET" ); //$NON-NLS-1$
        methodBuilder.produces( MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML );
        bindResourceMethod( path, methodBuilder, handler, "getPolicy", handler.getManagedObjectClass() ); //$NON-NLS-1$
    }

    /**
     * Multipart POST that replies in JSON. The handler method name varies by format, and the
     * recorded return type is always SuccessMessage.
     */
    private final void addImportPolicyMethod( final String path,
                                              final PolicyHandler<?> handler, 
                                              final Resource.Builder builder, 
                                              final String method )
    {
        final ResourceMethod.Builder methodBuilder = builder.addMethod( "POST" ); //$NON-NLS-1$
        methodBuilder.consumes( MediaType.MULTIPART_FORM_DATA );
        methodBuilder.produces( MediaType.APPLICATION_JSON );
        bindResourceMethod( path, methodBuilder, handler, method, SuccessMessage.class );
    }

    private final void addImportX509Or7LdapMethod( final String path, final PolicyHandler<?> handler, final Resource.Builder builder )
    {
        final ResourceMethod.Builder methodBuilder = builder.addMethod( "POST" ); //$NON-NLS-1$
        methodBuilder.consumes( MediaType.APPLICATION_FORM_URLENCODED );
        methodBuilder.produces( MediaType.APPLICATION_JSON );
        bindResourceMethod( path, methodBuilder, handler, "importX509Or7Ldap", SuccessMessage.class );
    }

    /**
     * Accepts JSON, XML or form input and responds with application/octet-stream; byte[] is
     * recorded as the return type.
     */
    private final void addExportFsgMethod( final String path, final PolicyHandler<?> handler, final Resource.Builder builder )
    {
        final ResourceMethod.Builder methodBuilder = builder.addMethod( "POST" ); //$NON-NLS-1$
        methodBuilder.consumes( MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.APPLICATION_FORM_URLENCODED);
        methodBuilder.produces( MediaType.APPLICATION_OCTET_STREAM );
        bindResourceMethod( path, methodBuilder, handler, "exportFsg", byte[].class );
    }

    /**
     * Declares no consumed or produced media types, only the POST binding to transferFsg, and
     * records Void as the return type.
     */
    private final void addTransferFsgMethod( final String path, final PolicyHandler<?> handler, final Resource.Builder builder )
    {
        final ResourceMethod.Builder methodBuilder = builder.addMethod( "POST" ); //$NON-NLS-1$
        bindResourceMethod( path, methodBuilder, handler, "transferFsg", Void.class );
    }

    /**
     * Both POST variants share the method name and model class; only the consumed media type
     * differs between the two.
     */
    private final void addWsdlPolicyMethods( final String path, final PolicyHandler<?> handler, final Resource.Builder builder )
    {
        final Class<?> modelClass = handler.getManagedObjectClass();
        ResourceMethod.Builder methodBuilder = builder.addMethod( "POST" ); //$NON-NLS-1$
        methodBuilder.consumes( MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML );
        methodBuilder.produces( MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML );
        final String method = "addWsdlPolicy";
        this.bindResourceMethod( path, methodBuilder, handler, method, modelClass );
        methodBuilder = builder.addMethod( "POST" ); //$NON-NLS-1$
        methodBuilder.consumes( MediaType.APPLICATION_FORM_URLENCODED );
        methodBuilder.produces( MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML );
        this.bindResourceMethod( path, methodBuilder, handler, method, modelClass );
    }

    /**
     * Adds two POSTs to a collection path: JSON or XML input first, then form-encoded input. For
     * example, a RestProjectNodeHandler maps through pseudoNodeClasses to FSPseudoRestProjectNode,
     * and both of its variants bind createPolicy. A DocumentHandler keeps its own managed-object
     * class and binds createPolicy for JSON but createPolicyForm for form data.
     */
    private final void addCreatePolicyMethods( final String path, final PolicyHandler<?> handler, final Resource.Builder builder )
    {
        final Class<?> handlerClass = handler.getClass();
        final Class<?> modelClass = (this.pseudoNodeClasses.containsKey( handlerClass ) ? this.pseudoNodeClasses.get( handlerClass ) : handler.getManagedObjectClass());

        ResourceMethod.Builder methodBuilder = builder.addMethod( "POST" ); //$NON-NLS-1$
        methodBuilder.consumes( MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML );
        methodBuilder.produces( MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML );
        // Uses an assignability test, so subclasses of FSWsdlProjectNodeHandler also take the form
        // method here. The form variant below checks exact membership in formHandlers instead.
        final String method = FSWsdlProjectNodeHandler.class.isAssignableFrom(handlerClass) ? "createPolicyForm" : "createPolicy";
        this.bindResourceMethod( path, methodBuilder, handler, method, modelClass );
        methodBuilder = builder.addMethod( "POST" ); //$NON-NLS-1$
        methodBuilder.consumes( MediaType.APPLICATION_FORM_URLENCODED );
        methodBuilder.produces( MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML );
        this.bindResourceMethod( path, methodBuilder, handler, this.formHandlers.contains( handlerClass ) ? "createPolicyForm" : "createPolicy", modelClass );
    }

    /**
     * Mirrors addCreatePolicyMethods for PUT on an element path, using the same pseudo-node
     * substitution for the return type. The form-encoded variant switches to
     * createOrUpdatePolicyForm only for handlers in documentHandlers.
     */
    private final void addCreateOrUpdatePolicyMethods( final String path, final PolicyHandler<?> handler, final Resource.Builder builder )
    {
        final Class<?> handlerClass = handler.getClass();
        final Class<?> modelClass = (this.pseudoNodeClasses.containsKey( handlerClass ) ? this.pseudoNodeClasses.get( handlerClass ) : handler.getManagedObjectClass());

        ResourceMethod.Builder methodBuilder = builder.addMethod( "PUT" ); //$NON-NLS-1$
        methodBuilder.consumes( MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML );
        methodBuilder.produces( MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML );
        this.bindResourceMethod( path, methodBuilder, handler, "createOrUpdatePolicy", modelClass ); //$NON-NLS-1$

        methodBuilder = builder.addMethod( "PUT" ); //$NON-NLS-1$
        methodBuilder.consumes( MediaType.APPLICATION_FORM_URLENCODED );
        methodBuilder.produces( MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML );
        this.bindResourceMethod( path, methodBuilder, handler, (this.documentHandlers.contains( handlerClass ) ? "createOrUpdatePolicyForm" : "createOrUpdatePolicy"), modelClass );
    }

    /**
     * Unlike the create paths, there is no pseudo-node substitution here; the handler's own
     * managed-object class is always recorded as the return type.
     */
    private final void addUpdatePolicyMethods( final String path, final PolicyHandler<?> handler, final Resource.Builder builder )
    {
        final Class<?> modelClass = handler.getManagedObjectClass();

        ResourceMethod.Builder methodBuilder = builder.addMethod( "PUT" ); //$NON-NLS-1$
        methodBuilder.consumes( MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML );
        methodBuilder.produces( MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML );
        bindResourceMethod( path, methodBuilder, handler, "updatePolicy", modelClass ); //$NON-NLS-1$

        methodBuilder = builder.addMethod( "PUT" ); //$NON-NLS-1$
        methodBuilder.consumes( MediaType.APPLICATION_FORM_URLENCODED );
        methodBuilder.produces( MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML );
        final Class<?> handlerClass = handler.getClass();

        bindResourceMethod( path, methodBuilder, handler, (this.documentHandlers.contains( handlerClass ) ? "updatePolicyForm" : "updatePolicy"), modelClass );
    }

    /**
     * Project nodes are copied through createFSProjectNodeCopy and every other type through
     * createPolicyCopy. Neither branch declares a consumed media type.
     */
    private final void addCopyPolicyMethod( final String path, final PolicyHandler<?> handler, final Resource.Builder builder )
    {
        final ResourceMethod.Builder methodBuilder = builder.addMethod( "POST" ); //$NON-NLS-1$
        final Class<?> modelClass = handler.getManagedObjectClass();

        if( FSProjectNode.class.isAssignableFrom( handler.getManagedObjectClass() ) )
        {
            methodBuilder.produces( MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML );
            bindResourceMethod( path, methodBuilder, handler, "createFSProjectNodeCopy", modelClass ); //$NON-NLS-1$
        }
        else
        {
            methodBuilder.produces( MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML );
            bindResourceMethod( path, methodBuilder, handler, "createPolicyCopy", modelClass ); //$NON-NLS-1$
        }
    }

    /**
     * DELETE on an element path, bound to removePolicy and recorded with a Void return type.
     */
    private final void addRemovePolicyMethod( final String path, final PolicyHandler<?> handler, final Resource.Builder builder )
    {
        final ResourceMethod.Builder methodBuilder = builder.addMethod( "DELETE" ); //$NON-NLS-1$
        bindResourceMethod( path, methodBuilder, handler, "removePolicy", Void.class );
    }

    /**
     * Throws IllegalStateException when the class has no PolicyAccess annotation. Callers use this
     * for child types, which registerPolicyModel never filtered; a missing annotation on a child
     * therefore aborts that parent's registration.
     */
    private static final Set<PolicyOperation> getPolicyOperations( final Class<? extends ManagedObject> type )
    {
        final PolicyAccess annotation = type.getAnnotation( PolicyAccess.class );

        if( annotation == null )
        {
            throw new IllegalStateException( ("Policy model class " + type.getName() + " missing RestApiModelType annotation") );
        }
        
        return new LinkedHashSet<PolicyOperation>( Arrays.asList( annotation.operations() ) );
    }

    /**
     * Looks up the menu id for the given type and its privileged-only flag, then records them as
     * the resource's descriptor. The type must carry PolicyAccess, since its annotation is read
     * without a null check.
     */
    private final <T extends ManagedObject> void registerResource( final Resource resource, final Class<T> type )
    {
        final PolicyAccess annotation = type.getAnnotation( PolicyAccess.class );
        final MenuId menuId = MenuManager.getInstance().getMenuId( type );
        putResourceDescriptor( resource, menuId, annotation.privilegedOnly(), type );
    }

    /**
     * Keys are Resource objects, so each built resource gets its own entry even when two resources
     * share a path string.
     */
    private final void putResourceDescriptor( final Resource resource, 
                                              final MenuId menuId, 
                                              final boolean privilegedAccessOnly, 
                                              final Class<? extends ManagedObject> managedObjectType )
    {
        PolicyResourceInfo info = new PolicyResourceInfo( menuId, privilegedAccessOnly, managedObjectType );
        resourceDescriptors.put( resource, info );
    }

    /**
     * Binds the handler method named methodName to this method builder, then builds it. In Jersey,
     * building a ResourceMethod.Builder also attaches the method to the Resource.Builder it came
     * from, so this call must come before that resource is built. The recorded key combines the
     * path with the built method, so the two PUT variants on one path get separate entries.
     */
    private final void bindResourceMethod( final String path, 
                                           final ResourceMethod.Builder builder, 
                                           final PolicyHandler<?> handler, 
                                           final String methodName, 
                                           final Class<?> returnType )
    {
        builder.handledBy( handler, handler.getHandlerMethod( methodName ) );
        final ResourceMethod method = builder.build();
        final ResourceMethodKey key = new ResourceMethodKey( path, method );
        methodReturnTypes.put( key, returnType );
    }

    /**
     * Chooses the handler family from the first branch whose class is assignable from type,
     * checked in the order written. A type that matches several branches gets the handler of the
     * earliest one, and anything unmatched gets a generic PolicyHandler. Document, TaskList and
     * FSTrustedKeyPair handlers are built on the base class rather than on type itself.
     */
    public static final <T extends ManagedObject> PolicyHandler<?> createPolicyHandler( final Class<T> type )
    {
        final PolicyHandler<?> handler;

        if( Document.class.isAssignableFrom( type ) )
        {
            handler = new DocumentHandler( Document.class );
        }
        else if( TaskList.class.isAssignableFrom( type ) )
        {
            handler = new TaskListHandler( TaskList.class );
        }
        else if( FSTrustedKeyPair.class.isAssignableFrom( type ) )
        {
            handler = new KeyPairHandler( FSTrustedKeyPair.class );
        }
        else if( AbstractNetworkPolicy.class.isAssignableFrom( type ) )
        {
            handler = new NetworkPolicyHandler<>( type.asSubclass( AbstractNetworkPolicy.class ) );
        }
        else if( FSPseudoRestProjectNode.class.isAssignableFrom( type ) )
        {
            // The three pseudo project types are tested before RestProjectNode, JsonProjectNode
            // and HtmlProjectNode. All three of these branches build a RestProjectNodeHandler on
            // the pseudo subclass.
            handler = new RestProjectNodeHandler<>( type.asSubclass( FSPseudoRestProjectNode.class ) );
        }
        else if( FSPseudoHtmlProjectNode.class.isAssignableFrom( type ) )
        {
            handler = new RestProjectNodeHandler<>( type.asSubclass( FSPseudoHtmlProjectNode.class ) );
        }
        else if( FSPseudoJsonProjectNode.class.isAssignableFrom( type ) )
        {
            handler = new RestProjectNodeHandler<>( type.asSubclass( FSPseudoJsonProjectNode.class ) );
        }
        else if( RestProjectNode.class.isAssignableFrom( type ) )
        {
            handler = new RestProjectNodeHandler<>( type.asSubclass( RestProjectNode.class ) );
        }
        else if( JsonProjectNode.class.isAssignableFrom( type ) )
        {
            handler = new JsonProjectNodeHandler<>( type.asSubclass( JsonProjectNode.class ) );
        }
        else if( HtmlProjectNode.class.isAssignableFrom( type ) )
        {
            handler = new HtmlProjectNodeHandler<>( type.asSubclass( HtmlProjectNode.class ) );
        }
        else if( FSAggregateWsdlNode.class.isAssignableFrom( type ) )
        {
            handler = new FSAggregateWsdlNodeHandler<>( type.asSubclass( FSAggregateWsdlNode.class ) );
        }
        else if( FSProjectNode.class.isAssignableFrom( type ) )
        {
            handler = new FSProjectNodeHandler<>( type.asSubclass( FSProjectNode.class ) );
        }
        else if( Node.class.isAssignableFrom( type ) )
        {
            handler = new NodeHandler<>( type.asSubclass( Node.class ) );
        }
        else
        {
            handler = new PolicyHandler<>( type );
        }

        return handler;
    }

    /**
     * Descriptor stored for each registered resource; it carries only the menu id, the privileged
     * flag and the class used to build a description.
     */
    private final static class PolicyResourceInfo implements AdminResource
    {
        private final MenuId menuId;
        private final boolean privilegedAccessOnly;
        private final Class<? extends ManagedObject> managedObjectClass;

        public PolicyResourceInfo( final MenuId menuId, 
                                   final boolean privilegedAccessOnly, 
                                   final Class<? extends ManagedObject> type )
        {
            this.menuId = menuId;
            this.privilegedAccessOnly = privilegedAccessOnly;
            this.managedObjectClass = type;
        }

        @Override
        public final MenuId getMenuId()
        {
            return this.menuId;
        }

        @Override
        public final boolean isPrivilegedAccessOnly()
        {
            return this.privilegedAccessOnly;
        }

        @Override
        public String getDescription()
        {
            // Uses the display name of the managed-object class when one is set. Otherwise it
            // falls back to the lower-cased menu id name, which is passed as the argument to the
            // localized description template.
            final String classDisplayType = (managedObjectClass == null) ? menuId.name().toLowerCase() : ManagedObjectUtil.getClassDisplayType( managedObjectClass );
            return ResourceBundleWrapper.WEBADMIN.getString( "REST_API_RESOURCE_PEER_DESCRIPTION", classDisplayType ); //$NON-NLS-1$
        }

    }

    /**
     * Path suffixes appended to "{collection}/import", one per key-pair import format. They are
     * public, so other code can build the same URLs.
     */
    public static final String pkcs12Path = "/pkcs12"; //$NON-NLS-1$
    public static final String pkcs1OrPkcs8Path = "/pkcs1OrPkcs8"; //$NON-NLS-1$
    public static final String jksStorePath = "/jksStore"; //$NON-NLS-1$
    public static final String fileX509OrPkcs7Path = "/fileX509OrPkcs7"; //$NON-NLS-1$
    public static final String ldapX509OrPkcs7Path = "/ldapX509OrPkcs7"; //$NON-NLS-1$

}

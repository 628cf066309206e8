package com.ralreza.server.restapi.jaxrs.handler.policy;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagedObjectSupport;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.gdm.AgentGroup;
import com.ralreza.server.gdm.GdmManager;
import com.ralreza.server.gdm.ManagedObjectRegistry;
import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.groupremote.GroupRemotePolicy;
import com.ralreza.server.listener.groupremote.Strategy;
import com.ralreza.server.listener.smtp.SmtpListenerPolicy;
import com.ralreza.server.listener.smtp.SmtpRemotePolicy;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.restapi.jaxrs.util.RestApiHelper;
import com.ralreza.server.restapi.jaxrs.exception.FsRestException;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyAccess;
import com.ralreza.server.restapi.jaxrs.model.annotation.PolicyOperation;
import com.ralreza.server.restapi.jaxrs.model.policy.PolicyReferenceListModel;
import com.ralreza.server.restapi.jaxrs.model.policy.PolicyReferenceModel;
import com.ralreza.util.ArrayUtils;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.NaturalOrderComparator;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.WebUtils;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;
import javax.ws.rs.FormParam;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * This is the base policy REST API handler implementation. A REST API handler
 * implementation exists for each "policy" type that the REST API supports.
 * 
 * @param <T>
 *            the managed object type handled
 */
@ManagedOperation
public class PolicyHandler<T extends ManagedObject> {
	
	@Context
	private HttpServletRequest          _httpServletRequest;
	
	@Context
	private UriInfo                     _uriInfo;
    
    protected static final String NAME_PARAM = "name";
    
    protected static final String AGENT_PARAM = "agent";
    
    protected static final String AGENT_GROUP_PARAM = "agentGroup";
    
    protected static final String PASSWORD_PARAM = "password";
    
    public static final Set<String> VALID_COPY_PARAMETERS = ArrayUtils.toSet( new String[]{ "newId", "id" } );
    
    public static final Set<String> VALID_GET_PARAMETERS = ArrayUtils.toSet( new String[]{ "id" } );
    
    private static final Set<String> VALID_TRANSFER_PARAMS = ArrayUtils.toSet( new String[]{ "id", AGENT_GROUP_PARAM } );
    
    private static final Set<String> VALID_FSG_PARAMS = ArrayUtils.toSet( new String[]{ "id", AGENT_PARAM, NAME_PARAM, PASSWORD_PARAM } );
    
    private final Class<T> _managedObjectClass;
    
    public PolicyHandler( Class<T> managedObjectClass ) {
        _managedObjectClass = managedObjectClass;
    }
    
    @ApiOperation( "REST_API_POLICY_HANDLER_GET_POLICY_LIST_DESCRIPTION" )
    public PolicyReferenceListModel getPolicyList(@Context UriInfo uriInfo) {
        PolicyReferenceListModel policyListModel = new PolicyReferenceListModel();
        
        // The handled class must carry PolicyAccess; its declared operations decide below whether
        // each entry gets a URL.
        PolicyOperation[] operations = _managedObjectClass.getAnnotation(PolicyAccess.class).operations();
        
        Set<PolicyOperation> ops = new HashSet(Arrays.asList(operations));
        
        List<T> managedObjects = getManagedObjects();
        // Entries are sorted by name in natural order, so "p2" comes before "p10". Two names that
        // compare equal collapse into a single entry.
        Set<PolicyReferenceModel> policyModels = new TreeSet<PolicyReferenceModel>(new Comparator<PolicyReferenceModel>(){
            @Override
            public int compare(PolicyReferenceModel o1, PolicyReferenceModel o2) {
                return NaturalOrderComparator.NATURAL.compare(o1.getName(), o2.getName());
            }    
        });
        
        for( T to : managedObjects ){
            
            String policyName = getNameForUrl( to );
            URI uri = getUri( uriInfo, policyName );
            
            PolicyReferenceModel rm = new PolicyReferenceModel();
            
            rm.setName( policyName );
            
            // only expose a URL when the policy type can be fetched individually
            if( ops.contains( PolicyOperation.GET_POLICY )){
            rm.setUrl( uri.toString() );
            }
            
            policyModels.add( rm );
        }
        
        policyListModel.setPolicy( Arrays.asList( policyModels.toArray( new PolicyReferenceModel[0] ) ) );
        
        return policyListModel;
    }
    
	@ApiOperation("REST_API_POLICY_HANDLER_GET_POLICY_DESCRIPTION")
    public Response getPolicy( @ApiParam( required = true ) @PathParam( "id" ) String name ) throws Exception {
        
        name = name.trim();
        
        T result = getPolicyInternal( name );
        
        return Response.ok().entity( result ).build();
    }
    
    @ApiOperation("REST_API_POLICY_HANDLER_CREATE_POLICY_DESCRIPTION")
    public Response createPolicy(@Context UriInfo uriInfo, @Valid T policy) throws Exception {
        return createPolicyInternal( uriInfo, policy );
    }
    
    @ApiOperation("REST_API_POLICY_HANDLER_CREATE_OR_UPDATE_POLICY_DESCRIPTION")
    public Response createOrUpdatePolicy( @ApiParam( required = true ) @PathParam( "id" ) String policyId, @Valid T policy ) throws Exception {
        
        policyId = policyId.trim();
        
        T result = createOrUpdatePolicyInternal( policyId, policy );
        
        return addResponseContentType(Response.ok() ).entity(result).build();
    }
    
    /**
     * Applies the content type of the response to the specified response builder.
     * 
     * @param builder
     *            the response builder to apply the types to
     * @return the response builder
     */
    public Response.ResponseBuilder addResponseContentType(Response.ResponseBuilder builder) {
        builder.type(getResponseContentType(_httpServletRequest));
        return builder;
    }
    
    @ApiOperation("REST_API_POLICY_HANDLER_UPDATE_POLICY_DESCRIPTION")
    public Response updatePolicy( @ApiParam( required = true ) @PathParam( "id" ) String policyId, @Valid T policy ) throws Exception{
        
        policyId = policyId.trim();
        
        validateResourceExists(policyId);
        T result = createOrUpdatePolicyInternal( policyId, policy );
        
        return addResponseContentType(Response.ok()).entity(result).build();
        
    }
    
    @ApiOperation("REST_API_POLICY_HANDLER_CREATE_POLICY_COPY_DESCRIPTION")
    public Response createPolicyCopy(@Context UriInfo uriInfo, @ApiParam( required = true ) @PathParam( "id" ) String sourcePolicyName, @ApiParam @QueryParam("newId") String targetPolicyName)
            throws Exception {
        
        sourcePolicyName = sourcePolicyName.trim();
        
        validateResourceExists(sourcePolicyName);
        validateParameters(VALID_COPY_PARAMETERS);
        
        // The target name is trimmed only when one is given. A null or blank target gets a
        // generated name later.
        return createPolicyCopyInternal(uriInfo, sourcePolicyName, targetPolicyName == null ? null : targetPolicyName.trim());
    }
    
    @ApiOperation("REST_API_POLICY_HANDLER_DELETE_POLICY_DESCRIPTION")
    public Response removePolicy( @ApiParam( required = true ) @PathParam( "id" ) String policyId) throws Exception {
        
        policyId = policyId.trim();
        
        validateResourceExists(policyId);
        validateParameters(VALID_GET_PARAMETERS);
        // Manager and dependency failures during removal are reported as 400, carrying the
        // failure's own message.
        try {
            removeManagedObjectInternal(policyId);
        } catch (ManagerException | DependencyException ex) {
            
            throw new FsRestException(ex.getMessage(), Response.Status.BAD_REQUEST);
        }
        return Response.noContent().build();
    }
    
    @ApiOperation("REST_API_POLICY_HANDLER_EXPORT_FSG_DESCRIPTION")
    public final Response exportFsg(@ApiParam( required = true ) @PathParam( "id" ) String name, @ApiParam @QueryParam("agent") String agent, @ApiParam( required = true ) @FormParam("password") String password) throws ValidationException, ManagerException {
        
        name = name.trim();
        
        validateResourceExists(name);
        
        validateParameters(VALID_FSG_PARAMS);
        
        com.ralreza.util.validation.Validators.REQUIRED.validate(password, "password");
        
        String resolvedAgent = RestApiHelper.resolveAgent(agent);
        
        byte[] bytes = getFsgBytes(getManagedObject(name), resolvedAgent, password);
        
        // The file name uses the agent exactly as passed, not the resolved one. For name "p1" and
        // agent "a2" the base is "p1_a2"; with no agent it is "p1".
        String filename = WebUtils.getSuggestedFileName("config", "fsg", (name + (agent == null ? "" : "_" + agent)));
        
        String contentDisposition = WebUtils.getContentDispositionValueForFilename(filename);
        
        Response.ResponseBuilder response = Response.ok(bytes);
        response.header("Content-Disposition", contentDisposition);
        return response.build();
    }
    
    /**
     * Transfers this object to the specified {@link com.ralreza.server.gdm.AgentGroup}.
     * 
     * @return an HTTP status code
     * @throws ValidationException
     *             if particular validations fail against the Policy on the
     *             transfer.
     */
    @ApiOperation("REST_API_POLICY_HANDLER_TRANSFER_FSG_DESCRIPTION")
    public final Response transferFsg(@ApiParam( required = true ) @PathParam( "id" ) String name, @ApiParam( required = true ) @QueryParam("agentGroup") String agentGroupParameter) throws ValidationException {
        
        name = name.trim();
        
        validateResourceExists(name);
        validateParameters(VALID_TRANSFER_PARAMS);
        ManagedObjectUtil.checkNotExists(AgentGroup.class, agentGroupParameter);
        // The group parameter is replaced by its reference name before the group is fetched.
        agentGroupParameter = ManagedObjectUtil.resolveReferenceName(AgentGroup.class, agentGroupParameter);
        AgentGroup agentGroup = GdmManager.getInstance().getAgentGroup(agentGroupParameter);
        List<String> errors = new ArrayList<String>();
        String[] agents = agentGroup.getAgents();
        ManagedObject obj = getManagedObject(name);
        // The object is pushed to every agent in the group. Failures are collected rather than
        // thrown, and any failure makes the whole call answer 502 with all errors listed.
        GdmManager.pushObjectsToAgents(agents, new ManagedObject[] { obj }, errors);
        if (!errors.isEmpty()) {
            throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("", errors.toString()), Response.Status.BAD_GATEWAY);
        }
        return Response.ok().build();
    }
    
    /**
     * Returns the lone <code>public</code>, non-abstract method with the given
     * name. Throws <code>IllegalStateException</code> if there is not exactly
     * one such method.
     * 
     * @param name
     *            the method name
     * @return the matching handler method
     */
    public final Method getHandlerMethod(String name) {
        
        List<Method> found = new ArrayList<Method>();
        
        // The search walks from the runtime class upward and stops at the first class that
        // declares at least one match. An override in a subclass therefore hides the base class
        // method instead of counting as a duplicate.
        for( Class<?> clazz = getClass(); clazz != null && found.isEmpty(); clazz = clazz.getSuperclass() ) {
            for( Method eachMethod : clazz.getDeclaredMethods() ) {
                // Synthetic bridge methods share the name of a generic override and are skipped so
                // one method is not counted twice.
                if (DeepObjects.deepEquals(name, eachMethod.getName()) && !eachMethod.isBridge()) {
                    int modifiers = eachMethod.getModifiers();
                    if (Modifier.isPublic(modifiers) && !Modifier.isAbstract(modifiers)) {
                        found.add(eachMethod);
                    }
                }
            }
        }
        
        if (found.isEmpty()) {
            throw new IllegalStateException("No " + name + "() method declared on " + getClass().getName());
        } else if (found.size() > 1) {
            throw new IllegalStateException("Multiple " + name + "() methods declared on " + getClass().getName() + ": " + found.toString());
        }
        
        return found.get(0);
    }
    
    /**
     * @return the {@link com.ralreza.server.ManagedObject} implementation class
     *         that this handler supports
     */
    public final Class<T> getManagedObjectClass() {
        return _managedObjectClass;
    }
    
    /**
     * <p>
     * Creates an instance of the object from the specified policy definition.
     * Fails if an object with the same name already exists.
     * </p>
     * 
     * @param uriInfo
     *            URI information for building the new resource's URI
     *            response
     * @param object
     *            the object definition
     * @return an HTTP response corresponding to the resource creation attempt
     * @throws Exception
     *             if errors occur creating the resource
     */
    protected Response createPolicyInternal(UriInfo uriInfo, T object) throws Exception {
	    	// The new resource's name comes from the body itself. An object already matching it by
	    	// any name yields 409.
	    	final String referenceName = object.getReferenceName();
            
            validateConflictingResourceDoesNotExist(referenceName);
            T result = createOrUpdatePolicyInternal(referenceName, object);
            
            // The Location header is built from the stored reference name of the result.
            return addResponseContentType(Response.created(getUri(uriInfo, result.getReferenceName()))).entity(result).build();
    }
    
    /**
     * Returns the object with the given name from the back-end services.
     * 
     * @param name
     *            the object's name
     * @return the object
     * @throws FsRestException
     *             if no object could be found with the given name
     */
    protected final T getPolicyInternal( String name ) {
        validateResourceExists(name);
        validateParameters(VALID_GET_PARAMETERS);
        return getManagedObject(name);
    }

    /**
     * Creates the specified object or updates its existing definition.
     * 
     * @param id
     *            the id of the object a may or may not exist
     * @param mo
     *            the definition.
     * @return the updated resource. which may or may not exist
     */
    protected T createOrUpdatePolicyInternal( String id, T mo ) throws Exception {
        
        // A non-blank path id fills in a blank reference or display name, so a body may omit its
        // name.
        if( false == StringUtils.isBlank( id ) ){
            if( StringUtils.isBlank( mo.getReferenceName() ) ){
                mo.setReferenceName( id );
            }
            if( StringUtils.isBlank( mo.getDisplayName() ) ){
                mo.setDisplayName( id );
            }
        }
        
        String modelInternalreferenceName = ManagedObjectUtil.getPreferredName( mo );
        
        // The object's preferred name must equal the path id exactly, case included. A body naming
        // a different object is rejected instead of renaming one.
        if( !DeepObjects.deepEquals( id, modelInternalreferenceName ) ){
            throw new ValidationException( ResourceBundleWrapper.LOGGING.getString( "REST_API_INVALID_ID_CHANGE", new String[]{ id, modelInternalreferenceName } ) );
        }
        
        if(mo instanceof SmtpListenerPolicy){ 
            SmtpListenerPolicy slp = ( SmtpListenerPolicy ) mo;
            SmtpRemotePolicy smtpRemotePolicy = CommunicationManager.getInstance().getSmtpRemotePolicy( slp.getResponsePolicyName() );
            // A listener's response policy must be of the SMTP response subtype; anything else is
            // a 400.
            if( SmtpRemotePolicy.SubType.SMTP_RESPONSE != smtpRemotePolicy.getSubTypeEnum() ){
                throw new FsRestException( ResourceBundleWrapper.LOGGING.getString("REST_API_POLICY_HANDLER_CREATE_POLICY_SMTP_LISTENER", smtpRemotePolicy.getReferenceName() ), Response.Status.BAD_REQUEST );
            }
        } else if( mo instanceof SmtpRemotePolicy ){
            SmtpRemotePolicy rp = ( SmtpRemotePolicy ) mo;
            // Only the protocol-mix subtype keeps a to-address; every other subtype has it cleared
            // before saving.
            if( SmtpRemotePolicy.SubType.PROTOCOL_MIX_REMOTE != rp.getSubTypeEnum() ){
                rp.setToAddress( "" );
            }
        } else if( mo instanceof GroupRemotePolicy ){
            //Check weights or maxSizes based on strategy
            GroupRemotePolicy gp = ( GroupRemotePolicy ) mo;
            Strategy strategy = gp.getStrategy();
            // Only the list matching the strategy is validated and kept; the other list is nulled.
            // Other strategies leave both lists as sent.
            if( Strategy.WEIGHTED == strategy ) {
                validateParameters( gp, gp.getWeights(), "weights" );
                gp.setMaxSizes( null );
            } else if( Strategy.DOC_SIZE == strategy ) {
                validateParameters( gp, gp.getMaxSizes(), "maxSizes" );
                gp.setWeights( null );
            }

        }
        
        // Existence is tested with the same lenient lookup, so an id matching only by display name
        // or case still updates. Create runs its own conflict check.
        if(this.exists( id ) ){
            return updateManagedObjectInternal( mo );
        } else {
            return createManagedObjectInternal( mo );
        }
    }
    
    private void validateParameters( GroupRemotePolicy gp, long[] array, String param ) {
        List<String> remotePolicyNames = gp.getRemotePolicyNames();
        Set<String> strategyParams = gp.getStrategyParams().keySet();

        // When the list length differs from the number of remote policies, each remote policy must
        // already have an entry in the existing strategy params, or the call fails with 400 naming
        // the parameter.
        if( array.length != remotePolicyNames.size() ) {
            for( String name : remotePolicyNames ) {
                if( !strategyParams.contains( name ) ) {
                    throw new FsRestException( ResourceBundleWrapper.LOGGING.getString( "REST_API_POLICY_HANDLER_CREATE_POLICY_GROUP_REMOTE_POLICY", param ), Response.Status.BAD_REQUEST );
                }
            }
        } else {
            //create strategyParamMap here for rest api calls
            Map<String,Long> strategyParamsMap = new HashMap<>();
            // Values pair with remote policies by position. Names [a, b] with weights [3, 1] give
            // {a=3, b=1}, replacing any earlier map.
            for( int i=0; i<remotePolicyNames.size(); i++ ) {
                strategyParamsMap.put( remotePolicyNames.get( i ), array[i] );
            }
            gp.setStrategyParams( strategyParamsMap );
        }
    }

    /**
     * Updates the specified object in the backing stores.
     * 
     * @param object
     *            the object definition
     * @return the updated resource
     * @throws Exception
     *             if there is a failure updating the object.
     */
    protected T updateManagedObjectInternal(T object) throws Exception {
        updateManagedObject(object);
        return object;
    }
    
    /**
     * Creates a copy of the named object.
     * 
     * @param uriInfo
     *            URI information for building the new resource's
     *            URI response
     * @param sourceManagedObjectName
     *            the id or name of the source object from which
     *            a copy will be made
     * @param targetManagedObjectName
     *            the name of the new object, or null or blank if the 
     *            the copy does not need a particular name.
     * @return an HTTP response corresponding to the resource creation
     *         attempt on the named target
     */
    protected final Response createPolicyCopyInternal(UriInfo uriInfo, final String sourceManagedObjectName, String targetManagedObjectName) throws Exception {
        // The conflict check runs before a blank target is replaced by a generated name.
        validateConflictingResourceDoesNotExist(targetManagedObjectName);
        if (StringUtils.isEmpty(targetManagedObjectName)) {
            targetManagedObjectName = ManagedObjectSupport.generateNameFrom(_managedObjectClass, sourceManagedObjectName + "-copy");
        }
        T managedObject = getManagedObject(sourceManagedObjectName);
        // The stored source is cloned so it is left untouched. The copy is renamed, cleared of its
        // system-default flag and saved as a new object.
        managedObject = (T) managedObject.clone();
        managedObject.setReferenceName(targetManagedObjectName);
        managedObject.setDisplayName(targetManagedObjectName);
        managedObject.setSystemDefault(false);

        updateManagedObject(managedObject);

        return addResponseContentType(Response.created(getUri(uriInfo, ManagedObjectUtil.getNameOrReference(managedObject))).entity(managedObject)).build();
    }
    
    /**
     * Removes the specified object.
     * 
     * @param managedObjectName
     *            the id or name of the object to be removed
     * @throws Exception
     *             if the object cannot be removed
     */
    protected void removeManagedObjectInternal( String managedObjectName) throws Exception {
        
        validateResourceExists(managedObjectName);
        validateParameters(VALID_GET_PARAMETERS);
        ManagedObject mo = getManagedObjectInternal(managedObjectName);
        // Removal uses the found object's reference name, so an id matching only by display name
        // or case removes the right object.
        if (mo != null) {
            getManagedObjectAdapter().remove(mo.getReferenceName());
        }
    }
    
    protected String getNameForUrl( T t ) {
        return ManagedObjectUtil.getNameOrReference( t );
    }
    
    /**
     * Saves the specified object.
     * 
     * @param object
     *            the object definition
     */
    protected final void updateManagedObject(T object) throws ManagerException, ValidationException {
        getManagedObjectAdapter().save(object);
    }
    
    /**
     * Returns a new URI by merging the given <code>names</code> with the caller's
     * base URI.
     * 
     * @param uriInfo
     *            the caller's base URI information
     * @param names
     *            the new path segments to be added to the base URI.
     * @return a new URI that appends the given <code>names</code> to the caller's
     *         base URI (which excludes the query/matrix elements)
     */
    protected final URI getUri(UriInfo uriInfo, String names) {
        // The segment is appended to the request's absolute path, which excludes query and matrix
        // parts. A request to ".../policies" with "p1" gives ".../policies/p1".
        return uriInfo.getAbsolutePathBuilder().path(names).build();
    }
    
    /**
     * Creates the specified object in the backing stores.
     * 
     * @param mo
     *            the object definition
     * @return the created resource
     * @throws Exception
     *             if a failure occurs.
     */
    protected T createManagedObjectInternal(T mo) throws Exception {
        validateConflictingResourceDoesNotExist(mo.getReferenceName());
        return updateManagedObjectInternal(mo);
    }
    
    /**
     * Returns all {@link com.ralreza.server.ManagedObject}s of this handler's
     * type.
     * 
     * @return all {@link com.ralreza.server.ManagedObject}s of this handler's
     *         type
     */
    protected List<T> getManagedObjects() {
        List<T> result = new ArrayList<T>();
        // The store may return objects outside the handled class; only instances of it are kept.
        for (ManagedObject mo : this.getManagedObjectAdapter().getAll()) {
            if (_managedObjectClass.isInstance(mo)) {
                result.add((T) mo);
            }
        }
        return result;
    }
    
    /**
     * Returns the {@link com.ralreza.server.ManagedObject} with the given
     * <code>managedObjectId</code>.
     * 
     * @param managedObjectId
     *            the unique identifier for the object to be located
     * @return the located object
     */
    protected final T getManagedObject(String managedObjectId) {
        return this.getManagedObjectInternal(managedObjectId);
    }
    
    /**
     * Looks the object up in the store; if it is not found there, falls back to
     * a case-insensitive match on display or reference name.
     * 
     * @param managedObjectId
     *            the name of the target object
     * @return the target object, or <code>null</code> if none matches
     */
    protected T getManagedObjectInternal(String managedObjectId) {
        ManagedObjectStore<? super T> msf = this.getManagedObjectAdapter();
        T mo = null;
        try {
        // A store failure is printed and treated like a miss, so the lookup falls through to the
        // scan.
        mo = ( T ) msf.get( managedObjectId );
        } catch ( ManagerException e ) {
            e.printStackTrace();
        }
        if(mo == null){
            // On a store miss, the first object whose display or reference name matches
            // case-insensitively is returned; the result is null if none does.
            for( T m : getManagedObjects() ){
                final String displayName = m.getDisplayName();
                final String referenceName = m.getReferenceName();
                
                if( ( displayName.equalsIgnoreCase( managedObjectId ) || referenceName.equalsIgnoreCase( managedObjectId ) ) && _managedObjectClass.isInstance( m ) ){
                    return m;
                }
            }

        }
        return mo;
    }
    
    /**
     * Used by the conflict check; also matches on the preferred name.
     * @param managedObjectId
     * @return The managed object with the given managed object id
     */
    private final T getManagedObjectNonTypeSafe( String managedObjectId ) {
        
        ManagedObject result = getManagedObjectInternal( managedObjectId );
        
        if( null == result ) {
            //look for it by scanning.
            
            List<T> all = getManagedObjects();
            // As a last resort the preferred name is also compared case-insensitively, so the
            // conflict check catches names the plain lookup does not.
            for( ManagedObject mo : all ) {
                String refName = ManagedObjectUtil.getNameOrReference( mo );
                
                if( refName.equalsIgnoreCase( managedObjectId ) ) {
                    result = mo;
                    break;
                }
                
            }
            
        }
        return ( T ) result;
    }
    
    /**
     * @return the {@link com.ralreza.server.gdm.ManagedObjectStore} for this
     *         handler's type
     */
    private final ManagedObjectStore<? super T> getManagedObjectAdapter() {
        // The store is chosen by the handled class given to the constructor.
        return ManagedObjectRegistry.getInstance().getStore( _managedObjectClass );
    }
    
    /**
     * Returns the bytes for the FSG package for the given object.
     * 
     * @param managedObject
     *            the source object
     * @param agentName
     *            the target agent to get the FSG
     * @param password
     *            the package password
     * @return the FSG package bytes
     * @throws ManagerException
     *             if an error occurs retrieving the package
     */
    protected final byte[] getFsgBytes(ManagedObject managedObject, String agentName, String password) throws ManagerException {
        return GdmManager.getInstance().packageObjectsFor(new ManagedObject[] { managedObject }, agentName, password);
    }
    
    /**
     * Throws <code>FsRestException</code> if a resource with the given
     * <code>name</code> does not exist.
     * 
     * @param name
     *            the name to match
     */
    protected final void validateResourceExists(String name) {
        // Existence uses the lenient lookup, so a case-insensitive or display-name match counts. A
        // miss always ends in 404.
        if (!this.exists(name)) {
            try {
                T mo = _managedObjectClass.newInstance();
                mo.setDisplayName(name);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (ValidationException e) {
                e.printStackTrace();
            }
            throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_POLICY_NOT_FOUND", name), Response.Status.NOT_FOUND);
        }
    }
    
    /**
     * Validates the request's parameter names against the given set of allowed
     * values.
     * 
     * @param allowed
     *            the allowed parameter values
     * @throws FsRestException
     *             if any request parameter name is not in the <code>allowed</code>
     *             set
     */
    protected final void validateParameters(Set<String> allowed) {
        
        Set<String> invalidParameters = new HashSet<String>();
        
        // The check applies only when a servlet request was injected; without one every parameter
        // passes.
        if (_httpServletRequest != null) {
            for (Iterator<String> i = ((Set<String>) (Set) _httpServletRequest.getParameterMap().keySet()).iterator(); i.hasNext();) {
                String eachParameter = i.next();
                // Every parameter name outside the allowed set is gathered, so a single 400 lists
                // all of them together.
                if (!allowed.contains(eachParameter)) {
                    invalidParameters.add(eachParameter);
                }
            }
            if (!invalidParameters.isEmpty()) {
                throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_INVALID_PARAMETER", StringUtils.join(invalidParameters, ", ")), Response.Status.BAD_REQUEST);
            }
        }
    }
    
    /**
     * Throws a <code>FsRestException</code> if there is already a resource
     * with the given <code>name</code>.
     * 
     * @param name
     *            the name to match
     */
    protected final void validateConflictingResourceDoesNotExist(String name) {
        // A match by reference, display or preferred name, in any case, is a conflict and yields
        // 409.
        if (getManagedObjectNonTypeSafe(name) != null) {
            throw new FsRestException(ResourceBundleWrapper.LOGGING.getString("REST_API_POLICY_ALREADY_EXISTS", name), Response.Status.CONFLICT);
        }
    }
    
    /**
     * Tests if a resource with the given <code>name</code> exists.
     * 
     * @param name
     *            the name to match
     * @return <code>true</code> if the resource exists, <code>false</code> otherwise
     */
    protected final boolean exists(String name) {
        return this.getManagedObjectInternal(name) != null;
    }
    
    public static MediaType getMediaType(String value) {
        try {
            // A null or unparseable value yields null instead of an exception, letting the caller
            // fall back.
            return MediaType.valueOf(value);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
    
    public static MediaType getResponseContentType(HttpServletRequest request) {
        String accept = request.getHeader("Accept");
        
        MediaType type = null;
        if (accept != null && !"*/*".equals(accept)) {
            type = getMediaType(accept);
        } else {
            type = getMediaType(request.getContentType());
        }
        
        // Anything missing or neither XML- nor JSON-compatible falls back to JSON, so the response
        // type is always set.
        if (type == null || (type.isCompatible(MediaType.APPLICATION_XML_TYPE) == false && type.isCompatible(MediaType.APPLICATION_JSON_TYPE) == false)) {
            type = MediaType.APPLICATION_JSON_TYPE;
        }
        return type;
    }
    
}

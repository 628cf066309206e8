package com.ralreza.server.restapi.jaxrs.handler.policy;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ValidationException;
import com.ralreza.server.gdm.ManagedObjectRegistry;
import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.server.process.task.Document;
import com.ralreza.server.restapi.jaxrs.util.RestApiHelper;
import com.ralreza.util.DeepObjects;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import javax.ws.rs.FormParam;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * The REST API handler for document policies. 
 */
@ManagedOperation
public class DocumentHandler extends PolicyHandler<Document>
{

	/**
	 * @param clazz
	 *            the managed object class for which this handler is used
	 */
	public DocumentHandler( Class<Document> clazz )
	{
		super( clazz );
	}                    
	
	/**
	 * Creates a policy from form parameters
	 *
	 * @param uriInfo
	 *            the URI info
	 * @param referenceName
	 *            the reference name of the policy
	 * @param description
	 *            the description of the policy
	 * @param dcoument
	 *            the document content
	 * @return the response for the created policy
	 */
	 @SuppressWarnings("unused")
	@ApiOperation( "REST_API_POLICY_HANDLER_CREATE_POLICY_DESCRIPTION" )	
	 public Response createPolicyForm(final @Context UriInfo uriInfo, @FormParam("name") @ApiParam(required = true) String referenceName, @FormParam("description") String description, @FormParam("document") String dcoument) throws Exception {
		 
		final Document document = new Document();
		 document.setReferenceName(referenceName);
		 document.setDescription(description);
		 document.setDocument(RestApiHelper.toBytes(dcoument));
		return createPolicy(uriInfo, document);
	 }
	  	
	 /**
	  * Creates or updates an existing policy
	  *
	  * @param id
	  *           the unique identifier of the policy
	  * @param description
	  *           the description of the policy
	  * @param dcoument
	  *           the document content
	  * @return the created/updated policy
	  * @throws Exception
	  */
	 @ApiOperation( "REST_API_POLICY_HANDLER_CREATE_OR_UPDATE_POLICY_DESCRIPTION" )
	 public final Document createOrUpdatePolicyForm(final @PathParam("id" ) @ApiParam(required = true) String id, @FormParam("description") String description, @FormParam("document") String dcoument) throws Exception
	 {
		final Document document = new Document();
		 // The path id doubles as the reference name, so the id consistency check in
		 // createOrUpdatePolicyInternal always passes for form requests.
		 document.setReferenceName(id);
		 document.setDescription(description);
		 document.setDocument(RestApiHelper.toBytes(dcoument));
		 return createOrUpdatePolicyInternal( id, document );
	 }

	@Override
	protected Document createOrUpdatePolicyInternal( String id, Document managedObjectModel ) throws Exception
	{
		// An empty id leaves the model as sent. Otherwise a blank reference name or display name
		// defaults to the id.
		if( !StringUtils.isEmpty( (CharSequence) id ) )
		{
			if( StringUtils.isEmpty( (CharSequence) managedObjectModel.getReferenceName() ) )
			{
				managedObjectModel.setReferenceName( id );
			}
			if( StringUtils.isEmpty( (CharSequence) managedObjectModel.getDisplayName() ) )
			{
				managedObjectModel.setDisplayName( id );
			}
		}

		// Check for inconsistent IDs
		if( !DeepObjects.deepEquals( id, managedObjectModel.getReferenceName() ) )
		{
			// A body whose reference name differs from the path id is rejected, so a policy cannot
			// be renamed through this call.
			throw new ValidationException( ResourceBundleWrapper.LOGGING.getString(
					"REST_API_INVALID_ID_CHANGE", new String[] { id, managedObjectModel.getReferenceName() } ) );
		}

		final Document node;
		if( exists( id ) )
		{
			final Document currentMof = getManagedObjectAdapter().get( id );
            // On update only the document content is copied onto the stored policy. Description
            // and other fields of the request are not applied.
            writeToPolicy(currentMof, managedObjectModel);
			node = updateManagedObjectInternal( currentMof );
		}
		else
		{
			// No policy exists under the id, so the request model is created as sent, with all its
			// fields.
			node = createManagedObjectInternal( managedObjectModel );
		}
		return node;
	}

     private final static ManagedObjectStore<Document> getManagedObjectAdapter() 
     {
     	return ManagedObjectRegistry.getInstance().getStore( Document.class);
     }
	 
	 public void writeToPolicy(Document policy, Document managedObjectModel ) {				
			// A null document leaves the stored content unchanged, so an update without content
			// keeps the previous bytes.
			if(managedObjectModel.getDocument() != null)
			policy.setDocument(managedObjectModel.getDocument());
			
    }

}

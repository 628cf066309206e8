/*
 * Serves REST requests for aggregate WSDL project nodes: it creates one, and it lists the
 * operations that one aggregates. To build the list, it resolves the node from the path id and
 * asks NamespaceManager for the node's aggregated operation ids. It then maps those ids to
 * operation signatures and reduces each signature to a name in a naturally sorted set. Every
 * lookup goes through the NamespaceManager singleton, and the handler keeps no state of its own.
 */
package com.ralreza.server.restapi.jaxrs.handler.policy;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.UnboundNodeException;
import com.ralreza.server.process.node.FSAggregateWsdlNode;
import com.ralreza.server.process.node.FSOperationNode;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.restapi.jaxrs.exception.FsRestException;
import com.ralreza.server.restapi.jaxrs.model.policy.OperationReferenceModel;
import com.ralreza.server.restapi.jaxrs.model.policy.OperationsReferenceListModel;
import com.ralreza.util.NaturalOrderComparator;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.wordnik.swagger.annotations.ApiImplicitParam;
import com.wordnik.swagger.annotations.ApiImplicitParams;
import com.wordnik.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.validation.Valid;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@ManagedOperation
public class FSAggregateWsdlNodeHandler <T extends FSAggregateWsdlNode>  extends FSProjectNodeHandler<T>{

	public FSAggregateWsdlNodeHandler(Class<T> clazz) {
		super(clazz);
	}

	@Override
	@ApiOperation( "REST_API_POLICY_HANDLER_CREATE_POLICY_DESCRIPTION" )
	 public Response createPolicy(@Context UriInfo uriInfo, @Valid T node) throws Exception {
		// Passes the validated node straight to createPolicyInternal and adds nothing of its own.
		return createPolicyInternal(uriInfo, node);
		
	 }
	
	@ApiOperation( "REST_API_POLICY_HANDLER_GET_OPERATION_LIST_DESCRIPTION" )
    @ApiImplicitParams({
        @ApiImplicitParam(name="id",  dataType="string", required=true, paramType="path"),
    })
	public OperationsReferenceListModel getOperationList(@Context UriInfo ui){
		final MultivaluedMap<String, String> pathParams = ui.getPathParameters();
		final String id = pathParams.getFirst( "id" );
		final NamespaceManager namespaceManager = NamespaceManager.getInstance();
		// The id is looked up only among nodes of type FS_AGGREGATE_WSDL_NODE, so a project of
		// another type with the same id gives the 404 below.
		FSAggregateWsdlNode node = (FSAggregateWsdlNode) namespaceManager.findProjectNode( id, NodeType.FS_AGGREGATE_WSDL_NODE );
		if( node == null ) {
			throw new FsRestException( ResourceBundleWrapper.LOGGING.getString( "REST_API_LIBRARY_NOT_FOUND", id ), Response.Status.NOT_FOUND );
		}
		OperationsReferenceListModel operationsReferenceListModel = new OperationsReferenceListModel();
		OperationReferenceModel[] operationReferenceModels;
		try {
			// If resolving the operations throws UnboundNodeException, the trace is printed and
			// the model is returned without its policy list set.
			operationReferenceModels = getOperationReferenceModels(getOperations(node)).toArray(new OperationReferenceModel[0]);
			operationsReferenceListModel.setPolicy(Arrays.asList(operationReferenceModels));
		} catch (UnboundNodeException e) {
			e.printStackTrace();
		}
		
		return operationsReferenceListModel;
	}
	@Nonnull
	private static Set<OperationReferenceModel> getOperationReferenceModels(List<String> operations) {
		// Operations are kept sorted by name
		Set<OperationReferenceModel> sortedOperationReferenceModels = new TreeSet<>((x,y) -> NaturalOrderComparator.NATURAL.compare(x.getName(), y.getName()));
        for(String operation: operations) {
        		// Keeps the text before the first '(', so each signature must contain '(' or
        		// substring throws. The set compares by name only, so overloads merge:
        		// getQuote(int) and getQuote(String) both reduce to getQuote and yield one entry.
        		String op = operation.substring(0 ,operation.indexOf("("));
				OperationReferenceModel orm = new OperationReferenceModel();
				orm.setName(op);
				sortedOperationReferenceModels.add(orm);
        }
        return sortedOperationReferenceModels;
	}
	
	private List<String> getOperations(FSAggregateWsdlNode node) throws UnboundNodeException{
		final NamespaceManager namespaceManager = NamespaceManager.getInstance();
		List<String> mappedOperations = new ArrayList<>();
        List<Integer> operationIds = namespaceManager.getAggregatedOperationIds(node);


        // With no aggregated ids, mapOperationIds is skipped and the empty list becomes an empty
        // sorted set upstream.
        if ( !operationIds.isEmpty() )
        {
            Map<String,Integer> mappedOperationsMap = namespaceManager.mapOperationIds( operationIds );
            for( Map.Entry<String,Integer> entry : mappedOperationsMap.entrySet() )
            {
            	// Only the keys (operation names) are used; the mapped operation ids are ignored.
            	mappedOperations.add(entry.getKey());
            }
        }
    	return mappedOperations;
	}

}

/*
 * Serves REST requests for task lists, using the base handler's lookup, validation and URI
 * building and replacing only the copy operation. A copy checks that the source exists and the
 * parameters are allowed, then checks that the target name is free, or builds one from the source
 * name plus "-copy". It then asks the task list manager for the copy and answers 201 Created with
 * the new URI.
 */
package com.ralreza.server.restapi.jaxrs.handler.policy;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.ManagedObjectSupport;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.process.task.TaskListManager;
import com.ralreza.util.ManagedObjectUtil;
import com.ralreza.util.StringUtils;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * REST API handler for task lists. Copies are made through the
 * {@link TaskListManager}.
 */
@ManagedOperation
public final class TaskListHandler extends PolicyHandler<TaskList> {
	
    public TaskListHandler( Class<TaskList> managedObjectClass ) {
        super( managedObjectClass );
    }
	
    @ApiOperation( "REST_API_POLICY_HANDLER_CREATE_POLICY_COPY_DESCRIPTION" )
    @Override
    public Response createPolicyCopy(@Context UriInfo uriInfo, @ApiParam( required = true ) @PathParam("id") String sourceManagedObjectName, @ApiParam @QueryParam("newId") String targetManagedObjectName) throws Exception {
        validateResourceExists(sourceManagedObjectName);
        validateParameters(VALID_COPY_PARAMETERS);
        TaskList sourceTaskList = getManagedObject(sourceManagedObjectName);
        
        validateConflictingResourceDoesNotExist(targetManagedObjectName);
        if (StringUtils.isEmpty(targetManagedObjectName)) {
            targetManagedObjectName = ManagedObjectSupport.generateNameFrom(TaskList.class, sourceManagedObjectName + "-copy");
        }
        
        TaskListManager taskListManager = TaskListManager.getInstance();
        // The lookup can match a display name regardless of case, so the id is swapped for the
        // reference name that the manager copies by.
        sourceManagedObjectName = sourceTaskList.getReferenceName();
        TaskList taskListCopy = taskListManager.copyTaskListById(sourceManagedObjectName, targetManagedObjectName);

        // Unlike the base copy, this response does not set a content type from the Accept header.
        return Response.created(getUri(uriInfo, ManagedObjectUtil.getNameOrReference(taskListCopy))).entity(taskListCopy).build();
    }

    @Override
    protected TaskList updateManagedObjectInternal(TaskList mo) throws Exception {
        return super.updateManagedObjectInternal(mo);
    }
    
 
}

/*
 * Edits a task that sends the message to a remote endpoint and optionally runs request and
 * response processes. populateTask copies the remote policy, path, propagation flags and the
 * process settings into the form, storing each process type as its enum name.
 * populateTaskDropdowns lists the remotes that have a network policy, plus the task list groups.
 * saveTask first requires a non-blank remote policy and path and returns early when any error
 * exists. Otherwise it writes every field, checks both processes for circular references against
 * the current task list, and asks the task to validate itself before the base save.
 */
package com.ralreza.web.actions;

import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.ListenerEndpoint;
import com.ralreza.server.process.task.AbstractTask;
import com.ralreza.server.process.task.EnrichMessage;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.TaskEnrichMessageForm;
import com.ralreza.web.forms.TaskForm;
import com.ralreza.web.forms.TaskRouteForm;
import com.ralreza.web.uiobjects.UiAbstractNetworkPolicy;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;

public class TaskEnrichMessageAction extends AbstractTaskAction {

	@Override
	protected void populateTask(TaskForm form, ActionErrors actionErrors, HttpServletRequest req, AbstractTask task) throws Exception {
		TaskEnrichMessageForm eichMessForm = (TaskEnrichMessageForm)form;
		EnrichMessage enrichMessage = (EnrichMessage)task;
		if (enrichMessage != null) {
			eichMessForm.setRemotePolicy(enrichMessage.getRemotePolicyName());
			eichMessForm.setRemotePath(enrichMessage.getRemotePath());
			eichMessForm.setPropagateHeaders(enrichMessage.isPropagateHeaders());
			eichMessForm.setPropagateQueryParameters(enrichMessage.isPropagateQueryParameters());
			eichMessForm.setIgnoreHttpErrors(enrichMessage.isIgnoreHttpErrors());

			eichMessForm.setRequestProcess(enrichMessage.getRequestProcessName());
			eichMessForm.setResponseProcess(enrichMessage.getResponseProcessName());

			// Enum names go into the form as strings; saveTask turns them back with
			// ProcessType.valueOf.
			eichMessForm.setRequestProcessType(enrichMessage.getRequestProcessType().name());
			eichMessForm.setResponseProcessType(enrichMessage.getResponseProcessType().name());
		}
	}

	@Override
	protected void populateTaskDropdowns(TaskForm form, ActionErrors errors, HttpServletRequest req) {
		// The base dropdowns are filled first, then the remote and task-list-group lists are
		// added.
		super.populateDropdowns(form);
		TaskEnrichMessageForm enrichForm = (TaskEnrichMessageForm)form;
		CommunicationManager mngr = CommunicationManager.getInstance();
		ListenerEndpoint[] remoteInfos = mngr.getRemoteInfos();
		// The capacity is only an upper bound, because remotes without a network policy are
		// dropped below.
		List<TaskRouteForm.Remote> remotes = new ArrayList<TaskRouteForm.Remote>(remoteInfos.length);
		for (ListenerEndpoint remoteInfo : remoteInfos) {
			String name = remoteInfo.getName();
			try{
				// A remote whose network policy lookup throws PolicyNotFoundException is skipped,
				// so the dropdown lists only remotes that have one.
				UiAbstractNetworkPolicy uiObject = (UiAbstractNetworkPolicy)UiManagedObjectFactory.createUiManagedObject( mngr.getNetworkPolicy(name));
				String remoteUrl = remoteInfo.getRemoteUrl();
				// The remote's name is passed as both the first and second constructor arguments.
				remotes.add(new TaskRouteForm.Remote(name, name, remoteUrl, uiObject.getLinkUrl()));
			}
			catch ( PolicyNotFoundException e){
				//Silently ignore
			}
		}
		WebUtils.sortByProperty(remotes, TaskRouteForm.Remote.class, "name", true);
		enrichForm.setRemotePolicyDropdown(remotes);

		enrichForm.setTaskListGroupDropdown(TaskListGroupAction.getTaskListGroupDropdown());
	}

	@Override
	protected AbstractTask createTask(TaskForm form, ActionErrors errors) throws Exception {
		EnrichMessage task = new EnrichMessage();
		// New tasks start with header propagation explicitly switched off.
		task.setPropagateHeaders(false);
		return task;
	}

	@Override
	protected void saveTask(TaskForm form, ActionErrors actionErrors, HttpServletRequest req, TaskList taskList, AbstractTask task) throws Exception {
		TaskEnrichMessageForm enrichMessForm = (TaskEnrichMessageForm)form;
		EnrichMessage enrichMessage = (EnrichMessage)task;
		if (enrichMessage != null) {

			// isBlank is used, so a value made only of whitespace also counts as missing.
			if (StringUtils.isBlank(enrichMessForm.getRemotePolicy())){
				actionErrors.add("remotePolicy", new ActionMessage("common.error.required"));
			}
			if (StringUtils.isBlank(enrichMessForm.getRemotePath())){
				actionErrors.add("remotePath", new ActionMessage("common.error.required"));
			}

			// Any error, including one recorded before this method ran, returns without touching
			// the task and without calling the base saveTask.
			if(!actionErrors.isEmpty()) return;

			enrichMessage.setRemotePolicyName(enrichMessForm.getRemotePolicy());
			enrichMessage.setRemotePath(enrichMessForm.getRemotePath());
			enrichMessage.setPropagateHeaders(enrichMessForm.isPropagateHeaders());
			enrichMessage.setPropagateQueryParameters(enrichMessForm.isPropagateQueryParameters());
			enrichMessage.setIgnoreHttpErrors(enrichMessForm.isIgnoreHttpErrors());

			// request
			ProcessType requestProcessType = ProcessType.valueOf(enrichMessForm.getRequestProcessType());
			// ProcessType.valueOf throws IllegalArgumentException for a name that is not an enum
			// constant, and NullPointerException for null.
			enrichMessage.setRequestProcessType(requestProcessType);

			final String requestProcess = enrichMessForm.getRequestProcess();
			// The request process is stored before the circular check, so the task keeps it even
			// when an error is then recorded.
			enrichMessage.setRequestProcessName(requestProcess);

			String currentTaskListGroup = taskList.getReferenceName();
			// The check compares the chosen process against the reference name of the task list
			// being edited.
			if (isCircularReference(requestProcessType, requestProcess, currentTaskListGroup)) {

				actionErrors.add("requestProcess", new ActionMessage("common.error.circularReference"));
			}

			// response
			ProcessType responseProcessType = ProcessType.valueOf(enrichMessForm.getResponseProcessType());
			final String responseProcess = enrichMessForm.getResponseProcess();
			if (isCircularReference(responseProcessType, responseProcess, currentTaskListGroup)) {
				actionErrors.add("responseProcess", new ActionMessage("common.error.circularReference"));
			}
			enrichMessage.setResponseProcessName(responseProcess);
			enrichMessage.setResponseProcessType(responseProcessType);
			// Runs only after every field is set, whether or not a circular-reference error was
			// recorded.
			enrichMessage.validate();

		}
		// Still reached when circular-reference errors were added, since only the earlier
		// required-field check returns early.
		super.saveTask(form, actionErrors, req, taskList, task);
	}

}

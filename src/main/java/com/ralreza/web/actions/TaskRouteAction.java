/*
 * Moves a routing task between its stored Route and the edit form. populateTask copies the route's
 * settings into the form. It also builds an action dropdown from every Route.Action value and a
 * remote dropdown from each endpoint the CommunicationManager reports, each with its network
 * policy link. saveTask copies the form back, turns the remote policy off when no name is given,
 * and validates the route before the parent save.
 */
package com.ralreza.web.actions;

import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.listener.ListenerEndpoint;
import com.ralreza.server.process.task.AbstractTask;
import com.ralreza.server.process.task.Route;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.util.Pair;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.TaskForm;
import com.ralreza.web.forms.TaskRouteForm;
import com.ralreza.web.uiobjects.UiAbstractNetworkPolicy;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;

public class TaskRouteAction extends AbstractTaskAction {

	/**
	 * Nothing is filled in when the task is null. Each dropdown entry pairs an enum name with the
	 * key taskRoute.action followed by that name in lower case.
	 */
	@Override
	protected void populateTask(
		TaskForm taskForm,
		ActionErrors errors,
		HttpServletRequest request,
		AbstractTask abstractTask)
		throws Exception {

		TaskRouteForm form = (TaskRouteForm) taskForm;
		Route routeTask = (Route) abstractTask;
		if (routeTask != null) {
			form.setRemotePolicyEnabled(routeTask.isRemotePolicyEnabled());
			form.setRemotePolicyName(routeTask.getRemotePolicyName());
			form.setRemotePathEnabled(routeTask.isRemotePathEnabled());
			form.setRemotePath(routeTask.getRemotePath());
			List<Pair<String, String>> actions = new ArrayList<Pair<String, String>>();
			for (Route.Action action : Route.Action.values()) {
				actions.add(new Pair(action.name(), "taskRoute.action." + action.name().toLowerCase()));
			}
			form.setActionDropdown(actions);
			form.setRouteAction(routeTask.getAction().name());
			CommunicationManager commManager = CommunicationManager.getInstance();
            ListenerEndpoint[] remoteUrls = commManager.getRemoteInfos();
            List<TaskRouteForm.Remote> list = new ArrayList<>(remoteUrls.length);
            String remoteNamePolicy = form.getRemotePolicyName();
            // invalidName stays true until an endpoint name equals the stored policy name, so a
            // null stored name never matches.
            boolean invalidName = true;
            for (ListenerEndpoint listenerEndpoint : remoteUrls) {
                String name = listenerEndpoint.getName();
                // The policy is wrapped in its UI object only to get the link URL shown for the
                // endpoint.
                UiAbstractNetworkPolicy uiNetworkPolicy = (UiAbstractNetworkPolicy) UiManagedObjectFactory.createUiManagedObject(commManager.getNetworkPolicy(name));
                String url = listenerEndpoint.getRemoteUrl();
                if (invalidName && name.equals(remoteNamePolicy)) {
                    invalidName = false;
                }
                list.add(new TaskRouteForm.Remote(name, name, url, uiNetworkPolicy.getLinkUrl()));
            }
            // Sorting happens before the invalid entry is added, so that entry stays first.
            WebUtils.sortByProperty(list, TaskRouteForm.Remote.class, "name", true);
            // keep a stored policy name that no longer exists visible as an invalid option
            if (invalidName && !StringUtils.isEmpty((CharSequence) remoteNamePolicy)) {
                list.add(0, new TaskRouteForm.Remote(remoteNamePolicy, WebUtils.lookupMessage("common.option.invalid", new Object[]{remoteNamePolicy}), "???", ""));
            }
            form.setRemotePolicyDropdown(list);
		}
	}

	@Override
	protected AbstractTask createTask(TaskForm taskForm, ActionErrors errors) throws Exception {
		return new Route();
	}

	@Override
	protected void saveTask(
		TaskForm taskForm,
		ActionErrors errors,
		HttpServletRequest request,
		TaskList list,
		AbstractTask abstractTask)
		throws Exception {
		TaskRouteForm form = (TaskRouteForm) taskForm;
		Route routeTask = (Route) abstractTask;
		if (routeTask != null) {
			// A missing action is stored as null; otherwise the form value must be an exact
			// Route.Action name.
			if (form.getRouteAction() != null) {
				routeTask.setAction(Route.Action.valueOf(form.getRouteAction()));
			} else {
				routeTask.setAction(null);
			}
			// An enabled policy with a blank name is saved as disabled, but the blank name itself
			// is still stored.
			boolean remoteNameEnabled = form.isRemotePolicyEnabled();
			if (StringUtils.isBlank(form.getRemotePolicyName())) {
				remoteNameEnabled = false;
			}
			routeTask.setRemotePolicyEnabled(remoteNameEnabled);
			routeTask.setRemotePolicyName(form.getRemotePolicyName());
			routeTask.setRemotePathEnabled(form.isRemotePathEnabled());
			routeTask.setRemotePath(form.getRemotePath());
			// If validate throws, the parent save is not reached. A null task throws
			// ValidationException instead of saving.
			routeTask.validate();
			super.saveTask(taskForm, errors, request, list, abstractTask);
		} else {
			throw new ValidationException("missing task");
		}
	}
}

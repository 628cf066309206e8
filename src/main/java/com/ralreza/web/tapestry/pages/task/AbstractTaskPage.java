/*
 * Base page for editing one task of type T that belongs to a named task list; subclasses only
 * supply how a blank task is created. The list and task names arrive either as a two-value
 * activation context or as request parameters, and passivation writes them back as context. Before
 * render, WebUtils.getTask resolves the task, with a blank task and an error message if it cannot.
 * On submit, the apply or save button decides between re-rendering and redirecting to the list.
 * New tasks are added to the list; existing ones are modified, and renamed ones are also replaced.
 */
package com.ralreza.web.tapestry.pages.task;

import com.ralreza.server.process.task.AbstractTask;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.process.task.TaskListManager;
import com.ralreza.util.function.ThrowingSupplier;
import com.ralreza.util.StringUtils;
import com.ralreza.util.Tuple;
import com.ralreza.util.resources.ResourceBundleWrapper;
import com.ralreza.web.Action;
import com.ralreza.web.WebUtils;
import com.ralreza.web.tapestry.data.ResourceMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.tapestry5.EventConstants;
import org.apache.tapestry5.EventContext;
import org.apache.tapestry5.ValidationTracker;
import org.apache.tapestry5.annotations.AfterRender;
import org.apache.tapestry5.annotations.Environmental;
import org.apache.tapestry5.annotations.OnEvent;
import org.apache.tapestry5.annotations.Persist;
import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.annotations.RequestParameter;
import org.apache.tapestry5.annotations.SetupRender;
import org.apache.tapestry5.ioc.annotations.Inject;
import org.apache.tapestry5.services.Response;

public abstract class AbstractTaskPage<T extends AbstractTask> {
	
	@Property
	private List<ResourceMessage> messages = new ArrayList<ResourceMessage>();
	@Property
	private String taskListReferenceName;
	@Property
	private String taskDisplayName;
	@Property
	private int index;	
	@Property
	private boolean isNew;
	@Property
	private String selected;
	@Property
	private String taskReferenceName;
	
	@Inject
	private Response response;
	
	private Action _action;
	
	@Property
	@Persist
	private T task;

	@Environmental
	private ValidationTracker _validationTracker;

	
	@OnEvent(EventConstants.ACTIVATE)
	void onActivate(EventContext context) {
		// Only a context of exactly two values is taken as list name and task name. Any other
		// count leaves the fields as they were.
		if (context.getCount() == 2) {
			String[] values = context.toStrings();
			taskListReferenceName = values[0];
			taskReferenceName = values[1];
		}
	}

	@OnEvent(EventConstants.ACTIVATE)
	void onActivate(@RequestParameter(value = "taskListReferenceName", allowBlank = true) String taskListReferenceName, @RequestParameter(value = "taskReferenceName", allowBlank = true) String taskReferenceName,
			@RequestParameter(value = "new", allowBlank = true) boolean isNew, @RequestParameter(value = "selected", allowBlank = true) String selected) {
		// Parameters are applied only when a list name is present. A blank task name does not
		// overwrite one already set from the context.
		if (taskListReferenceName != null) {
			this.taskListReferenceName = taskListReferenceName;
			if (!StringUtils.isEmpty(taskReferenceName))
				this.taskReferenceName = taskReferenceName;
			this.isNew = isNew;
			this.selected = selected;
		}
	}
    
    @OnEvent(EventConstants.PASSIVATE)
    Object[] onPassivate() {
        // A null task name becomes an empty string, so the passivated context always has two
        // values and passes the count check in onActivate on the next request.
        return new Object[] { taskListReferenceName, StringUtils.nullToEmpty(taskReferenceName) };
    }
    
    
	protected abstract ThrowingSupplier<AbstractTask, Exception> getTaskCreator();

    @SetupRender
    void setupRender() throws Exception {
    	// The (index, isNew) tuple and the selected value guide the lookup. The callback lets
    	// WebUtils.getTask write a new position back into the index field.
    	task = (T) WebUtils.getTask(TaskListManager.getInstance().getTaskList(taskListReferenceName), getTaskCreator(), Tuple.of(index, isNew), taskListReferenceName, new String[]{selected}, taskReferenceName, (newIndex) -> {
    		index = newIndex;
    	});
    	// When no task is found, an error message naming the list is shown, and a blank task from
    	// the subclass creator is rendered instead.
    	if (task == null) {
    		messages.add(new ResourceMessage(ResourceBundleWrapper.WEBADMIN.getString("common.error.policyNotFound", StringUtils.nullToEmpty(taskListReferenceName))));
    		task = (T) getTaskCreator().get();
    	}
    	taskReferenceName = task.getReferenceName();
    	taskDisplayName = task.getDisplayName(); 	
    }


	@OnEvent(value = EventConstants.SELECTED, component = "apply")
	public void onSelectedFromApply() {
		_action = Action.APPLY;
	}

	@OnEvent(value = EventConstants.SELECTED, component = "save")
	public void onSelectedFromSave() {
		_action = Action.SAVE;
	}

	@OnEvent(value = EventConstants.SUCCESS)
	Object onSuccess() {
		TaskListManager instance = TaskListManager.getInstance();
		TaskList taskList = instance.getTaskList(taskListReferenceName);
		try {
			if (isNew) {
	    		// The supplier reuses the session-persisted task that holds the submitted edits,
	    		// and creates one only if none exists. Afterwards isNew is set to false, so later
	    		// submits take the modify branch.
	    		task = (T) WebUtils.getTask(taskList, () -> task == null ? getTaskCreator().get() : task, Tuple.of(index, isNew), taskListReferenceName, new String[]{selected}, taskReferenceName, (newIndex) -> {
	    			index = newIndex;
	    		});
				instance.addTask(task);
				instance.modifyTaskList(taskList);
				isNew = false;
			} else {
				instance.modifyTask(task);
				String oldReferenceName = task.getReferenceName();
				String oldDisplayName = task.getDisplayName();
				// After modifyTask, the task's reference name is compared with the truncated name
				// built from the list name and current display name. If it no longer starts with
				// that name, replaceTask is called with the old names.
				String oldLink = TaskListManager.truncateName(TaskListManager.qualifyReferenceName(taskList.getReferenceName(), oldDisplayName)); 
				if (!oldReferenceName.startsWith(oldLink))
					instance.replaceTask(taskList, task, oldReferenceName, oldDisplayName);
			}
			messages.add(new ResourceMessage("task.configurationSaved"));
			// Apply returns null to re-render the same page with the saved message. Save redirects
			// to the list instead.
			if (_action.isApply())
				return null;
			try {
				response.sendRedirect(taskList.getLink());
			} catch (IOException e) {
				// The wrapped IOException is caught by the outer handler and shown as a form
				// error.
				throw new RuntimeException(e);
			}
		} catch (Exception e) {
			_validationTracker.recordError(e.getMessage());
		}
		return null;
	}
	
	@AfterRender
	void afterRender() {
		// Messages are cleared after each render, so each one is shown once.
		messages.clear();
	}
}

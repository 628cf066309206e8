/*
 * Edits a loop task that runs a process for each item of an attribute, optionally asynchronously,
 * with a result attribute. populateTask copies the task into the form and then calls the base
 * populate. saveTask checks every field before writing any, so on any error the task stays
 * unchanged and the base save is skipped.
 */
package com.ralreza.web.actions;

import com.ralreza.server.process.task.AbstractTask;
import com.ralreza.server.process.task.ForLoop;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.util.StringUtils;
import com.ralreza.web.forms.TaskForLoopForm;
import com.ralreza.web.forms.TaskForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;

public class TaskForLoopAction extends AbstractTaskAction {

	@Override
	protected void populateTask(TaskForm form, ActionErrors errors, HttpServletRequest req, AbstractTask task) throws Exception {
		TaskForLoopForm forLoopForm = (TaskForLoopForm)form;
		ForLoop forLoop = (ForLoop)task;

		forLoopForm.setItemAttribute(forLoop.getItemAttribute());
		forLoopForm.setItemsAttribute(forLoop.getItemsAttribute());

		forLoopForm.setProcess(forLoop.getProcess());
		// The process type is held in the form as its enum name and parsed back with valueOf in
		// saveTask.
		forLoopForm.setProcessType(forLoop.getProcessType().name());
		forLoopForm.setAsynchronous(forLoop.isAsynchronous());
		forLoopForm.setResultAttribute(forLoop.getResultAttribute());
		
		// The base class populates the shared task fields after the loop-specific ones.
		super.populateTask(forLoopForm, errors, req, task);
	}

	@Override
	protected void saveTask(TaskForm form, ActionErrors errors, HttpServletRequest req, TaskList taskList, AbstractTask task) throws Exception {
		TaskForLoopForm forLoopForm = (TaskForLoopForm)form;
		
		String itemAttribute = forLoopForm.getItemAttribute();
		if (StringUtils.isEmpty(itemAttribute)) {
			errors.add("itemAttribute", new ActionMessage("common.error.required"));
		}

		String itemsAttribute = forLoopForm.getItemsAttribute();
		if (StringUtils.isEmpty(itemsAttribute)) {
			errors.add("itemsAttribute", new ActionMessage("common.error.required"));
		}
		
		String process = forLoopForm.getProcess();
		if (StringUtils.isEmpty(process)) {
			errors.add("process", new ActionMessage("common.error.required"));
		}
		String currentTaskListGroup = taskList.getReferenceName();
		// valueOf throws for an unknown or null type name instead of recording a form error.
		ProcessType processType = ProcessType.valueOf(forLoopForm.getProcessType());
		// The circular-reference check runs even when the process was already reported as missing,
		// so the process field can carry two errors.
		if (isCircularReference(processType, process, currentTaskListGroup)) {
			errors.add("process", new ActionMessage("common.error.circularReference"));
		}
	
		String resultAttribute = forLoopForm.getResultAttribute();
		boolean asynchronous = forLoopForm.isAsynchronous();
		// A result attribute is required only for asynchronous loops; a synchronous loop may leave
		// it empty.
		if (asynchronous) {
			if( StringUtils.isEmpty( resultAttribute)) {
				errors.add("resultAttribute", new ActionMessage("common.error.required"));
			}
		}
		
		// Errors recorded before this method ran also stop the save here.
		if(!errors.isEmpty()) return;
		
		ForLoop forLoop = (ForLoop)task;
		forLoop.setItemAttribute(itemAttribute);
		forLoop.setItemsAttribute(itemsAttribute);
		
		forLoop.setProcess(process);
		forLoop.setProcessType(processType);
		forLoop.setAsynchronous(asynchronous);
		forLoop.setResultAttribute(resultAttribute);
		
		super.saveTask(forLoopForm, errors, req, taskList, task);
	}

	@Override
	protected AbstractTask createTask(TaskForm form, ActionErrors errors) throws Exception {
		// The new loop is empty; every field is set in saveTask.
		return new ForLoop();
	}

}

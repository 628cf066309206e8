/*
 * Fills a Struts TaskForm with the fields every task shares and forwards to the "success" view,
 * attaching a help page path when one is known. execute reads the mapping parameter to tell a new
 * task from an existing one, and populateForm resolves the task list named on the form. For an
 * existing task it copies that task's fields, checks the whole list for an identify task, and
 * loads the error template dropdown. Failures are collected into the request's ActionErrors rather
 * than thrown.
 */
package com.ralreza.web.actions;

import com.ralreza.server.listener.error.ErrorManager;
import com.ralreza.server.process.task.AbstractTask;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.process.task.TaskListManager;
import com.ralreza.util.NaturalOrderComparator;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.TaskForm;
import com.ralreza.web.menus.MenuManager;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Controller for common fields in tasks.
 */
public class TaskAction extends Action {
   public ActionForward execute(ActionMapping mapping, ActionForm form,
                                HttpServletRequest request, HttpServletResponse response) throws Exception {
      ActionErrors errors = WebUtils.getOrCreateErrors(request);
      TaskForm taskForm = (TaskForm) form;

      String forwardName = "success";
      String parameter = mapping.getParameter();  // how the action was called
      // The mapping parameter "new" means no task exists yet at the form's index, so populateForm
      // skips copying task-specific fields.
      boolean createNewTask = "new".equals(parameter);
      populateForm(taskForm, errors, createNewTask);
      // Errors gathered while populating are passed along with the forward name to
      // WebUtils.findForward.
      ActionForward retval = WebUtils.findForward(request, mapping, forwardName, errors);

      String action = retval.getPath();
      // The help path is looked up from the resolved forward's path, and the request attribute is
      // set only when the lookup gives a non-empty value.
      String helpName = MenuManager.getInstance().getHelpPath(action, null, null);
      if (!StringUtils.isEmpty(helpName)) {
         request.setAttribute("helpPath", helpName);
      }
      return retval;
   }

   /**
    * Populates all form elements shared by all tasks. Error messages are stored if necessary.
    */
   protected void populateForm(TaskForm taskForm, ActionErrors errors, boolean createNewTask) {
      try {
         int idx = taskForm.getIndex();
         TaskListManager taskListManager = TaskListManager.getInstance();
         TaskList taskList = taskListManager.getTaskList(taskForm.getTaskListReferenceName());
         String[] refNames = taskList.getTaskReferenceNames();
         taskForm.setTaskListDisplayName(taskList.getDisplayName());
         if (!createNewTask) {
            // The form index selects a reference name from the list; an index outside the array
            // throws, and the catch below reports it.
            AbstractTask task = taskListManager.getTask(refNames[idx]);
            taskForm.setTaskDisplayName(task.getDisplayName());
            taskForm.setOnError(task.getOnError());
            taskForm.setErrorTemplateName(task.getErrorTemplateName());
         }
         // The loop stops at the first identify task and skips null lookups; the flag is only ever
         // set to true here, never cleared.
         for (String refName : refNames) {
            AbstractTask task = taskListManager.getTask(refName);
            if (task != null && task.isIdentify()) {
               taskForm.setHasIdentifyTask(true);
               break;
            }
         }
         populateDropdowns(taskForm);
      }
      catch (Exception e) {
         WebUtils.addError(errors, e);
      }
   }

   private void populateDropdowns(TaskForm taskForm) {
      ErrorManager errorManager = ErrorManager.getInstance();
      List<String> errorTemplateDropdown = errorManager.listTemplateNames();
      // Natural ordering sorts embedded numbers by value, so "t2" comes before "t10".
      errorTemplateDropdown.sort(NaturalOrderComparator.NATURAL);
      taskForm.setErrorTemplateDropdown(errorTemplateDropdown);
   }
}

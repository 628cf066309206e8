/*
 * Handles JavaScript tasks through the inherited task action. Its own hooks supply the
 * script-specific parts. The "view" parameter writes the stored script straight to the response as
 * UTF-8 plain text. Every other parameter goes to the inherited execute. populateTask puts the
 * task's options on the form as enum names, and saveTask turns those names back into enum values.
 * An upload replaces the stored script.
 */
package com.ralreza.web.actions;

import com.ralreza.server.process.task.AbstractTask;
import com.ralreza.server.process.task.ExecuteJavaScript;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.TaskExecuteJSForm;
import com.ralreza.web.forms.TaskForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Struts action of the JavaScript task: the uploaded script, its result mapping, and the script
 * itself shown as text ("view").
 */
public class TaskExecuteJSAction extends AbstractTaskAction {

   @Override
   public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
         HttpServletResponse response) throws Exception {
      // "view" never reaches the inherited execute.
      if ("view".equals(mapping.getParameter())) {
         ActionErrors errors = WebUtils.getOrCreateErrors(request);
         TaskForm taskForm = (TaskForm) form;
         ExecuteJavaScript task = (ExecuteJavaScript) getTask(taskForm, errors, getTaskList(taskForm));
         // A task that cannot be found is passed on as null, together with the errors gathered
         // while looking it up.
         WebUtils.streamToBrowser(task == null ? null : task.getScript(), response, errors, "text/plain; charset=utf-8");
         // A null forward tells Struts the response has already been written.
         return null;
      }
      return super.execute(mapping, form, request, response);
   }

   @Override
   protected void populateTask(TaskForm taskForm, ActionErrors errors, HttpServletRequest request, AbstractTask task)
         throws Exception {
      TaskExecuteJSForm form = (TaskExecuteJSForm) taskForm;
      ExecuteJavaScript js = (ExecuteJavaScript) task;
      form.setFileName(js.getFileName());
      // Enum names are stored so that saveTask can read them back with valueOf.
      form.setJsonHandling(js.getJsonHandlingOption().name());
      form.setJsonAttributeName(js.getJsonAttributeName());
      form.setJsonOutputMapping(js.getJsonOutputMapping().name());
      form.setNonJsonAttributeName(js.getOutputAttributeName());
      form.setNonJsonOutputMapping(js.getNonJsonOutputMapping().name());
   }

   @Override
   protected void saveTask(TaskForm taskForm, ActionErrors errors, HttpServletRequest request, TaskList taskList,
         AbstractTask task) throws Exception {
      TaskExecuteJSForm form = (TaskExecuteJSForm) taskForm;
      ExecuteJavaScript js = (ExecuteJavaScript) task;
      // A new script replaces the stored one; without an upload the stored script stays.
      if (form.getScript() != null && !StringUtils.isEmpty(form.getScript().getFileName())) {
         // readDocument reports read failures into errors, and only a clean read replaces the
         // script and its file name.
         byte[] script = readDocument(form.getScript(), errors);
         if (errors.isEmpty()) {
            js.setScript(script);
            js.setFileName(form.getScript().getFileName());
         }
      } else if (js.getScript() == null) {
         errors.add("script", new ActionMessage("common.error.noFileSelected"));
      }
      if (form.getJsonHandling() != null) {
         // A name that is not an option makes valueOf throw IllegalArgumentException, which leaves
         // this method.
         js.setJsonHandlingOption(ExecuteJavaScript.JSONHandlingOption.valueOf(form.getJsonHandling()));
      }
      if (form.getJsonOutputMapping() != null) {
         js.setJsonOutputMapping(ExecuteJavaScript.OutputMappingOption.valueOf(form.getJsonOutputMapping()));
      }
      if (form.getNonJsonOutputMapping() != null) {
         js.setNonJsonOutputMapping(ExecuteJavaScript.OutputMappingOption.valueOf(form.getNonJsonOutputMapping()));
      }
      // Attribute names are copied as posted, null included.
      js.setJsonAttributeName(form.getJsonAttributeName());
      js.setOutputAttributeName(form.getNonJsonAttributeName());
      // The inherited save runs last, after the script fields have been set, and gets the same
      // errors.
      super.saveTask(taskForm, errors, request, taskList, task);
   }

   @Override
   protected AbstractTask createTask(TaskForm form, ActionErrors errors) throws Exception {
      // A fresh task has no script, so the first save needs an upload.
      return new ExecuteJavaScript();
   }
}

/*
 * Base Struts action for editing one task inside a task list. execute chooses between creating,
 * saving and loading by the mapping parameter, then forwards through WebUtils according to the
 * errors gathered. Each path resolves the task list from the form and obtains the task through
 * WebUtils with createTask as the factory. It copies the display name and error settings between
 * form and task and calls the overridable populateTask and saveTask hooks; the base saveTask
 * stores tasks through TaskListManager. Static helpers read uploads under size limits, check
 * direct circular references and report oversized files.
 */
package com.ralreza.web.actions;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.error.ErrorManager;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.task.AbstractTask;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.process.task.TaskListGroup;
import com.ralreza.server.process.task.TaskListManager;
import com.ralreza.util.BinaryDataUnit;
import com.ralreza.util.LimitExceededException;
import com.ralreza.util.NaturalOrderComparator;
import com.ralreza.util.StreamUtils;
import com.ralreza.util.StringUtils;
import com.ralreza.util.Tuple;
import com.ralreza.util.ZipEntryProcessor;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.TaskForm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.upload.FormFile;
import org.mortbay.jetty.servlet.ServletHttpRequest;

public abstract class AbstractTaskAction extends Action {
   /**
    * Shifting a byte count right by this many bits gives whole megabytes, e.g. 104,857,600 >> 20 =
    * 100.
    */
   public static final int MB_SHIFT = 20;

   @Override
   public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
         HttpServletResponse response) throws Exception {
      ActionErrors errors = WebUtils.getOrCreateErrors(request);
      ActionMessages messages = WebUtils.getOrCreateMessages(request);

      // "save" and "apply" run the same code; any other parameter, including none, loads the
      // existing task with its dropdowns.
      String op = mapping.getParameter();
      // The mapping must bind a TaskForm, or this cast throws ClassCastException.
      TaskForm taskForm = (TaskForm) form;
      if ("new".equals(op)) {
         create(taskForm, errors, request);
      } else if ("save".equals(op)) {
         save(taskForm, errors, messages, request);
      } else if ("apply".equals(op)) {
         save(taskForm, errors, messages, request);
      } else {
         populateForm(taskForm, errors, request);
         populateDropdowns(taskForm);
         populateTaskDropdowns(taskForm, errors, request);
      }
      return WebUtils.findForward(request, mapping, errors);
   }

   /** Called to populate the form in {@code save()} and {@code populateForm()} */
   protected void populateTask(TaskForm form, ActionErrors errors, HttpServletRequest request, AbstractTask task)
         throws Exception {

   }

   /** Called when saving a task */
   protected void saveTask(TaskForm form, ActionErrors errors, HttpServletRequest request, TaskList taskList,
         AbstractTask task) throws Exception {
      TaskListManager taskListManager = TaskListManager.getInstance();

      // Writes only when no error was recorded earlier, so the required-name check in save blocks
      // it; a reference name the manager doesn't know is added, and a known one is modified.
      if (errors.isEmpty()) {
         if (taskListManager.getTask(task.getReferenceName()) == null) {
            taskListManager.addTask(task);
         } else {
            taskListManager.modifyTask(task);
         }
      }
   }

   /** Return the taskList that matches form.getTaskListReferenceName */
   protected TaskList getTaskList(TaskForm form) {
      return TaskListManager.getInstance().getTaskList(form.getTaskListReferenceName());
   }

   protected AbstractTask getTask(TaskForm form, ActionErrors errors, TaskList taskList) throws Exception {
      // createTask goes in as a supplier rather than being called here, and form::setIndex lets
      // WebUtils write an index back into the form; the index and the new flag travel together as
      // a tuple.
      return WebUtils.getTask(taskList, () -> createTask(form, errors),
         Tuple.of(form.getIndex(), form.isNew()),
         form.getTaskListReferenceName(), form.getSelected(), form.getTaskReferenceName(), form::setIndex);

   }

   /** Called to populate task-specific dropdowns */
   protected void populateTaskDropdowns(TaskForm form, ActionErrors errors, HttpServletRequest request) {

   }

   protected void populateForm(TaskForm form, ActionErrors errors, HttpServletRequest request) {
      // Failures while resolving or copying become form errors rather than propagating, and a null
      // task leaves the form as it was.
      try {
         TaskList taskList = getTaskList(form);
         AbstractTask task = getTask(form, errors, taskList);
         if (task != null) {
            populateInternal(form, task, taskList);
            form.setTaskDisplayName(task.getDisplayName());
            form.setOnError(task.getOnError());
            form.setErrorTemplateName(task.getErrorTemplateName());
            // Runs after the common fields are set, so subclass hooks see them and may overwrite
            // them.
            populateTask(form, errors, request, task, taskList);
         }
      } catch (Exception e) {
         WebUtils.addError(errors, e);
      }
   }

   /** Copy internal fields from task and task list into form */
   protected void populateInternal(TaskForm form, AbstractTask task, TaskList taskList) {
      form.setTaskListDisplayName(taskList.getDisplayName());
      form.setTaskReferenceName(task.getReferenceName());
      form.setTaskType(task.getTaskName());
   }

   /** Populate the error template dropdown */
   protected void populateDropdowns(TaskForm form) {

      List<String> errorTemplateDropdown = ErrorManager.getInstance().listTemplateNames();
      // Sorts the returned list in place before handing it to the form.
      errorTemplateDropdown.sort(NaturalOrderComparator.NATURAL);
      form.setErrorTemplateDropdown(errorTemplateDropdown);
   }

   /** Called to populate the form in {@code save()} and {@code populateForm()}. By default,
    * delegates to {@link #populateTask(TaskForm, ActionErrors, HttpServletRequest, AbstractTask)} */
   protected void populateTask(TaskForm form, ActionErrors errors, HttpServletRequest request, AbstractTask task,
         TaskList taskList) throws Exception {
      populateTask(form, errors, request, task);
   }

   /** Called to create a new task */
   protected abstract AbstractTask createTask(TaskForm form, ActionErrors errors) throws Exception;

   protected void create(TaskForm form, ActionErrors errors, HttpServletRequest request) {
      // The new flag is set before populateForm so getTask receives it; save clears it once the
      // task list is stored.
      form.setNew(true);
      populateForm(form, errors, request);
      populateDropdowns(form);
      populateTaskDropdowns(form, errors, request);
   }

   protected void save(TaskForm form, ActionErrors errors, ActionMessages messages, HttpServletRequest request) {
      try {
         // Trimming makes a whitespace-only name count as missing; the task below still receives
         // the untrimmed form value.
         String displayName = StringUtils.trimToNull(form.getTaskDisplayName());
         TaskList taskList = getTaskList(form);
         AbstractTask task = getTask(form, errors, taskList);

         // The error is recorded but the task fields are still copied; the base saveTask then
         // skips persisting because errors is non-empty.
         if (StringUtils.isEmpty(displayName)) {
            errors.add("taskDisplayName", new ActionMessage("common.error.required"));
         }

         TaskListManager tlm = TaskListManager.getInstance();

         if (task != null) {
            task.setDisplayName(form.getTaskDisplayName());
            task.setOnError(form.getOnError());
            task.setErrorTemplateName(form.getErrorTemplateName());
            saveTask(form, errors, request, taskList, task);
            String refName = task.getReferenceName();

            String newDisplayName = task.getDisplayName();
            String newRefName = TaskListManager.qualifyReferenceName(taskList.getReferenceName(), newDisplayName);
            // Compares the stored reference name with one derived from the list's reference name
            // and the new display name. When the stored name no longer starts with the truncated
            // derived one, the task is replaced under the new name and the form takes the task's
            // resulting reference name.
            if (!refName.startsWith(TaskListManager.truncateName(newRefName))) {
               tlm.replaceTask(taskList, task, refName, newDisplayName);
               form.setTaskReferenceName(task.getReferenceName());
            }
         }

         // Only a new task's list is written back, and only without errors; clearing the flag
         // makes the populateForm below treat the task as existing.
         if (errors.isEmpty() && form.isNew()) {
            tlm.modifyTaskList(taskList);
            form.setNew(false);

            // Pass the saved task list's reference name on if it differs from the requested one
            String refName = taskList.getReferenceName();
            // Only Jetty's ServletHttpRequest gets its referenceName parameter overwritten; other
            // request types keep the value they arrived with.
            if (!form.getTaskListReferenceName().equals(refName) && request instanceof ServletHttpRequest) {
               // Jetty 5 keeps the parameters in its package-private HttpRequest.
               java.lang.reflect.Method accessor = ServletHttpRequest.class.getDeclaredMethod("getHttpRequest");
               // Needed because getHttpRequest is not public; a reflective failure is caught below
               // and becomes a form error like any other.
               accessor.setAccessible(true);
               ((org.mortbay.http.HttpRequest) accessor.invoke(request)).getParameters()
                     .putValues("referenceName", new String[] { refName });
            }

         }
      } catch (Exception e) {
         // Any exception, including one from the hooks or the reflection, lands here and also
         // suppresses the success message.
         WebUtils.addError(errors, e);
      }

      if (errors.isEmpty()) {
         messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("task.configurationSaved"));
         // Reloads the form from the stored task, using the task reference name the form holds
         // after any rename.
         populateForm(form, errors, request);
      }
      // Dropdowns are refilled on both paths so a page redisplayed with errors still has its
      // lists.
      populateDropdowns(form);
      populateTaskDropdowns(form, errors, request);
   }

   /** Checks only direct circular references: a task list group containing the task list, or a task list referencing itself */
   public static boolean isCircularReference(ProcessType triggerType, String parentKey, String referenceName) {
      TaskListManager tlm = TaskListManager.getInstance();
      // A group counts only if it exists and lists the task list; a task list counts only when it
      // names itself, and parentKey must then be non-null; other trigger types never count.
      switch (triggerType) {
         case TASK_LIST_GROUP:
            TaskListGroup tlg = tlm.getTaskListGroup(parentKey);
            return tlg != null && tlg.containsTaskList(referenceName);
         case TASK_LIST:
            return parentKey.equals(referenceName);
         default:
            return false;
      }
   }

   /** Execute the task on the selected document */
   protected byte[] processDocument(TaskForm form, ActionErrors errors, HttpServletRequest request) throws Exception {
      // Uses a fresh ProcessState on each call, so no processing state carries over.
      return processDocument(new ProcessState(), form, errors, request);
   }

   /** Execute the task on the selected document */
   protected byte[] processDocument(ProcessState ps, TaskForm form, ActionErrors errors, HttpServletRequest request)
         throws Exception {

      byte[] doc = form.getDocument();
      // The processed bytes replace the form's document and the flag caches them, so later calls
      // return them without processing again.
      if (!form.isProcessedDocument()) {
         doc = TaskListAction.processDocument(form.getTaskListReferenceName(), errors, form.getIndex(), request, ps);
         form.setDocument(doc);
         form.setProcessedDocument(true);
      }
      return doc;
   }

   public static byte[] readDocument(FormFile file, ActionErrors errors) {
      byte[] doc = null;
      String fileName = file.getFileName();
      // The extension check ignores case, so ".ZIP" counts; zip archives may reach 100 MB, while
      // other files and, in checkFileSizes, each zip entry are held to
      // NamespaceManager.MAX_SIZE_BYTES.
      final boolean isZip = fileName != null && fileName.toLowerCase().endsWith(".zip");
      final long maxSize = isZip ? BinaryDataUnit.MEGABYTES.toBytes(100) : NamespaceManager.MAX_SIZE_BYTES;
      try {
         // A missing name returns null with an error before the stream is opened.
         if (StringUtils.isEmpty(fileName)) {
            WebUtils.addMessage(errors, "common.error.noFileSelected");
            return null;
         }
         try (InputStream input = file.getInputStream();
              ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            // Exceeding maxSize throws LimitExceededException, which is reported below as too
            // large; doc is then still null, so callers get null alongside the error.
            StreamUtils.copyLimited(input, os, maxSize);
            doc = os.toByteArray();
         }
         // An empty upload comes back as a zero-length array plus an error, not as null.
         if (doc.length == 0) {
            errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("common.error.fileIOException", fileName));
         } else if (isZip) {
            // Entries are checked only after the whole archive is in memory; oversized entries add
            // errors but the bytes are still returned.
            checkFileSizes(doc, errors);
         }
      } catch (LimitExceededException e) {
         addTooLargeError(errors, maxSize, file.getFileName());
      } catch (IOException e) {
         errors.add(ActionMessages.GLOBAL_MESSAGE,
            new ActionMessage("common.error.fileIOException", file.getFileName(), e.getMessage()));
      }
      return doc;
   }

   private static void addTooLargeError(ActionErrors errors, long maxSize, String filename) {
      // The shift drops any part below a whole megabyte before the float conversion, so
      // 104,857,600 bytes show as 100.0.
      Object[] msgArgs = new Object[] { filename, (float) (maxSize >> MB_SHIFT) };
      errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("common.error.fileTooLarge", msgArgs));
   }

   private static void checkFileSizes(byte[] input, ActionErrors errors) throws IOException {
      // Uses the size each entry reports rather than counting bytes read, skips directories, and
      // adds one error per oversized file, naming the entry.
      ZipEntryProcessor.forEachEntry(new ByteArrayInputStream(input), (e, s) -> {
         if (!e.isDirectory() && e.getSize() > NamespaceManager.MAX_SIZE_BYTES) {
            addTooLargeError(errors, NamespaceManager.MAX_SIZE_BYTES, e.getName());
         }
      });
   }
}

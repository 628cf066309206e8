/*
 * Edits an Archive task on top of the XML chooser action, overriding its createTask, populateTask,
 * saveTask and isSelectable. The form holds the whole-document flag, the database policy and one
 * row per archived element with its data type and comment. populateTask builds the rows from the
 * task; saveTask writes the two settings and appends rows for elements newly chosen in the tree;
 * modifyElements rebuilds the task's element list from the rows. The "removeArchiveElement"
 * operation drops the selected rows and saves through the parent's saveTask directly.
 */
package com.ralreza.web.actions;

import com.ralreza.server.process.task.AbstractTask;
import com.ralreza.server.process.task.Archive;
import com.ralreza.server.process.task.ArchiveElement;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.process.task.XPath;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.TaskArchiveForm;
import com.ralreza.web.forms.TaskArchiveForm.ArchiveXPathElement;
import com.ralreza.web.forms.TaskForm;
import com.ralreza.web.forms.XmlChooserForm.XPathElement;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts action of the Archive task: the whole document flag, the database policy, and the
 * elements chosen in the sample document's tree, each archived with its data type and comment.
 */
public class TaskArchiveAction extends AbstractXmlChooserAction {

   @Override
   public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
         HttpServletResponse response) throws Exception {
      if (!"removeArchiveElement".equals(mapping.getParameter())) {
         return super.execute(mapping, form, request, response);
      }
      // Removes the rows chosen on the page and stores the task without them.
      ActionErrors errors = WebUtils.getOrCreateErrors(request);
      TaskArchiveForm archiveForm = (TaskArchiveForm) form;
      TaskList taskList = getTaskList(archiveForm);
      AbstractTask task = getTask(archiveForm, errors, taskList);
      // When getValidatedSelected returns null, modifyElements returns without touching the task.
      modifyElements(archiveForm, (Archive) task, errors, true);
      if (errors.isEmpty()) {
         // The parent's saveTask is called directly, so neither the two settings nor newly chosen
         // tree elements are taken from the form while removing.
         super.saveTask(archiveForm, errors, request, taskList, task);
      }
      populateForm(archiveForm, errors, request);
      populateDropdowns(archiveForm);
      return WebUtils.findForward(request, mapping, errors);
   }

   @Override
   protected boolean isSelectable(Object node) {
      // the text of any node may be archived
      return true;
   }

   @Override
   protected AbstractTask createTask(TaskForm form, ActionErrors errors) throws Exception {
      return new Archive();
   }

   @Override
   protected void populateTask(TaskForm taskForm, ActionErrors errors, HttpServletRequest request, AbstractTask task)
         throws Exception {
      TaskArchiveForm form = (TaskArchiveForm) taskForm;
      Archive archive = (Archive) task;
      form.setArchiveDocument(archive.isArchiveDocument());
      form.setDatabasePolicy(archive.getDatabasePolicy());
      List<XPathElement> rows = new ArrayList<>();
      List<XPath> xpaths = new ArrayList<>();
      // Row indexes follow the element order, which removal by selected index depends on.
      for (ArchiveElement e : archive.getArchiveElements()) {
         xpaths.add(e.getXPath());
         rows.add(new ArchiveXPathElement(e.getXPath().getXPath(), e.getXPath().getNamespaces(), e.getArchiveType(),
               e.getDescription()));
      }
      form.setExpressionList(rows);
      // The XPaths of the existing elements go to populateNodeTask together with the processed
      // sample document.
      populateNodeTask(form, processDocument(form, errors, request), xpaths.toArray(new XPath[0]), errors);
   }

   @Override
   protected void saveTask(TaskForm taskForm, ActionErrors errors, HttpServletRequest request, TaskList taskList,
         AbstractTask task) throws Exception {
      TaskArchiveForm form = (TaskArchiveForm) taskForm;
      Archive archive = (Archive) task;
      // The two settings are copied from the form before the rows are handled, on every save.
      archive.setArchiveDocument(form.isArchiveDocument());
      archive.setDatabasePolicy(form.getDatabasePolicy());
      // the elements newly chosen in the tree get a row of their own
      byte[] document = processDocument(form, errors, request);
      // processDocument may return null, and then no rows are added.
      if (document != null) {
         for (XPath xpath : getSelectedXPaths(form, document)) {
            // New rows start with the string data type and an empty comment until they are edited
            // on the page.
            form.getExpressionList().add(new ArchiveXPathElement(xpath.getXPath(), xpath.getNamespaces(),
                  ArchiveElement.STRING_TYPE, ""));
         }
      }
      modifyElements(form, archive, errors, false);
      super.saveTask(taskForm, errors, request, taskList, task);
   }

   /** The task's elements from the form's rows, without the rows chosen for removal when removing */
   private static void modifyElements(TaskArchiveForm form, Archive task, ActionErrors errors, boolean remove) {
      // A null result stops here, so the task keeps its current elements.
      List<String> selected = TaskIdentifyAction.getValidatedSelected(errors, remove, form);
      if (selected == null) {
         return;
      }
      List<ArchiveElement> elements = new ArrayList<>();
      List<XPathElement> rows = form.getExpressionList();
      // Example: with rows 0 and 1 and selected {"0"}, removing keeps only row 1's element, while
      // saving keeps both. Rows whose XPath is null or blank are dropped in both cases.
      for (int i = 0; i < rows.size(); i++) {
         // Each row must be an ArchiveXPathElement, the type that populateTask and saveTask add.
         ArchiveXPathElement row = (ArchiveXPathElement) rows.get(i);
         if ((remove && selected.contains(String.valueOf(i))) || row.getXPath() == null || row.getXPath().isBlank()) {
            continue;
         }
         // The constructor takes the comment, the data type and the XPath in that order.
         elements.add(new ArchiveElement(row.getComment(), row.getDataType(), new XPath(row.getXPath(), row.getNamespaces())));
      }
      // The element list is replaced as a whole from the rows.
      task.setArchiveElements(elements);
   }
}

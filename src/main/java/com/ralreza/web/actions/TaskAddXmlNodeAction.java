/*
 * Edits an add-XML-node task on top of the XML chooser action, overriding its createTask,
 * populateTask, saveTask and isSelectable. The form keeps one row per node element. populateTask
 * builds the rows from the task, saveTask appends rows for elements newly chosen in the tree, and
 * modifyElements rebuilds the task's element list from the rows. The "removeAddXmlNode" operation
 * is handled here: it drops the selected rows and saves through the parent's saveTask directly.
 */
package com.ralreza.web.actions;

import com.ralreza.server.process.task.AbstractTask;
import com.ralreza.server.process.task.AddXmlNode;
import com.ralreza.server.process.task.NodeElement;
import com.ralreza.server.process.task.NodeType;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.process.task.XPath;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.TaskAddXmlNodeForm;
import com.ralreza.web.forms.TaskAddXmlNodeForm.AddXPathElement;
import com.ralreza.web.forms.TaskForm;
import com.ralreza.web.forms.XmlChooserForm.XPathElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.w3c.dom.Node;

/**
 * Struts action of the add-XML-node task: the elements chosen in the sample document's tree get a
 * node added under them, with the prefix, name, namespace and node type of their row.
 */
public class TaskAddXmlNodeAction extends AbstractXmlChooserAction {

   @Override
   public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
         HttpServletResponse response) throws Exception {
      if (!"removeAddXmlNode".equals(mapping.getParameter())) {
         return super.execute(mapping, form, request, response);
      }
      // Removes the rows chosen on the page and stores the task without them.
      ActionErrors errors = WebUtils.getOrCreateErrors(request);
      TaskAddXmlNodeForm addForm = (TaskAddXmlNodeForm) form;
      TaskList taskList = getTaskList(addForm);
      AbstractTask task = getTask(addForm, errors, taskList);
      // With nothing selected, modifyElements records an error and returns, so the task is not
      // saved.
      modifyElements(addForm, (AddXmlNode) task, errors, true);
      if (errors.isEmpty()) {
         // This calls the parent's saveTask, not this class's, so no elements chosen in the tree
         // are added as rows while removing.
         super.saveTask(addForm, errors, request, taskList, task);
      }
      // The form and dropdowns are refilled whether or not the save ran.
      populateForm(addForm, errors, request);
      populateDropdowns(addForm);
      return WebUtils.findForward(request, mapping, errors);
   }

   @Override
   protected boolean isSelectable(Object node) {
      // Only DOM element nodes can be chosen, because each row adds a node under an element.
      return node instanceof Node && ((Node) node).getNodeType() == Node.ELEMENT_NODE;
   }

   @Override
   protected AbstractTask createTask(TaskForm form, ActionErrors errors) throws Exception {
      return new AddXmlNode();
   }

   @Override
   protected void populateTask(TaskForm taskForm, ActionErrors errors, HttpServletRequest request, AbstractTask task)
         throws Exception {
      TaskAddXmlNodeForm form = (TaskAddXmlNodeForm) taskForm;
      List<XPathElement> rows = new ArrayList<>();
      List<XPath> xpaths = new ArrayList<>();
      // Rows are built in the task's element order, so a row's index matches its element;
      // modifyElements relies on those indexes when removing.
      for (NodeElement e : ((AddXmlNode) task).getElements()) {
         xpaths.add(e.getXpath());
         rows.add(new AddXPathElement(e.getXpath().getXPath(), e.getXpath().getNamespaces(), e.getPrefix(), e.getName(),
               e.getNamespace(), e.getNodeType()));
      }
      form.setExpressionList(rows);
      // The rows' XPaths go to populateNodeTask together with the processed sample document.
      populateNodeTask(form, processDocument(form, errors, request), xpaths.toArray(new XPath[0]), errors);
   }

   @Override
   protected void saveTask(TaskForm taskForm, ActionErrors errors, HttpServletRequest request, TaskList taskList,
         AbstractTask task) throws Exception {
      TaskAddXmlNodeForm form = (TaskAddXmlNodeForm) taskForm;
      // the elements newly chosen in the tree get a row of their own
      byte[] document = processDocument(form, errors, request);
      // processDocument may return null, and then no rows are added.
      if (document != null) {
         for (XPath xpath : getSelectedXPaths(form, document)) {
            // New rows carry no prefix, name or namespace yet and default to the ELEMENT node
            // type.
            form.getExpressionList().add(new AddXPathElement(xpath.getXPath(), xpath.getNamespaces(), null, null, null,
                  NodeType.ELEMENT));
         }
      }
      // With remove false, every row that has an XPath becomes an element.
      modifyElements(form, (AddXmlNode) task, errors, false);
      super.saveTask(taskForm, errors, request, taskList, task);
   }

   /** The task's elements from the form's rows, without the rows chosen for removal when removing */
   private static void modifyElements(TaskAddXmlNodeForm form, AddXmlNode task, ActionErrors errors, boolean remove) {
      // Selections are row indexes held as text; a null array counts as nothing selected.
      List<String> selected = form.getSelectedExpressions() == null ? Collections.<String>emptyList()
            : Arrays.asList(form.getSelectedExpressions());
      if (remove && selected.isEmpty()) {
         WebUtils.addMessage(errors, "common.error.nothingSelected");
         return;
      }
      List<NodeElement> elements = new ArrayList<>();
      List<XPathElement> rows = form.getExpressionList();
      // Example: with rows 0, 1 and 2 and selected {"1"}, removing yields elements from rows 0 and
      // 2, while saving keeps all three. Rows with a null or blank XPath are always dropped.
      for (int i = 0; i < rows.size(); i++) {
         // Every row must be an AddXPathElement, the type that populateTask and saveTask create.
         AddXPathElement row = (AddXPathElement) rows.get(i);
         if ((remove && selected.contains(String.valueOf(i))) || row.getXPath() == null || row.getXPath().isBlank()) {
            continue;
         }
         NodeElement element = new NodeElement();
         element.setXpath(new XPath(row.getXPath(), row.getNamespaces()));
         element.setPrefix(row.getPrefix());
         element.setName(row.getName());
         element.setNamespace(row.getNamespace());
         // A row without a node type becomes an ELEMENT node.
         element.setNodeType(row.getNodeType() == null ? NodeType.ELEMENT : row.getNodeType());
         elements.add(element);
      }
      // The task's list is replaced, not merged, so the rows are the only source of its elements.
      task.setElements(elements);
   }
}
